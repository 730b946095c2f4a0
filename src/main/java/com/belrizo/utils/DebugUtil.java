package com.belrizo.utils;

import android.util.Log;

public class DebugUtil {

	public static void error(String tag, String message) {
		// Exceptions' getMessage() may be null, which Log refuses.
		Log.e(tag, String.valueOf(message));
	}

}
