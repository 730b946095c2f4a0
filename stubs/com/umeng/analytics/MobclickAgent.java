/*
 * Stand-in for the analytics SDK, which cannot be had here: it does nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

}
