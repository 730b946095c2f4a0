/*
 * Keeps one handler that logs the crashing thread's name and stack trace under the tag crash, then
 * passes the exception to the default handler seen by the last getInstance call.
 */
package com.belrizo.jumpd.utils;

import android.content.Context;
import android.util.Log;

import com.belrizo.utils.DebugUtil;

/**
 * Records an uncaught exception, then hands it on to the handler that was default before.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static MyExceptionHandler INSTANCE;

	private Thread.UncaughtExceptionHandler defaultHandler;

	public static synchronized MyExceptionHandler getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new MyExceptionHandler();
		}
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping itself stops the handler from chaining to itself once installed.
		if (current != INSTANCE) {
			INSTANCE.defaultHandler = current;
		}
		return INSTANCE;
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		DebugUtil.error("crash", thread.getName() + "\n" + Log.getStackTraceString(ex));
		// With no earlier handler the crash is only logged.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

}
