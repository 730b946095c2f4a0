/*
 * Loads the shared configuration and offers small file, date and screen helpers. initConfig loads
 * the config on a background thread into the static CONFIG, falling back to a saved copy and then
 * to the bundled default. waitInit blocks the caller until CONFIG is set or the timeout passes,
 * then uses the bundled default. DOWN_SWITCH is read by downloads to stop them by file name.
 */
package com.belrizo.jumpd.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.belrizo.jumpd.model.ConfigModel;
import com.belrizo.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ConstantUtil {

	/**
	 * Seconds waitInit waits, one per loop pass, before using the default.
	 */
	private final static int TIMEOUT = 10;

	public static ConfigModel CONFIG = null;

	/**
	 * Keyed by file name; false stops that download, and an absent key lets it run.
	 */
	public final static Map<String, Boolean> DOWN_SWITCH = new HashMap<String, Boolean>();

	public final static String FILE_PATH_FLAG = "filepath";

	public static void initConfig(final Context context) {
		if (CONFIG == null) {
			new Thread() {
				@Override
				public void run() {
					String json;
					try {
						// With forceUpdate false this fetches only when the cached copy is missing
						// or expired; on success the file is saved as defConfig for later
						// fallback.
						File newConfig = UploadUtil.down("config", "json", false, null);
						json = getFileContent(newConfig);
						CONFIG = JSON.parseObject(json, ConfigModel.class);
						copyFile(newConfig, FileUtils.getInstance().getConfigFile("defConfig"));
					} catch (Exception e) {
						// Any failure, including a parse error, falls back to the last saved copy,
						// or to the bundled default if none was saved.
						File defConfig = FileUtils.getInstance().getConfigFile("defConfig");
						if(defConfig.exists()){
							json = getFileContent(defConfig);
						}else{
							json = FileUtils.getInstance().getDefConfig(context);
						}
						CONFIG = JSON.parseObject(json, ConfigModel.class);
					}
				}
			}.start();
		}
	}

	public static void waitInit(Context context, Handler handler) {
		// CONFIG is checked before each decrement, so the loop sleeps at most TIMEOUT times and
		// exits as soon as the load finishes.
		for (int sec = TIMEOUT; CONFIG == null && sec-- > 0;) {
			Message msg = handler.obtainMessage();
			msg.obj = "等待配置文件初始化";
			msg.what = -1;
			handler.sendMessage(msg);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
		if(CONFIG == null){
			String json = FileUtils.getInstance().getDefConfig(context);
			CONFIG = JSON.parseObject(json, ConfigModel.class);
		}
	}

	public static int[] getScreenSize(WindowManager wm) {
		DisplayMetrics metric = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metric);
		return new int[] { metric.widthPixels, metric.heightPixels };
	}

	public static int[] getWH(WindowManager wm, int w, int h) {
		int size[] = getScreenSize(wm);
		int width = size[0];
		int height = size[1];
		// Scales each screen side in twelfths: on a 1080x1920 screen, w=6 and h=3 give 540x480.
		return new int[] { width * w / 12, height * h / 12 };
	}

	public static String getFileContent(File file) {
		StringBuffer strBuffer = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks, so the lines are joined with no separator.
				strBuffer.append(line);
			}
			reader.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return strBuffer.toString();
	}

	public static Date addDay(Date date, int day) {
		Calendar cd = Calendar.getInstance();
		cd.setTime(date);
		cd.add(Calendar.DAY_OF_MONTH, day);
		return cd.getTime();
	}

	@SuppressWarnings("resource")
	public static void copyFile(File src, File dst){
		FileInputStream srcStream = null;
		FileOutputStream dstStream = null;
		FileChannel srcChannel = null;
		FileChannel dstChannel = null;
		try{
			srcStream = new FileInputStream(src);
			dstStream = new FileOutputStream(dst);
			srcChannel = srcStream.getChannel();
			dstChannel = dstStream.getChannel();	
			// Copies the whole source through the channels, replacing the contents of dst.
			srcChannel.transferTo(0, srcChannel.size(), dstChannel);
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			try {
				srcStream.close();
				srcChannel.close();
				dstStream.close();
				dstChannel.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
