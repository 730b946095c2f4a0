/*
 * Stand-in for the old JavaCV API's OpenCV image processing (com.googlecode.javacv.cpp), which no
 * registry serves: the one colour conversion the app uses.
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_imgproc {

	public static final int CV_BGR2RGBA = 2;

	/**
	 * Only CV_BGR2RGBA: 3-channel BGR in, 4-channel RGBA with full alpha out.
	 */
	public static void cvCvtColor(opencv_core.IplImage src, opencv_core.IplImage dst, int code) {
		int pixels = src.width() * src.height();
		byte[] bgr = new byte[pixels * 3];
		byte[] rgba = new byte[pixels * 4];
		src.getByteBuffer().get(bgr);
		for (int i = 0; i < pixels; i++) {
			rgba[i * 4] = bgr[i * 3 + 2];
			rgba[i * 4 + 1] = bgr[i * 3 + 1];
			rgba[i * 4 + 2] = bgr[i * 3];
			rgba[i * 4 + 3] = (byte) 0xff;
		}
		ByteBuffer out = dst.getByteBuffer();
		out.put(rgba);
	}

}
