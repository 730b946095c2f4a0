/*
 * Tests the pan, zoom and rotation gestures of ImageZoomView, with a SimpleZoomListener and the
 * view sharing one ZoomState, and checks how ZoomState scales by aspect and flags changes.
 */
package com.belrizo.jumpd;

import static com.belrizo.jumpd.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.belrizo.utils.listener.SimpleZoomListener;
import com.belrizo.utils.model.ZoomState;
import com.belrizo.utils.view.ImageZoomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomTest {

	/**
	 * Builds an event from x, y pairs, giving pointers ids 0, 1 and so on; an odd final value is
	 * dropped by the integer division.
	 */
	static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		// The pointer count comes from the pairs, the meta, button and edge states are 0, and the
		// x and y precision are 1.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void oneFingerPansTwoFingersZoomAndTurnAndTheViewRedraws() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageZoomView view = new ImageZoomView(activity, null);
		view.setImage(bitmap(HEAD, 1600, 1200));
		ZoomState state = new ZoomState();
		state.reset();
		view.setZoomState(state);
		SimpleZoomListener listener = new SimpleZoomListener();
		listener.setZoomState(state);
		view.setOnTouchListener(listener);
		// The view is laid out at 400x300 and then moved to x = 100; a pixel near its left edge
		// must still be the head.
		layout(view, 400, 300);
		view.layout(100, 0, 500, 300);
		Bitmap placed = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(placed));
		assertEquals(HEAD, placed.getPixel(10, 150));

		// Dragging 100 px left across the 400 px width moves panX from its reset value of 0.5 to
		// 0.5 + 100/400 = 0.75, and panY stays at 0.5.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 150));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 150));
		assertEquals(0.75f, state.getPanX(), 1e-6);
		assertEquals(0.5f, state.getPanY(), 1e-6);

		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 150, 300, 150));
		shadowOf(view).clearWasInvalidated();
		// The fingers go from 200 px apart to √(200² + 100²) ≈ 223.6 px, so the zoom is
		// 5^(23.6/200) ≈ 1.21. The line between them turns by asin(100/223.6) ≈ 26.57°, giving a
		// rotation of about −153.43°, and the view is invalidated.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 200));
		float spread = (float) Math.sqrt(200 * 200 + 100 * 100);
		assertEquals((float) Math.pow(5, (spread - 200) / 200), state.getZoom(), 1e-5);
		assertEquals(-(180 - Math.toDegrees(Math.asin(100 / spread))), state.getRotate(), 1e-3);
		assertTrue(shadowOf(view).wasInvalidated());

		Bitmap shown = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		assertEquals(HEAD, shown.getPixel(200, 150));
		// After a draw the head sits at the centre and the rotation reads 0 again.
		assertEquals(0f, state.getRotate(), 0);
	}

	@Test
	public void zoomFollowsTheAspectAndOnlyChangesNotify() {
		ZoomState state = new ZoomState();
		state.setZoom(2);
		// With a zoom of 2, an aspect of 2 applies it to X only, and an aspect of 0.5 applies it
		// to Y only.
		assertEquals(2f, state.getZoomX(2), 0);
		assertEquals(1f, state.getZoomY(2), 0);
		assertEquals(1f, state.getZoomX(0.5f), 0);
		assertEquals(2f, state.getZoomY(0.5f), 0);
		state.notifyObservers();
		// Once observers are notified, setting the zoom to its current value and panX to 0 leaves
		// nothing flagged; only a real change to panY or the rotation sets hasChanged.
		state.setZoom(2);
		state.setPanX(0);
		assertFalse(state.hasChanged());
		state.setPanY(0.3f);
		assertTrue(state.hasChanged());
		state.notifyObservers();
		state.setRotate(30);
		assertTrue(state.hasChanged());
	}
}
