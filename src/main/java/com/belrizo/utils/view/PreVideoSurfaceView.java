/*
 * Transparent overlay drawn above a VideoView that places a bitmap on each video frame according
 * to a list of per-frame models. A background thread polls the video position, turns it into a
 * frame index, and draws the bitmap with that model's position, scale and rotation. Coordinates
 * are scaled by a factor taken from the video's width. The volatile stopped flag is shared between
 * the UI thread and the loop. surfaceCreated starts the loop, reflush restarts it if it has
 * stopped, and both video completion and surface destruction stop it.
 */
package com.belrizo.utils.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import com.belrizo.utils.CsvModel;
import com.belrizo.utils.ImageMerge;
import com.belrizo.utils.listener.OnCompletionListener;

import java.util.List;

public class PreVideoSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {

	// 状态值表示是否线程终止
	private volatile boolean stopped = false;
	private SurfaceHolder holder;
	/**
	 * Elements are cast to CsvModel as they are drawn.
	 */
	private List models;
	private VideoView videoView;
	private int frameCount;
	private float msPerFrame;
	private int frameIndex;
	private float deviation;
	private Bitmap bitmap;
	OnCompletionListener completionListener;

	public PreVideoSurfaceView(Context context, Bitmap bitmap, double fps,
			List models, VideoView vv) {
		super(context);
		holder = getHolder();
		holder.addCallback(this);

		// Keeping the surface on top and translucent lets cleared areas show the video underneath.
		setZOrderOnTop(true);
		holder.setFormat(PixelFormat.TRANSLUCENT);

		reflush(bitmap, fps, models, vv);
		vv.setOnCompletionListener(new CompletionRelay(this));
	}

	/**
	 * The flag is reset before the thread starts so its loop doesn't exit at once; each call
	 * starts a new thread.
	 */
	private void startThread() {
		stopped = false;
		new Thread(this).start();
	}

	private static void clearCanvas(final Canvas canvas) {
		if (canvas == null) {
			return;
		}
		Paint clearPaint = new Paint();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPaint(clearPaint);
	}

	private static void sleepBriefly() {
		try {
			// A 1 ms pause stops the loop from spinning while it waits for a new frame.
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public float getDeviation() {
		return deviation;
	}

	public boolean isEnd() {
		return stopped;
	}

	/**
	 * Swaps in new content and restarts drawing from frame 0; the thread is started only when the
	 * loop has stopped.
	 */
	public void reflush(Bitmap bitmap, double fps, List models, VideoView vv) {

		this.bitmap = bitmap;
		frameIndex = 0;
		videoView = vv;
		this.models = models;
		frameCount = models.size();
		
		setDeviation(vv.getWidth());
		// 25 fps gives 40 ms per frame.
		msPerFrame = 1000.0f / (float) fps;

		if (stopped) {
			startThread();
		}

	}

	@Override
	public void run() {
		int ms;
		// Starting at -1 ensures the first valid frame is drawn.
		int index = -1;
		while (!stopped) {
			Canvas canvas = null;
			try {
				ms = videoView.getCurrentPosition();
				// At 1010 ms and 25 fps, 1010/40 = 25.25, which rounds to frame 25.
				frameIndex = Math.round(ms / msPerFrame);
				// Past the last model, or still on the frame already drawn, nothing is redrawn and
				// the previous frame stays on screen.
				if (frameIndex >= frameCount || frameIndex == index) {
					sleepBriefly();
					continue;
				}
				index = frameIndex;

				canvas = holder.lockCanvas();
				// lockCanvas can return null while the surface is not ready.
				if (canvas == null) {
					sleepBriefly();
					continue;
				}

				CsvModel model = (CsvModel) models.get(frameIndex);

				// Clearing first removes the previous frame; a model with scale 0 leaves the
				// overlay empty.
				clearCanvas(canvas);
				float scale = model.getScale();
				if (scale != 0) {
					scale *= deviation;
					float rotate = model.getRotaion();
					// Model coordinates, with y shifted by 5 before scaling, are converted to a
					// draw position (xys[0], xys[1]) and a square side length (xys[2]).
					int[] xys = ImageMerge.computeXYSize(
							model.getX() * deviation,
							(model.getY() + 5) * deviation, rotate, scale,
							bitmap.getWidth());
					int x = xys[0];
					int y = xys[1];
					int size = xys[2];
					Matrix matrix = new Matrix();
					// The bitmap is scaled to a square of the computed size, then rotated by the
					// model's angle.
					matrix.postRotate(rotate);
					Bitmap mymap = Bitmap.createBitmap(Bitmap
							.createScaledBitmap(bitmap, size, size, false), 0,
							0, size, size, matrix, true);
					canvas.drawBitmap(mymap, x, y, null);
				}
				holder.unlockCanvasAndPost(canvas);

			} catch (Exception e) {
				// A frame that fails while the canvas is locked still gives it back.
				if (canvas != null) holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	public void setDeviation(int width) {
		// Model coordinates are based on a width of 712, so a 1424 px wide video doubles them.
		deviation = width / (float) 712;
	}

	public void setOnCompletion(final OnCompletionListener listener) {
		this.completionListener = listener;
	}

	public void stop() {
		// The loop ends after finishing its current pass.
		stopped = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startThread();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the loop, then wipes the surface if it can still be locked.
		stop();
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			clearCanvas(canvas);
			holder.unlockCanvasAndPost(canvas);
		}
	}

}
