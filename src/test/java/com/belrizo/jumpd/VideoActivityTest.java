package com.belrizo.jumpd;

import static com.belrizo.jumpd.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.belrizo.utils.FileUtils;
import com.belrizo.utils.view.PreVideoSurfaceView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	VideoActivity activity;
	VideoView video;
	ViewGroup area;
	FileUtils futils = FileUtils.getInstance();

	@Before
	public void setUp() throws Exception {
		useServer();
		onDevice("happy");
		activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
		video = activity.findViewById(R.id.videoView1);
		area = activity.findViewById(R.id.video_layout);
	}

	/** The default video starts; once the VideoView is prepared the overlay is added. */
	PreVideoSurfaceView play() throws Exception {
		waitFor(() -> shadowOf(video).getVideoPath() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		return child(area, PreVideoSurfaceView.class);
	}

	@Test
	public void playsTheDefaultVideoWithTheHeadOnEachFrame() throws Exception {
		PreVideoSurfaceView overlay = play();
		assertEquals(futils.getVideoFile("happy").getAbsolutePath(), shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		Bitmap surface = createDrawingSurface(overlay);
		video.seekTo(300);
		waitFor(() -> red(surface.getPixel(160, 78)));
		assertEquals(0, Color.alpha(surface.getPixel(10, 10)));
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(overlay.isEnd());
		assertNull(child(area, PreVideoSurfaceView.class));
	}

	@Test
	public void turningTheScreenKeepsTheVideoAreaAndScalesTheOverlay() throws Exception {
		PreVideoSurfaceView overlay = play();
		RuntimeEnvironment.setQualifiers("+land");
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		int w = area.getLayoutParams().width, h = area.getLayoutParams().height;
		assertTrue(w > h);
		int vw = Math.round(h * 712f / 400);
		assertEquals(((w - vw) / 2 + vw) / 712f, overlay.getDeviation(), 1e-6);
		RuntimeEnvironment.setQualifiers("+port");
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		w = area.getLayoutParams().width;
		assertEquals(Math.round(w * 400f / 712), area.getLayoutParams().height);
		assertEquals(w / 712f, overlay.getDeviation(), 1e-6);
	}

	@Test
	public void showsTheVideoMenu() {
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
	}
}
