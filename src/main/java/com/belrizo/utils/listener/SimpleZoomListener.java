/*
 * Turns touch events into changes on a shared ZoomState and then notifies its observers. A
 * one-finger drag pans by the drag distance taken as a fraction of the view's size. Two fingers
 * zoom by the change in their distance and set a rotation from the change in their angle. The
 * fields carry positions, distance and angle from one event to the next, so each move applies only
 * the change since the previous one. setZoomState must be called before touches arrive, because
 * every move reads and writes that state.
 */
package com.belrizo.utils.listener;

import android.view.MotionEvent;
import android.view.View;

import com.belrizo.utils.model.ZoomState;

public class SimpleZoomListener implements View.OnTouchListener {
	public static enum ControlType {
		PAN, ZOOM
	}

	private ZoomState zoomState;
	/**
	 * Last single-finger position, moved forward after every pan so each move is incremental.
	 */
	private float startX;
	private float startY;
	/**
	 * Finger distance and angle from the previous two-finger event.
	 */
	private float oldDist;
	private float oldDegree;

	// The control type is ignored; single-finger drags always pan.
	public void setControlType(ControlType controlType) {
	}

	public void setZoomState(ZoomState state) {
		zoomState = state;
	}

	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();
		int pointerCount = event.getPointerCount();
		if (pointerCount == 1) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = x;
				startY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				// Pan is a fraction of the image, so the drag is scaled by view size: 100 px
				// across a 400 px wide view gives dx 0.25, and panX drops by 0.25 so the image
				// follows the finger.
				float dx = (x - startX) / v.getWidth();
				float dy = (y - startY) / v.getHeight();
				zoomState.setPanX(zoomState.getPanX() - dx);
				zoomState.setPanY(zoomState.getPanY() - dy);
				zoomState.notifyObservers();
				startX = x;
				startY = y;
				break;
			}
		} else if (pointerCount == 2) {
			try {
				// 判断缩放角度
				float x1 = event.getX(0);
				float y1 = event.getY(0);
				float x2 = event.getX(1);
				float y2 = event.getY(1);

				// Euclidean distance between the two fingers.
				float newDist = (float) Math.pow(
						Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2), 0.5);
				// asin of the vertical gap over the distance gives 0..π/2; the branches below
				// widen this to 0..180 degrees. For fingers at (0,0) and (1,1): asin(1/√2)=π/4,
				// and since y2>y1 and x2>x1 it becomes π-π/4, or 135 degrees.
				float newDegree = (float) (Math.asin((Math.max(y1, y2)
						- Math.min(y1, y2))
						/ newDist));
				if (y1 > y2) {
					if (x1 > x2) {
						newDegree = (float) Math.PI - newDegree;
					}
					newDegree = (float) Math.toDegrees(newDegree);
				} else if (y2 > y1) {
					if (x2 > x1) {
						newDegree = (float) Math.PI - newDegree;
					}
					newDegree = (float) Math.toDegrees(newDegree);
				} else {//y1=y2
					newDegree = 0;
				}

				switch (action) {
				// Storing a baseline when the second finger lands keeps the first move from
				// jumping.
				case MotionEvent.ACTION_POINTER_2_DOWN:
				case MotionEvent.ACTION_POINTER_1_DOWN:
					oldDist = newDist;
					oldDegree = newDegree;
					break;
				// The remaining finger becomes the pan start, so a drag continues smoothly after
				// one finger lifts.
				case MotionEvent.ACTION_POINTER_2_UP:
					startX = x1;
					startY = y1;
					break;
				case MotionEvent.ACTION_POINTER_1_UP:
					startX = x2;
					startY = y2;
					break;
				case MotionEvent.ACTION_MOVE:
					// Relative distance change; zoom is multiplied by 5^scale, so 100 px growing
					// to 120 px gives scale 0.2 and a factor of about 1.38.
					float scale = (newDist - oldDist) / oldDist;
					// Rotation is the angle change since the last move, not an absolute angle; a
					// flat finger line yields 0.
					float rotate = oldDegree;
					if (newDegree == 0) {
						rotate = 0;
					} else {
						rotate -= newDegree;
					}
					zoomState.setZoom(zoomState.getZoom()
							* (float) Math.pow(5, (scale)));
					zoomState.setRotate(rotate);
					zoomState.notifyObservers();
					oldDist = newDist;
					oldDegree = newDegree;
					break;

				}
			} catch (Exception e) {
			}
		}
		// Returning true consumes the event, so later move and up events keep arriving here.
		return true;
	}
}
