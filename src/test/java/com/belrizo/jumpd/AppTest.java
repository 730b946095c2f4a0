package com.belrizo.jumpd;

import static com.belrizo.jumpd.TestSupport.*;
import static org.junit.Assert.*;

import com.belrizo.jumpd.utils.ConstantUtil;
import com.belrizo.jumpd.utils.MyApplication;
import com.belrizo.jumpd.utils.MyExceptionHandler;
import com.belrizo.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	FileUtils futils = FileUtils.getInstance();
	MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	/**
	 * Clearing CONFIG first lets waitFor see the reload that onCreate starts; otherwise the old
	 * value would end the wait at once.
	 */
	void restart() throws Exception {
		ConstantUtil.CONFIG = null;
		app.onCreate();
		waitFor(() -> ConstantUtil.CONFIG != null);
	}

	@Test
	public void loadsTheServersConfigElseTheCachedOneElseTheBundledOne() throws Exception {
		useServer();
		app.onCreate();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyExceptionHandler);
		assertEquals(host, ConstantUtil.CONFIG.getServerHost());
		// Pointing the host at port 1 makes server fetches fail from here on, which the asserts
		// that follow rely on.
		System.setProperty("jumpd.server.host", "127.0.0.1:1");
		futils.getConfigFile("config").delete();
		restart();
		assertEquals(host, ConstantUtil.CONFIG.getServerHost());
		futils.getConfigFile("defConfig").delete();
		restart();
		assertEquals("127.0.0.1:8080", ConstantUtil.CONFIG.getServerHost());
		assertEquals("happy", ConstantUtil.CONFIG.getDefaultPlayItem().getName());
	}

	@Test
	public void recordsACrashAndHandsItOn() throws Exception {
		List<Throwable> handed = new ArrayList<Throwable>();
		// Installed before onCreate, so MyExceptionHandler records it as the handler to pass
		// crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
		app.onCreate();
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		crashing.join();
		// Reset right after join so the recording handler does not leak into later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals("boom", handed.get(0).getMessage());
		assertTrue(ShadowLog.getLogsForTag("crash").get(0).msg.contains("boom"));
	}

	@Test
	public void moreScreenGoesBack() {
		MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
		activity.findViewById(R.id.actionbar_go_back).performClick();
		assertTrue(activity.isFinishing());
	}
}
