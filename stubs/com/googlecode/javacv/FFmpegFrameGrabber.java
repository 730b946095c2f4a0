/*
 * Stand-in for the old JavaCV API (com.googlecode.javacv), which no registry serves. The work is
 * handed on to org.bytedeco.javacv.FFmpegFrameGrabber; pictures come out as 8-bit BGR IplImages.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core;

import java.io.File;
import java.nio.ByteBuffer;

public class FFmpegFrameGrabber extends FrameGrabber {

	private final org.bytedeco.javacv.FFmpegFrameGrabber grabber;

	public FFmpegFrameGrabber(File file) {
		grabber = new org.bytedeco.javacv.FFmpegFrameGrabber(file);
	}

	public FFmpegFrameGrabber(String filename) {
		grabber = new org.bytedeco.javacv.FFmpegFrameGrabber(filename);
	}

	public void start() throws Exception {
		try {
			grabber.start();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void stop() throws Exception {
		try {
			grabber.stop();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/**
	 * The next picture or piece of sound, null at the end.
	 */
	public Frame grabFrame() throws Exception {
		try {
			org.bytedeco.javacv.Frame grabbed;
			do {
				grabbed = grabber.grabFrame(true, true, true, false, false);
			} while (grabbed != null && grabbed.image == null && grabbed.samples == null);
			if (grabbed == null) {
				return null;
			}
			Frame frame = new Frame();
			if (grabbed.image != null) {
				frame.image = toIplImage(grabbed);
			} else {
				// Sound stays a cloned org.bytedeco Frame, where the old API's Frame held its
				// samples as a Buffer array.
				frame.samples = grabbed.clone();
			}
			return frame;
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/**
	 * The next picture, null at the end.
	 */
	public opencv_core.IplImage grab() throws Exception {
		try {
			org.bytedeco.javacv.Frame grabbed = grabber.grabImage();
			return grabbed == null ? null : toIplImage(grabbed);
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/**
	 * Copies into a new packed IplImage on each call, while the old API's grab handed back the
	 * grabber's one IplImage, overwritten by the next grab.
	 */
	private static opencv_core.IplImage toIplImage(org.bytedeco.javacv.Frame grabbed) {
		int w = grabbed.imageWidth, h = grabbed.imageHeight, c = grabbed.imageChannels;
		opencv_core.IplImage image = opencv_core.IplImage.create(w, h, opencv_core.IPL_DEPTH_8U, c);
		ByteBuffer src = (ByteBuffer) grabbed.image[0];
		ByteBuffer dst = image.getByteBuffer();
		byte[] row = new byte[w * c];
		for (int y = 0; y < h; y++) {
			src.position(y * grabbed.imageStride);
			src.get(row);
			dst.put(row);
		}
		return image;
	}

	public int getImageWidth() {
		return grabber.getImageWidth();
	}

	public int getImageHeight() {
		return grabber.getImageHeight();
	}

	public int getAudioChannels() {
		return grabber.getAudioChannels();
	}

	public String getFormat() {
		return grabber.getFormat();
	}

	public double getFrameRate() {
		return grabber.getFrameRate();
	}

	public int getSampleFormat() {
		return grabber.getSampleFormat();
	}

	public int getSampleRate() {
		return grabber.getSampleRate();
	}

}
