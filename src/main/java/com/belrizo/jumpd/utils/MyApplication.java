/*
 * Installs the global crash handler and starts the background config load when the app starts.
 */
package com.belrizo.jumpd.utils;

import android.app.Application;

public class MyApplication extends Application{

	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler.getInstance(getApplicationContext()));
		ConstantUtil.initConfig(getApplicationContext());
	}
	
}
