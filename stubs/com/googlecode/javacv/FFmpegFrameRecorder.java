/*
 * Stand-in for the old JavaCV API (com.googlecode.javacv), which no registry serves. The work is
 * handed on to org.bytedeco.javacv.FFmpegFrameRecorder. Codec numbers are those of the FFmpeg the
 * old API was built on: 13 (MPEG-4 part 2) is mapped to the served FFmpeg's number, and AAC takes
 * the planar float samples that the served encoder needs, whatever sample format is asked for.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core;

import java.io.File;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGR24;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_RGBA;
import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_FLTP;

public class FFmpegFrameRecorder extends FrameRecorder {

	private static final int OLD_CODEC_ID_MPEG4 = 13;

	private final org.bytedeco.javacv.FFmpegFrameRecorder recorder;

	private int audioCodec;

	private int sampleFormat;

	public FFmpegFrameRecorder(File file, int imageWidth, int imageHeight, int audioChannels) {
		recorder = new org.bytedeco.javacv.FFmpegFrameRecorder(file, imageWidth, imageHeight, audioChannels);
	}

	public void setVideoCodec(int videoCodec) {
		recorder.setVideoCodec(videoCodec == OLD_CODEC_ID_MPEG4 ? AV_CODEC_ID_MPEG4 : videoCodec);
	}

	public void setFormat(String format) {
		recorder.setFormat(format);
	}

	public void setFrameRate(double frameRate) {
		recorder.setFrameRate(frameRate);
	}

	public void setVideoBitrate(int videoBitrate) {
		recorder.setVideoBitrate(videoBitrate);
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
		recorder.setAudioCodec(audioCodec);
	}

	public void setSampleFormat(int sampleFormat) {
		this.sampleFormat = sampleFormat;
	}

	public void setSampleRate(int sampleRate) {
		recorder.setSampleRate(sampleRate);
	}

	public void setAudioChannels(int audioChannels) {
		recorder.setAudioChannels(audioChannels);
	}

	public void start() throws Exception {
		recorder.setSampleFormat(audioCodec == AV_CODEC_ID_AAC ? AV_SAMPLE_FMT_FLTP : sampleFormat);
		try {
			recorder.start();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void stop() throws Exception {
		try {
			recorder.stop();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/**
	 * A picture is 3-channel BGR or 4-channel RGBA; a frame without one is sound.
	 */
	public void record(Frame frame) throws Exception {
		try {
			if (frame.image != null) {
				opencv_core.IplImage image = frame.image;
				int c = image.nChannels();
				recorder.recordImage(image.width(), image.height(), org.bytedeco.javacv.Frame.DEPTH_UBYTE, c,
						image.width() * c, c == 4 ? AV_PIX_FMT_RGBA : AV_PIX_FMT_BGR24, image.getByteBuffer());
			} else if (frame.samples != null) {
				recorder.record(frame.samples);
			}
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

}
