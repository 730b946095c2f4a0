/*
 * Observable holding pan, zoom and rotation for a zoomable view. Setters only mark the state
 * changed when the value differs, and observers hear nothing until a caller invokes
 * notifyObservers.
 */
package com.belrizo.utils.model;

import java.util.Observable;

public class ZoomState extends Observable {
	private float zoom;
	private float panX;
	private float panY;
	private float rotate;

	public float getPanX() {
		return panX;
	}

	public float getPanY() {
		return panY;
	}

	public float getZoom() {
		return zoom;
	}

	/**
	 * Reduces zoom on the axis where the image is relatively narrower: with quotient 2 and zoom 1,
	 * getZoomX gives 1 and getZoomY gives 0.5.
	 */
	public float getZoomX(float aspectQuotient) {
		return Math.min(zoom, zoom * aspectQuotient);
	}

	public float getZoomY(float aspectQuotient) {
		return Math.min(zoom, zoom / aspectQuotient);
	}

	public void reset() {
		// A pan of 0.5 places the image centre at the view centre.
		setPanX(0.5f);
		setPanY(0.5f);
		setZoom(1f);
		setRotate(0f);
		this.notifyObservers();
	}

	public void setPanX(float panX) {
		if (panX != this.panX) {
			this.panX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != this.panY) {
			this.panY = panY;
			setChanged();
		}
	}

	public float getRotate() {
		return rotate;
	}

	public void setRotate(float rotate) {
		if (rotate != this.rotate) {
			this.rotate = rotate;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		if (zoom != this.zoom) {
			this.zoom = zoom;
			setChanged();
		}
	}
}
