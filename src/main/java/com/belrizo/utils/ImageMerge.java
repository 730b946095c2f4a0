/*
 * Pastes a head image onto video frames at the position, size and rotation given by a CsvModel
 * row. There is an Android variant built on Bitmap and Canvas and a server variant built on
 * java.awt images. computeXYSize and computeXYSize_server turn a row's point, angle and scale
 * percentage into a top-left corner and a square side. merge and merge_server use that result to
 * scale and rotate the head, draw it over a copy of the frame and return a new IplImage.
 * getBGAlphaBitmap separately builds an avatar from the stored "_up" and "_bg" images.
 */
package com.belrizo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_imgproc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class ImageMerge {
	/**
	 * 计算图片在新图上面的xy坐标和最终大小
	 * 
	 * @param pcx
	 * @param pcy
	 * @param rotate
	 * @param pnScale
	 * @param size
	 * @return
	 */
	public static int[] computeXYSize(float pcx, float pcy, float rotate, float pnScale, float size) {
		float scale = pnScale;

		// The side is size scaled by pnScale percent; for example, size 200 and scale 50 give 100.
		int width = Math.round((size * scale) / 100);// 计算应该缩放的大小
		int pDX = Math.round(pcx);
		int pDY = Math.round(pcy);
		int xpos = pDX;
		int ypos = pDY;
		// For positive rotation, x is just centred. Otherwise a rotated corner offset is used,
		// which for rotate 0 and width 100 gives angle ≈ 2.034, wLen ≈ 111.8 and cos ≈ -0.447, so
		// x ≈ -50 and xpos = pDX - 50, the same as the positive case.
		if (rotate > 0) {
			xpos -= width / 2;
		} else {
			double angle = Math.atan((double) width / (-width / 2.0)) + Math.PI;// 算出下面的点和左下角所成直线与图片的夹角
			// 计算增加的宽度,要加在左下角，需要添加的宽度是直线到图片边框的距离
			double wLen = width / Math.sin(angle);
			// 增加宽度后的直线关系确立了，再加上旋转角度，既可以求出旋转后的最左边的点的坐标了
			double d = angle - Math.PI * rotate / 180;
			double f = Math.cos(d);
			double x = wLen * f;// x即为点的偏移坐标，让x加上中心点的x即为该点位置坐标
			xpos = (int) Math.round(x + pDX);
		}
		// y moves up by the whole side, so the given point lies on the square's bottom edge.
		ypos -= width;
		int[] results = { xpos, ypos, width };
		return results;
	}

	public static int[] computeXYSize_server(float pcx, float pcy, float angle, float pnScale, float size) {
		float scale = pnScale;
		// With angle 0 and faceSize 100, offsetX is 0 and offsetY is 50, which gives x = pcx - 50
		// and y = pcy - 100, matching the Android result at zero rotation.
		double faceSize = (size * scale) / 100;// 计算应该缩放的大小
		double center = faceSize / 2;
		double radians = Math.toRadians(angle);
		// 往x轴正方向偏离的距离
		double offsetX = Math.sin(radians) * center;
		// 往y轴正方向偏离的距离
		double offsetY = Math.cos(-radians) * center;

		int[] results = { (int) Math.round(offsetX + pcx - center), (int) Math.round(pcy - offsetY - center), (int) Math.round(faceSize) };
		return results;
	}

	// inbuf：头像 outbuf：底图
	public static Bitmap getBGAlphaBitmap(Bitmap inbuf, String name) {
		FileUtils fileUtils = FileUtils.getInstance();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;// 缺省配置
		String tempName = name + "_up";
		// The "_up" image sets the output size, and inbuf is stretched to it so that pixel
		// coordinates line up with both stored images.
		Bitmap outbuf = BitmapFactory.decodeFile(fileUtils.getFilePath(tempName, FileUtils.HEAD_PATH), options);
		int w = outbuf.getWidth();
		int h = outbuf.getHeight();
		inbuf = Bitmap.createScaledBitmap(inbuf, w, h, false);// 对inbuf进行缩放至outbuf的宽高
		tempName = name + "_bg";
		Bitmap srcImg = BitmapFactory.decodeFile(fileUtils.getFilePath(tempName, FileUtils.HEAD_PATH), options);
		Bitmap tempImg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tempImg);
		// 把无脸头像画上去
		canvas.drawBitmap(outbuf, 0, 0, null);
		// Only this window is examined. Pixels in the 120-pixel side margins, the top 100 rows and
		// the bottom 30 rows keep the "_up" image.
		for (int x = 120, width = w - 120; x < width; x++) {
			for (int y = 100, height = h - 30; y < height; y++) {
				int pixel = srcImg.getPixel(x, y);
				int a = Color.alpha(pixel);
				// 如果透明度小于10,则说明该点有脸,就从inbuf中获取该点颜色值
				if (a < 10) {
					int color = inbuf.getPixel(x, y);
					tempImg.setPixel(x, y, color);
				}
			}
		}
		return tempImg;
	}

	public static opencv_core.IplImage merge(Bitmap mergeBitmap, opencv_core.IplImage frameImage, CsvModel model) {
		try {
			float voiceFaceSize = model.getScale();
			// A zero scale means no head for this frame, and the input frame is returned as is.
			if (voiceFaceSize != 0) {
				float rotate = model.getRotaion();
				// The point is moved 5 pixels down, and the head bitmap's own width is the base
				// size that gets scaled.
				int[] xywh = computeXYSize(model.getX(), model.getY() + 5, rotate, voiceFaceSize, mergeBitmap.getWidth());
				int x = xywh[0];
				int y = xywh[1];
				// 计算出来的缩放大小必须为等边
				int width = xywh[2];
				int imgW = frameImage.width();
				int imgH = frameImage.height();
				// The BGR frame is converted to four-channel RGBA so that its bytes fill the
				// 4-byte-per-pixel ARGB_8888 bitmap below.
				opencv_core.IplImage bitmapToCvImage = opencv_core.IplImage.create(imgW, imgH, opencv_core.IPL_DEPTH_8U, 4);
				opencv_imgproc.cvCvtColor(frameImage, bitmapToCvImage, opencv_imgproc.CV_BGR2RGBA);

				Bitmap frameBitmap = Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_8888);
				frameBitmap.copyPixelsFromBuffer(bitmapToCvImage.getByteBuffer());

				Bitmap tmpBitmap = Bitmap.createBitmap(imgW, imgH, frameBitmap.getConfig());
				Canvas canvas = new Canvas(tmpBitmap);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				canvas.drawBitmap(frameBitmap, 0, 0, paint);
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);// 旋转角度，顺时针为正
				Bitmap headBitmap = Bitmap.createScaledBitmap(mergeBitmap, width, width, false);
				// Building a bitmap through a rotation matrix enlarges its bounds for angles that
				// are not right angles, so the drawn head can be wider than width, and x, y mark
				// its top-left corner.
				mergeBitmap = Bitmap.createBitmap(headBitmap, 0, 0, width, width, matrix, true);
				canvas.drawBitmap(mergeBitmap, x, y, null);
				// A new four-channel image is returned in place of the three-channel input frame.
				frameImage = opencv_core.IplImage.create(imgW, imgH, opencv_core.IPL_DEPTH_8U, 4);
				tmpBitmap.copyPixelsToBuffer(frameImage.getByteBuffer());
			}
			return frameImage;
		} catch (Exception e) {
			// Failures are rethrown unchecked, which ends CaptureThread's loop through its catch.
			DebugUtil.error("merge", e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * 头像与视频合并
	 * 
	 * @param mergeBitmap
	 * @param frameImage
	 * @param model
	 * @return
	 */
	public static opencv_core.IplImage merge_server(BufferedImage mergeBitmap, opencv_core.IplImage frameImage, CsvModel model) {
		float voiceFaceSize = model.getScale();
		if (voiceFaceSize != 0) {
			float rotate = model.getRotaion();
			int[] xywh = computeXYSize_server(model.getX(), model.getY() + 5, rotate, voiceFaceSize, mergeBitmap.getWidth());
			int x = xywh[0];
			int y = xywh[1];
			// 计算出来的缩放大小必须为等边
			int width = xywh[2];
			int imgW = frameImage.width();
			int imgH = frameImage.height();
			// bitmap对象
			BufferedImage frameBitmap = frameImage.getBufferedImage();
			// 把节操头像旋转一下
			BufferedImage headBitmap = rotateImage_server(mergeBitmap, rotate, width);
			// 创建一个新的空白土,手动画,最终变成一个新的图片
			BufferedImage tmpBitmap = new BufferedImage(imgW, imgH, BufferedImage.TYPE_3BYTE_BGR);
			Graphics graphics = tmpBitmap.getGraphics();
			// 画语音图片
			graphics.drawImage(frameBitmap, 0, 0, null);
			// 画旋转后头像图片
			graphics.drawImage(headBitmap, x, y, null);
			graphics.dispose();
			frameImage = opencv_core.IplImage.createFrom(tmpBitmap);
		}
		return frameImage;
	}

	/**
	 * BufferedImage旋转
	 * 
	 * @param bufferedimage
	 * @param angle
	 * @param size
	 * @return
	 */
	public static BufferedImage rotateImage_server(BufferedImage bufferedimage, float angle, int size) {
		int w = bufferedimage.getHeight();
		// 空白旋转后的图片(大小 == 原图的高值)
		BufferedImage bufferedimage2 = new BufferedImage(w, w, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g2d = bufferedimage2.createGraphics();
		// 设置图形抗锯齿
		RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		RenderingHints hit = new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		renderingHints.add(hit);
		g2d.setRenderingHints(renderingHints);
		// 设置旋转轴是头像的中心
		int center = size / 2;
		g2d.rotate(Math.toRadians(angle), center, center);// 开始旋转
		// 把头像缩放成size大小画到空白图片上(目标区域从(size,size)到(0,0))
		g2d.drawImage(bufferedimage, size, size, 0, 0, w, w, 0, 0, null);
		g2d.dispose();
		return bufferedimage2;
	}

}
