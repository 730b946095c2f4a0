/*
 * Stand-in for the old JavaCV API (com.googlecode.javacv), which no registry serves. A grabbed
 * frame is either a picture (image, 8-bit BGR) or sound, which is kept as the served frame.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core;

public class Frame {

	public opencv_core.IplImage image;

	org.bytedeco.javacv.Frame samples;

}
