package com.belrizo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.belrizo.jumpd.utils.ConstantUtil;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_imgproc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's files live on external storage under jumpD. Within a folder a name is the file's own
 * name, so getFile, getFilePath and the typed getters agree: videos and heads keep their bare
 * names, csv and config files take their extension, and thumbnails are "thumb_" + name + ".jpg".
 */
public class FileUtils {

	private static final String ROOT_PATH = "jumpD";

	public static final String RESOURCE_PATH = "jumpD/resource";

	public static final String THUMBNAIL_PATH = "jumpD/thumbnail";

	public static final String HEAD_PATH = "jumpD/head";

	public static final String MYHEAD_PATH = "jumpD/myhead";

	public static final String MYVIDEO_PATH = "jumpD/myvideo";

	private static final String DEF_CONFIG_ASSET = "defConfig.json";

	private static FileUtils instance;

	public static synchronized FileUtils getInstance() {
		if (instance == null) {
			instance = new FileUtils();
		}
		return instance;
	}

	/**
	 * Storage is looked up on each call, so a FileUtils made on the server never needs it.
	 */
	public String getAbsolutePath(String path) {
		if (new File(path).isAbsolute()) {
			return path;
		}
		return new File(Environment.getExternalStorageDirectory(), path).getAbsolutePath();
	}

	/**
	 * The folder is made if missing; an empty name gives the folder itself.
	 */
	public File getFile(String name, String path) {
		File dir = new File(getAbsolutePath(path));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, name);
	}

	public String getFilePath(String name, String path) {
		return getFile(name, path).getAbsolutePath();
	}

	public String getFullFileName(String name, String ext) {
		return name + "." + ext;
	}

	public File getVideoFile(String name) {
		return getFile(name, RESOURCE_PATH);
	}

	public File getCsvFile(String name) {
		return getFile(getFullFileName(name, "csv"), RESOURCE_PATH);
	}

	public File getThumbFile(String name) {
		return getFile(getFullFileName("thumb_" + name, "jpg"), THUMBNAIL_PATH);
	}

	public File getHeadFile(String name) {
		return getFile(name, HEAD_PATH);
	}

	public File getConfigFile(String name) {
		return getFile(getFullFileName(name, "json"), ROOT_PATH);
	}

	/**
	 * The rows of the video's csv, or null when it has none.
	 */
	public List<CsvModel> getCsvModels(String name) {
		return readCsv(getCsvFile(name));
	}

	public List<CsvModel> getCsvModels_server(String rootDir, String name) {
		return readCsv(new File(rootDir + "video/" + getFullFileName(name, "csv")));
	}

	private List<CsvModel> readCsv(File file) {
		if (!file.exists()) {
			return null;
		}
		List<CsvModel> models = new ArrayList<CsvModel>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				String[] cols = line.split(",");
				models.add(new CsvModel(Float.parseFloat(cols[0].trim()), Float.parseFloat(cols[1].trim()),
						Float.parseFloat(cols[2].trim()), Float.parseFloat(cols[3].trim())));
			}
			reader.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return models;
	}

	/**
	 * PNG, so a head keeps its transparency and the server can read the upload.
	 */
	public void saveBitmap(Bitmap bitmap, String name, String path) {
		try {
			FileOutputStream out = new FileOutputStream(getFile(name, path));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Bitmap getBitmap(String name, String path) {
		return BitmapFactory.decodeFile(getFilePath(name, path));
	}

	public void saveVideo(File file, String name, String path) {
		ConstantUtil.copyFile(file, getFile(getFullFileName(name, "mp4"), path));
	}

	/**
	 * Saves a BGR frame as a picture.
	 */
	public void saveIplImage(opencv_core.IplImage image, String name, String path) {
		int w = image.width();
		int h = image.height();
		opencv_core.IplImage rgba = opencv_core.IplImage.create(w, h, opencv_core.IPL_DEPTH_8U, 4);
		opencv_imgproc.cvCvtColor(image, rgba, opencv_imgproc.CV_BGR2RGBA);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(rgba.getByteBuffer());
		opencv_core.cvReleaseImage(rgba);
		saveBitmap(bitmap, name, path);
	}

	/**
	 * The default config bundled with the app, or null when it cannot be read.
	 */
	public String getDefConfig(Context context) {
		try {
			InputStream in = context.getAssets().open(DEF_CONFIG_ASSET);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			DebugUtil.error("getDefConfig", e.getMessage());
			return null;
		}
	}

}
