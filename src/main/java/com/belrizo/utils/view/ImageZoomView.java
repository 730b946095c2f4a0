/*
 * Draws a bitmap panned, zoomed and rotated according to a ZoomState it observes, redrawing
 * whenever that state notifies. Each draw takes the pending rotation delta out of the state, adds
 * it to a matrix that keeps the total rotation, and renders a rotated copy. A source rectangle
 * centred on the pan point, sized by zoom, is mapped onto the view. Any part of that rectangle
 * that falls outside the bitmap is clipped, and the destination is shrunk by the same amount so
 * the image keeps its scale. The aspect ratio used for zoom is recomputed on layout and whenever a
 * new image is set.
 */
package com.belrizo.utils.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.belrizo.utils.model.ZoomState;

import java.util.Observable;
import java.util.Observer;

public class ImageZoomView extends View implements Observer {
	private Bitmap bitmap;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	private final Matrix matrix = new Matrix();
	/**
	 * Image aspect divided by view aspect; above 1 when the image is relatively wider than the
	 * view.
	 */
	private float ratio;
	private ZoomState zoomState;

	public ImageZoomView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/**
	 * Does nothing until an image is set; onLayout and setImage both call it, so the ratio follows
	 * changes to either side.
	 */
	private void updateRatio() {
		if (bitmap != null) {
			float sourceAspect = (float) bitmap.getWidth()
					/ (float) bitmap.getHeight();
			float displayAspect = (float) getWidth() / (float) getHeight();
			ratio = sourceAspect / displayAspect;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null || zoomState == null)
			return;
		int drawableWidth = bitmap.getWidth();
		int drawableHeight = bitmap.getHeight();
		paint.setAntiAlias(true);

		// The matrix keeps every earlier rotation, so each draw adds only the new delta;
		// setZoomState alone resets it.
		matrix.postRotate(zoomState.getRotate(), drawableWidth / 2,
				drawableHeight / 2);
		// Zeroing the delta keeps the next draw from applying it again; setRotate marks the state
		// changed but does not notify, so this starts no new redraw.
		zoomState.setRotate(0.0f);
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, drawableWidth,
				drawableHeight, matrix, true);
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// A rotated bitmap's bounding box can be larger than the source, so dimensions are read
		// again.
		drawableWidth = rotatedBitmap.getWidth();
		drawableHeight = rotatedBitmap.getHeight();
		float panX = zoomState.getPanX();
		float panY = zoomState.getPanY();
		// Screen pixels per bitmap pixel. Zoom 1, ratio 1, a 400 px view and an 800 px bitmap give
		// 0.5, so the source spans 800 px from 0.5*800-400 = 0, which shows the whole width.
		float zoomX = zoomState.getZoomX(ratio) * viewWidth / drawableWidth;
		float zoomY = zoomState.getZoomY(ratio) * viewHeight / drawableHeight;
		srcRect.left = (int) (panX * drawableWidth - viewWidth / (zoomX * 2));
		srcRect.top = (int) (panY * drawableHeight - viewHeight / (zoomY * 2));
		srcRect.right = (int) (srcRect.left + viewWidth / zoomX);
		srcRect.bottom = (int) (srcRect.top + viewHeight / zoomY);
		// The canvas is the view's own, so the destination starts at its origin.
		dstRect.left = 0;
		dstRect.top = 0;
		dstRect.right = viewWidth;
		dstRect.bottom = viewHeight;
		// A source overhang of -100 at zoomX 0.5 moves the destination edge in by 50 px rather
		// than stretching the image.
		if (srcRect.left < 0) {
			dstRect.left += -srcRect.left * zoomX;
			srcRect.left = 0;
		}
		if (srcRect.right > drawableWidth) {
			dstRect.right -= (srcRect.right - drawableWidth) * zoomX;
			srcRect.right = drawableWidth;
		}
		if (srcRect.top < 0) {
			dstRect.top += -srcRect.top * zoomY;
			srcRect.top = 0;
		}
		if (srcRect.bottom > drawableHeight) {
			dstRect.bottom -= (srcRect.bottom - drawableHeight) * zoomY;
			srcRect.bottom = drawableHeight;
		}
		canvas.drawBitmap(rotatedBitmap, srcRect, dstRect, paint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateRatio();
	}

	/**
	 * Downscales to at most 800 wide for landscape images and at most 600 high otherwise, keeping
	 * the aspect with integer maths; 1600x1200 becomes 800x600.
	 */
	public void setImage(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w > h) {
			if (w > 800) {
				h = h * 800 / w;
				w = 800;
			}
		} else {
			if (h > 600) {
				w = w * 600 / h;
				h = 600;
			}
		}
		this.bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
		updateRatio();
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		// Detaching from the old state stops its updates from redrawing this view.
		if (zoomState != null) {
			zoomState.deleteObserver(this);
		}
		// Clears rotation built up under the previous state.
		matrix.reset();
		zoomState = state;
		zoomState.addObserver(this);
		invalidate();
	}

	public void update(Observable observable, Object data) {
		invalidate();
	}
}
