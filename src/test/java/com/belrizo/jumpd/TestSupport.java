package com.belrizo.jumpd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.belrizo.jumpd.utils.ConstantUtil;
import com.belrizo.utils.FileUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import server.JumpDServer;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGR24;

/**
 * Media, the server stand-in and the window system's part, for the tests. Videos are 712x400 (the
 * app's reference width), 30 frames at 10 fps with sound; every csv row puts the head
 * at (356, 200) at 200%, so a 32 px head covers (340, 157) in a frame and (160, 78) in a 320 px
 * wide view.
 */
class TestSupport {
	// Green: the host's native graphics keep pixels as BGRA where a device keeps RGBA, so the tests
	// use colours that read the same either way.
	static final int HEAD = 0xff00ff00;
	static JumpDServer server;
	static File serverRoot;
	static String host;
	/** Frames given back by the surfaces of createDrawingSurface. */
	static final AtomicInteger posted = new AtomicInteger();

	static synchronized void startServer() throws Exception {
		// The native graphics look up the NIO buffer classes once, which fails off the main thread.
		bitmap(HEAD, 1, 1).copyPixelsToBuffer(ByteBuffer.allocate(4));
		if (server == null) {
			serverRoot = Files.createTempDirectory("jumpd-server").toFile();
			server = new JumpDServer(serverRoot, 0);
			server.start();
			host = "127.0.0.1:" + server.getPort();
			for (String name : new String[] { "happy", "dance" }) {
				makeVideo(new File(serverRoot, "video/" + name + ".mp4"));
				writeCsv(new File(serverRoot, "video/" + name + ".csv"));
			}
			for (String name : new String[] { "happy", "dance", "ghost" }) {
				picture(new File(serverRoot, "thumbnail/" + name + ".jpg"), "jpg", 0xff00ff00, 8);
			}
			for (String name : new String[] { "cat", "dog" }) {
				picture(new File(serverRoot, "head/" + name + "_small.png"), "png", HEAD, 32);
				picture(new File(serverRoot, "head/" + name + "_up.png"), "png", 0xff0000ff, 32);
				picture(new File(serverRoot, "head/" + name + "_bg.png"), "png", 0, 32);
			}
			write(new File(serverRoot, "config.json"), "{\"processBarTime\":2,\"serverHost\":\"" + host
					+ "\",\"updateCycleDay\":30,\"lastUpdateDate\":" + System.currentTimeMillis()
					+ ",\"defaultPlayVideoId\":1,\"categories\":[{\"id\":1,\"type\":0},{\"id\":3,\"type\":0},{\"id\":2,\"type\":1}],"
					+ "\"videos\":[" + item(1, "happy", 1) + "," + item(2, "dance", 1) + "," + item(3, "ghost", 1) + "," + item(4, "other", 3)
					+ "],\"heads\":[" + item(1, "cat", 2) + "," + item(2, "dog", 2) + "]}");
		}
		System.setProperty("jumpd.server.host", host);
	}

	static String item(int id, String name, int category) {
		return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"cnName\":\"" + name.toUpperCase() + "\",\"category\":" + category + ",\"note\":\"n\"}";
	}

	/** Loads the server's config, as MyApplication does at start. */
	static void useServer() throws Exception {
		startServer();
		FileUtils futils = FileUtils.getInstance();
		futils.getConfigFile("config").delete();
		futils.getConfigFile("defConfig").delete();
		ConstantUtil.CONFIG = null;
		ConstantUtil.initConfig(RuntimeEnvironment.getApplication());
		waitFor(() -> ConstantUtil.CONFIG != null);
	}

	/** Puts a video with its csv and the chosen head on the device. */
	static void onDevice(String name) throws Exception {
		startServer();
		FileUtils futils = FileUtils.getInstance();
		Files.copy(new File(serverRoot, "video/" + name + ".mp4").toPath(), futils.getVideoFile(name).toPath());
		Files.copy(new File(serverRoot, "video/" + name + ".csv").toPath(), futils.getCsvFile(name).toPath());
		futils.saveBitmap(bitmap(HEAD, 32, 32), "tmp_merge_image", "jumpD");
	}

	static void makeVideo(File file) throws Exception {
		file.getParentFile().mkdirs();
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 712, 400, 1);
		recorder.setVideoCodec(AV_CODEC_ID_MPEG4);
		recorder.setFormat("mp4");
		recorder.setFrameRate(10);
		recorder.setAudioCodec(AV_CODEC_ID_AAC);
		recorder.setSampleRate(22050);
		recorder.start();
		ByteBuffer gray = ByteBuffer.allocateDirect(712 * 400 * 3);
		while (gray.hasRemaining()) gray.put((byte) 0x80);
		for (int i = 0; i < 30; i++) {
			gray.clear();
			recorder.recordImage(712, 400, Frame.DEPTH_UBYTE, 3, 712 * 3, AV_PIX_FMT_BGR24, gray);
			ShortBuffer sound = ShortBuffer.allocate(2205);
			for (int s = 0; s < 2205; s++) sound.put((short) (8000 * Math.sin(s * 0.1)));
			sound.flip();
			recorder.recordSamples(22050, 1, sound);
		}
		recorder.stop();
	}

	static void writeCsv(File file) throws Exception {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 32; i++) rows.append("356,200,200,0\n");
		write(file, rows.toString());
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	/** A square picture of one colour; 0 is transparent. */
	static void picture(File file, String format, int argb, int size) throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(size, size, "jpg".equals(format) ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < size; x++)
			for (int y = 0; y < size; y++) image.setRGB(x, y, argb);
		ImageIO.write(image, format, file);
	}

	static Bitmap bitmap(int color, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	static boolean green(int argb) {
		Color c = new Color(argb);
		return c.getGreen() > 180 && c.getRed() < 90 && c.getBlue() < 90;
	}

	/** Runs the main looper until the condition holds, as the app's worker threads post to it. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** The window system's part: the surface of a SurfaceView is created. */
	static void createSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
	}

	/** As createSurface, with a surface that keeps what the view draws. */
	static Bitmap createDrawingSurface(SurfaceView view) throws Exception {
		final Bitmap frame = Bitmap.createBitmap(712, 400, Bitmap.Config.ARGB_8888);
		Field field = view.getClass().getDeclaredField("holder");
		field.setAccessible(true);
		field.set(view, new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(frame);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				posted.incrementAndGet();
			}
		});
		createSurface(view);
		return frame;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T child(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (type.isInstance(group.getChildAt(i))) return (T) group.getChildAt(i);
		}
		return null;
	}

	static void layout(View view, int w, int h) {
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
	}
}
