/*
 * Stand-in for the old JavaCV API's OpenCV core (com.googlecode.javacv.cpp), which no registry
 * serves: an IplImage is 8-bit pixels, width * height * channels bytes without padding.
 */
package com.googlecode.javacv.cpp;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;

public class opencv_core {

	public static final int IPL_DEPTH_8U = 8;

	public static void cvReleaseImage(IplImage image) {
		image.buffer = null;
	}

	public static class IplImage {

		private final int width, height, channels;

		private ByteBuffer buffer;

		private IplImage(int width, int height, int channels) {
			this.width = width;
			this.height = height;
			this.channels = channels;
			this.buffer = ByteBuffer.allocateDirect(width * height * channels);
		}

		public static IplImage create(int width, int height, int depth, int channels) {
			return new IplImage(width, height, channels);
		}

		/**
		 * A 3-channel BGR image from the picture.
		 */
		public static IplImage createFrom(BufferedImage image) {
			BufferedImage bgr = image;
			if (image.getType() != BufferedImage.TYPE_3BYTE_BGR) {
				bgr = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				bgr.getGraphics().drawImage(image, 0, 0, null);
			}
			IplImage result = new IplImage(image.getWidth(), image.getHeight(), 3);
			result.buffer.put(((DataBufferByte) bgr.getRaster().getDataBuffer()).getData());
			return result;
		}

		public int width() {
			return width;
		}

		public int height() {
			return height;
		}

		public int nChannels() {
			return channels;
		}

		/**
		 * A view of the pixels from their start; reading or writing it moves only its own position.
		 */
		public ByteBuffer getByteBuffer() {
			ByteBuffer view = buffer.duplicate();
			view.clear();
			return view;
		}

		public boolean isNull() {
			return buffer == null;
		}

		/**
		 * The 3-channel BGR image as a picture.
		 */
		public BufferedImage getBufferedImage() {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
			getByteBuffer().get(((DataBufferByte) image.getRaster().getDataBuffer()).getData());
			return image;
		}

	}

}
