/*
 * Robolectric tests of putting a face into a head template, exporting a video's frames and
 * encoding them back, the server's merge of an uploaded head into each frame, and the numbers that
 * place a head.
 */
package com.belrizo.jumpd;

import static com.belrizo.jumpd.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.belrizo.jumpd.model.ResponseResult;
import com.belrizo.jumpd.utils.UploadUtil;
import com.belrizo.utils.CsvModel;
import com.belrizo.utils.FileUtils;
import com.belrizo.utils.ImageMerge;
import com.belrizo.utils.VideoCapture;
import com.belrizo.utils.VideoCaptureServer;
import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.cpp.opencv_core;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	FileUtils futils = FileUtils.getInstance();

	@Test
	public void putsTheFaceIntoATemplateWhereItsBackgroundIsTransparent() {
		futils.saveBitmap(bitmap(0xff0000ff, 300, 200), "cat_up", FileUtils.HEAD_PATH);
		Bitmap bg = bitmap(0xff000000, 300, 200);
		for (int x = 100; x < 150; x++)
			for (int y = 0; y < 200; y++) bg.setPixel(x, y, 0);
		// cat_up is opaque blue; cat_bg is black with a fully transparent stripe at x 100 to 149,
		// the only place the face may show.
		futils.saveBitmap(bg, "cat_bg", FileUtils.HEAD_PATH);
		Bitmap merged = ImageMerge.getBGAlphaBitmap(bitmap(HEAD, 50, 50), "cat");
		// (130, 150) inside the stripe shows the face, while (170, 150) outside it and (130, 50),
		// inside the stripe but off the face, stay blue.
		assertEquals(HEAD, merged.getPixel(130, 150));
		assertEquals(0xff0000ff, merged.getPixel(170, 150));
		assertEquals(0xff0000ff, merged.getPixel(130, 50));
	}

	@Test
	public void exportsEveryFramePausesAndShowsSaveProgress() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		onDevice("happy");
		// startToImage reads the copy named clip from jumpD/cache and writes the frames there as
		// files 1, 2 and on.
		Files.copy(futils.getVideoFile("happy").toPath(), futils.getFile("clip", "jumpD/cache").toPath());
		final File cache = futils.getFile("", "jumpD/cache");
		VideoCapture capture = new VideoCapture(activity);
		final List<Object> done = new ArrayList<Object>();
		capture.setOnCompletion(done::add);
		capture.startToImage("clip");
		waitFor(() -> new File(cache, "1").exists());
		capture.pause();
		Thread.sleep(300);
		// The file count must not change across 300 ms while paused, so export stops writing
		// during a pause.
		int exported = cache.list().length;
		Thread.sleep(300);
		assertEquals(exported, cache.list().length);
		capture.restart();
		waitFor(() -> !done.isEmpty());
		assertTrue(new File(cache, "30").exists() && !new File(cache, "31").exists());
		assertTrue(capture.isCompleted());
		// Source frames were mid grey 0x80; green must stay within 12 of that after encoding and
		// colour conversion.
		assertEquals(0x80, Color.green(BitmapFactory.decodeFile(new File(cache, "1").getPath()).getPixel(5, 5)), 12);

		done.clear();
		capture.startToVideo("happy", "tmp_merge_image");
		waitFor(() -> !done.isEmpty());
		assertTrue(ShadowToast.getTextOfLatestToast().matches("\\d+%"));
		assertTrue(capture.getSaveFile().exists());
	}

	@Test
	public void theServerMergesTheUploadedHeadIntoEveryFrame() throws Exception {
		useServer();
		futils.saveBitmap(bitmap(HEAD, 32, 32), "head", "jumpD");
		ResponseResult result = UploadUtil.post(futils.getFile("head", "jumpD"), "happy", "快乐");
		assertTrue(result.getResult(), result.isSuccess());
		String name = result.getResult().substring(result.getResult().lastIndexOf('/') + 1);
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new File(serverRoot, "temp/" + name));
		grabber.start();
		assertEquals(1, grabber.getAudioChannels());
		int frames = 0;
		for (opencv_core.IplImage frame; (frame = grabber.grab()) != null; frames++) {
			// The csv puts the 32 px head over (340, 157), so that pixel is green in every frame.
			assertTrue(green(frame.getBufferedImage().getRGB(340, 157)));
		}
		grabber.stop();
		// 30 frames although the csv has 32 rows, so rows beyond the last frame are ignored.
		assertEquals(30, frames);

		// Too few csv rows: the merge fails and leaves no file open.
		write(new File(serverRoot, "video/short.csv"), "356,200,200,0\n");
		Files.copy(new File(serverRoot, "video/happy.mp4").toPath(), new File(serverRoot, "video/short.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			// One row for 30 frames makes the merge read past the end of its rows.
			new VideoCaptureServer().cvToVideo_server("short", futils.getFile("head", "jumpD"), serverRoot.getPath() + "/");
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
		// On Linux /proc/self/fd lists this process's open files; none may lie under temp after
		// the failure.
		for (File fd : new File("/proc/self/fd").listFiles()) assertFalse(fd.getCanonicalPath().startsWith(new File(serverRoot, "temp").getCanonicalPath()));
	}

	@Test
	public void placesTheHeadByTheRules() {
		assertArrayEquals(new int[] { 50, 0, 100 }, ImageMerge.computeXYSize(100, 100, 0, 50, 200));
		assertEquals(50, ImageMerge.computeXYSize(100, 100, 30, 50, 200)[0]);
		assertEquals(0, ImageMerge.computeXYSize(100, 100, -90, 50, 200)[0]);
		assertArrayEquals(new int[] { 50, 0, 100 }, ImageMerge.computeXYSize_server(100, 100, 0, 50, 200));
		assertArrayEquals(new int[] { 100, 50, 100 }, ImageMerge.computeXYSize_server(100, 100, 90, 50, 200));

		opencv_core.IplImage frame = opencv_core.IplImage.create(8, 8, opencv_core.IPL_DEPTH_8U, 3);
		// A scale of 0 means no head on the frame, so merge returns the frame itself.
		assertSame(frame, ImageMerge.merge(bitmap(HEAD, 4, 4), frame, new CsvModel(4, 4, 0, 0)));
		assertEquals(4, ImageMerge.merge(bitmap(HEAD, 4, 4), frame, new CsvModel(4, 4, 100, 0)).nChannels());
	}
}
