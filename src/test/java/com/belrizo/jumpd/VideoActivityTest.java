/*
 * Robolectric tests that drive VideoActivity through its default video, its category grid, saving,
 * sharing and its progress bars. setUp calls the TestSupport server and device setup before
 * building the activity, then keeps the video view and the layout that holds it for every test.
 * The helpers chain the common steps: play lets the default video start and returns its overlay,
 * grid waits for three loaded cells, tap clicks a cell, and confirm presses the latest dialog's
 * positive button. Results arrive later, so tests poll with waitFor, then check toasts, dialogs
 * and the files found through the shared FileUtils instance.
 */
package com.belrizo.jumpd;

import static com.belrizo.jumpd.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.belrizo.jumpd.model.VideoAdapterModel;
import com.belrizo.jumpd.utils.ConstantUtil;
import com.belrizo.jumpd.view.GridListAdapter;
import com.belrizo.jumpd.view.ProcessBarView;
import com.belrizo.utils.CsvModel;
import com.belrizo.utils.FileUtils;
import com.googlecode.javacv.FFmpegFrameGrabber;
import com.belrizo.utils.view.PreVideoSurfaceView;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	VideoActivity activity;
	VideoView video;
	ViewGroup area;
	/**
	 * The FileUtils singleton, used only to locate the video, csv, thumbnail and saved files that
	 * the activity is expected to write or remove.
	 */
	FileUtils futils = FileUtils.getInstance();

	@Before
	public void setUp() throws Exception {
		useServer();
		onDevice("happy");
		// setup() takes the activity through its start-up lifecycle, so its views exist once this
		// returns.
		activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
		video = activity.findViewById(R.id.videoView1);
		area = activity.findViewById(R.id.video_layout);
	}

	/** The default video starts; once the VideoView is prepared the overlay is added. */
	PreVideoSurfaceView play() throws Exception {
		// The path must be set before idling, so the 100 ms of main-looper time runs the work the
		// activity posted after starting playback.
		waitFor(() -> shadowOf(video).getVideoPath() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The shadow never prepares a video by itself, so the prepared listener is called by hand
		// (with a null player); only after this does an overlay appear in area.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		return child(area, PreVideoSurfaceView.class);
	}

	@Test
	public void playsTheDefaultVideoWithTheHeadOnEachFrame() throws Exception {
		PreVideoSurfaceView overlay = play();
		assertEquals(futils.getVideoFile("happy").getAbsolutePath(), shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		Bitmap surface = createDrawingSurface(overlay);
		// After seeking to 300 ms, the head must show as green at (160, 78), while the corner at
		// (10, 10) stays fully transparent: the overlay paints only the head.
		video.seekTo(300);
		waitFor(() -> green(surface.getPixel(160, 78)));
		assertEquals(0, Color.alpha(surface.getPixel(10, 10)));
		// Completion has to mark the overlay as ended and also take it out of the video area.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(overlay.isEnd());
		assertNull(child(area, PreVideoSurfaceView.class));

		// The default video without its csv: the data is fetched though no switch was set for it.
		ConstantUtil.DOWN_SWITCH.remove("happy");
		futils.getCsvFile("happy").delete();
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		waitFor(() -> "happy下载成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(futils.getCsvFile("happy").exists());
	}

	@Test
	public void aFrameThatFailsToDrawStillGivesTheSurfaceBack() throws Exception {
		// The overlay is built directly with a 32x32 head and a single CsvModel, not through
		// play().
		PreVideoSurfaceView overlay = new PreVideoSurfaceView(activity, bitmap(HEAD, 32, 32), 10, Arrays.asList(new CsvModel(356, 200, 0.1f, 0)), video);
		// posted is a TestSupport counter; it has to rise above its value before drawing starts,
		// which the test's name ties to the surface being handed back even when the frame fails.
		int before = posted.get();
		createDrawingSurface(overlay);
		waitFor(() -> posted.get() > before);
		overlay.stop();
	}

	GridListAdapter grid() throws Exception {
		GridView grid = activity.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null);
		GridListAdapter adapter = (GridListAdapter) grid.getAdapter();
		// All three names have to be known before layout, so that positions 0 to 2 get child views
		// that tap can click.
		waitFor(() -> adapter.getFileName(0) != null && adapter.getFileName(1) != null && adapter.getFileName(2) != null);
		layout(grid, 320, 1000);
		return adapter;
	}

	void tap(int position) {
		GridView grid = activity.findViewById(R.id.gridview);
		// The item id passed is the position plus one.
		grid.performItemClick(grid.getChildAt(position), position, position + 1);
	}

	void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click runs what the dialog's button posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsTheFirstCategorysVideosWithTheirThumbnails() throws Exception {
		GridListAdapter adapter = grid();
		assertEquals(3, adapter.getCount());
		assertEquals("dance", adapter.getFileName(1));
		assertEquals("GHOST", adapter.getFileCnName(2));
		assertNotNull(((VideoAdapterModel) adapter.getItem(1)).getImage());
		assertTrue(futils.getThumbFile("dance").exists());

		// A cell still waiting for its thumbnail is reused for another video before it comes.
		VideoAdapterModel ghost = (VideoAdapterModel) adapter.getItem(2);
		// With ghost's name null, its cell is built and then reused for position 1 before ghost
		// gets its name back; after 1.5 s and an idle, any late thumbnail work has landed, and the
		// cell must still show DANCE.
		ghost.setName(null);
		GridView grid = activity.findViewById(R.id.gridview);
		ViewGroup cell = (ViewGroup) adapter.getView(2, null, grid);
		adapter.getView(1, cell, grid);
		ghost.setName("ghost");
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("DANCE", ((TextView) cell.getChildAt(1)).getText().toString());
	}

	@Test
	public void downloadsATappedVideoStopsOnRequestAndReportsAFailedServer() throws Exception {
		grid();
		View cell = ((GridView) activity.findViewById(R.id.gridview)).getChildAt(1);
		// The first tap downloads dance; the cell's progress bar is removed once it is done, which
		// is when the toast and both files are checked.
		tap(1);
		createSurface((ProcessBarView) cell.findViewById(GridListAdapter.PROCESS_BAR_ID));
		waitFor(() -> cell.findViewById(GridListAdapter.PROCESS_BAR_ID) == null);
		assertEquals("dance下载成功", ShadowToast.getTextOfLatestToast());
		assertTrue(futils.getVideoFile("dance").exists() && futils.getCsvFile("dance").exists());

		// With the video deleted, one tap starts a new download and a second tap on the running
		// cell asks whether to stop it.
		futils.getVideoFile("dance").delete();
		tap(1);
		ProcessBarView bar = cell.findViewById(GridListAdapter.PROCESS_BAR_ID);
		tap(1);
		assertEquals("中止下载？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		createSurface(bar);
		waitFor(() -> cell.findViewById(GridListAdapter.PROCESS_BAR_ID) == null);
		assertFalse(futils.getVideoFile("dance").exists());
		// After stopping, the partial video is gone and the resource folder holds exactly three
		// entries.
		assertEquals(3, futils.getFile("", FileUtils.RESOURCE_PATH).list().length);

		// ghost's download fails against the server, and no csv is left behind for it.
		tap(2);
		waitFor(() -> "服务器连接失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(futils.getCsvFile("ghost").exists());
	}

	@Test
	public void savesTheMergedVideoWithItsSoundAndCanStop() throws Exception {
		waitFor(() -> shadowOf(video).getVideoPath() != null);
		RelativeLayout save = activity.findViewById(R.id.releative_save);
		ProcessBarView bar = child(save, ProcessBarView.class);
		createSurface(bar);
		save.performClick();
		// One save yields exactly one file in MYVIDEO_PATH and no leftover happy.mp4 under jumpD;
		// the grabber then reads it back to check for one audio channel and green head pixels in
		// the first picture.
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		File[] saved = futils.getFile("", FileUtils.MYVIDEO_PATH).listFiles();
		assertEquals(1, saved.length);
		assertFalse(futils.getFile("happy.mp4", "jumpD").exists());
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(saved[0]);
		grabber.start();
		assertEquals(1, grabber.getAudioChannels());
		assertTrue(green(grabber.grab().getBufferedImage().getRGB(340, 157)));
		grabber.stop();

		// A second save is stopped once its bar runs; after 1 s and an idle, no temporary file
		// remains and the first save is still the only one.
		save.performClick();
		waitFor(() -> bar.isRuning());
		save.performClick();
		confirm();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(futils.getFile("happy.mp4", "jumpD").exists());
		assertEquals(1, futils.getFile("", FileUtils.MYVIDEO_PATH).list().length);
	}

	@Test
	public void sharesTheServersLinkOrShowsWhyNot() throws Exception {
		waitFor(() -> shadowOf(video).getVideoPath() != null);
		RelativeLayout share = activity.findViewById(R.id.releative_share);
		createSurface(child(share, ProcessBarView.class));
		share.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The share dialog lists six targets; item 5 starts a chooser whose wrapped intent carries
		// the link as its text.
		assertEquals(6, dialog.getAdapter().getCount());
		dialog.clickOnItem(5);
		Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String link = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(link, link.startsWith("http://" + host + "/JumpDServer/temp/"));
		// The link must point at the server's temp folder, and reading it must give at least one
		// byte.
		assertTrue(new URL(link).openStream().read() != -1);

		// The reset is needed so that waitFor sees a new dialog and not the one already shown.
		ShadowAlertDialog.reset();
		share.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Item 0 only writes a log line under the activity's class name, which must contain WEIXIN
		// and the same link.
		assertTrue(ShadowLog.getLogsForTag(VideoActivity.class.getName()).get(0).msg.contains("WEIXIN: " + link));

		grid();
		// After ghost fails to download, sharing must end in a toast starting with 合成失败, and no
		// dialog may appear even after a further idle.
		tap(2);
		waitFor(() -> "服务器连接失败".equals(ShadowToast.getTextOfLatestToast()));
		ShadowAlertDialog.reset();
		share.performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("合成失败"));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theCountingBarRunsOnceAfterARestartAndEndsWithoutASurface() throws Exception {
		// A bar built with a count of 100 is started, then started again 100 ms later; completion
		// must be reported only once, and the bar still counts as running afterwards until resume
		// is called.
		ProcessBarView bar = new ProcessBarView(activity, 100);
		List<Object> ended = Collections.synchronizedList(new ArrayList<Object>());
		bar.setOnCompletion(ended::add);
		createSurface(bar);
		bar.startAutoReflushProcess();
		Thread.sleep(100);
		bar.startAutoReflushProcess();
		waitFor(() -> ended.size() == 1);
		assertTrue(bar.isRuning());
		bar.resume();

		// A bar built without a count must stop running on its own.
		ProcessBarView quick = new ProcessBarView(activity);
		createSurface(quick);
		quick.startAutoReflushProcess();
		waitFor(() -> !quick.isRuning());
	}

	@Test
	public void turningTheScreenKeepsTheVideoAreaAndScalesTheOverlay() throws Exception {
		PreVideoSurfaceView overlay = play();
		RuntimeEnvironment.setQualifiers("+land");
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		int w = area.getLayoutParams().width, h = area.getLayoutParams().height;
		assertTrue(w > h);
		// In landscape, the video is scaled to the area's height at 712:400. For example, h = 400
		// and w = 1000 give vw = 712, and a deviation of ((1000 - 712) / 2 + 712) / 712 = 856 /
		// 712 ≈ 1.202.
		int vw = Math.round(h * 712f / 400);
		assertEquals(((w - vw) / 2 + vw) / 712f, overlay.getDeviation(), 1e-6);
		RuntimeEnvironment.setQualifiers("+port");
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		w = area.getLayoutParams().width;
		// In portrait, the height follows the width at 400:712 (w = 712 gives 400), and the
		// deviation is simply w / 712.
		assertEquals(Math.round(w * 400f / 712), area.getLayoutParams().height);
		assertEquals(w / 712f, overlay.getDeviation(), 1e-6);
	}

	@Test
	public void showsTheVideoMenu() {
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		// The video menu must add exactly one item.
		assertEquals(1, menu.size());
	}
}
