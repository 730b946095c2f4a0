/*
 * Runs one conversion job for a VideoCapture on a background thread, and which job depends on
 * whether a background name was given. With a name, it reads a source video frame by frame, draws
 * the background bitmap onto each frame at the spot given by the matching CSV row, reports
 * progress to the capture's handler and records the result to a new mp4 file. Without one, it
 * saves each grabbed frame as a numbered image in the cache directory. Both branches read the
 * capture's shared started flag, so a stop from another thread ends either loop, while pause only
 * holds the image loop.
 */
package com.belrizo.utils;

import android.graphics.Bitmap;
import android.os.Message;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.Frame;
import com.googlecode.javacv.cpp.opencv_core;

import java.util.List;

/**
 * 截取视频线程
 */
final class CaptureThread extends Thread {

    private VideoCapture capture;
    private final String backgroundName;// 背景图名称
    private final String fileName;

    /**
     * 构造
     * 
     * @param fileName
     *            文件全名
     * @param backgroundName
     *            背景图名称
     */
    CaptureThread(VideoCapture capture, String backgroundName, String fileName) {
        this.capture = capture;
        this.backgroundName = backgroundName;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        FFmpegFrameGrabber localFFmpegFrameGrabber = null;
        FFmpegFrameRecorder localFFmpegFrameRecorder = null;
        // A non-null name selects video composition; startToImage passes null, which selects
        // frame-to-image export.
        if (backgroundName != null) {
            try {
                capture.toast.setText("\u5408\u6210\u8fdb\u884c\u4e2d...");
                // Rows are indexed by image frame. If the video has more image frames than rows,
                // get throws and the catch below ends the job.
                List<CsvModel> dataList = capture.fileUtils.getCsvModels(fileName);
                int total = dataList.size();
                int position = 0;
                // The flags are reset here so that a capture left stopped by an earlier job runs
                // again, because the loop only continues while started is true.
                capture.started = true;
                capture.paused = false;
                capture.completed = false;
                localFFmpegFrameGrabber = new FFmpegFrameGrabber(capture.fileUtils.getVideoFile(fileName));
                localFFmpegFrameGrabber.start();
                // The output file is kept on the capture so that getSaveFile can return it
                // afterwards.
                capture.saveFile = capture.fileUtils.getFile(capture.fileUtils.getFullFileName(fileName, "mp4"), "jumpD");
                // The recorder copies the source's frame size, channels, format, frame rate and
                // sample settings, so the recorded audio and video match what the grabber yields.
                localFFmpegFrameRecorder = new FFmpegFrameRecorder(capture.saveFile, localFFmpegFrameGrabber.getImageWidth(), localFFmpegFrameGrabber.getImageHeight(),
                        localFFmpegFrameGrabber.getAudioChannels());
                localFFmpegFrameRecorder.setVideoCodec(13);
                localFFmpegFrameRecorder.setFormat(localFFmpegFrameGrabber.getFormat());
                localFFmpegFrameRecorder.setFrameRate(localFFmpegFrameGrabber.getFrameRate());
                localFFmpegFrameRecorder.setAudioCodec(86018);
                localFFmpegFrameRecorder.setSampleFormat(localFFmpegFrameGrabber.getSampleFormat());
                localFFmpegFrameRecorder.setSampleRate(localFFmpegFrameGrabber.getSampleRate());
                localFFmpegFrameRecorder.setAudioChannels(localFFmpegFrameGrabber.getAudioChannels());
                localFFmpegFrameRecorder.start();
                Bitmap mergeBitmap = capture.fileUtils.getBitmap(backgroundName, "jumpD");
                while (capture.started) {
                    Frame localFrame = localFFmpegFrameGrabber.grabFrame();
                    if (localFrame == null) break;
                    // arg1 carries the row count and arg2 the current row, which ProgressHandler
                    // turns into a percentage.
                    Message msg = capture.handler.obtainMessage();
                    msg.arg1 = total;
                    msg.arg2 = position;
                    capture.handler.sendMessage(msg);
                    opencv_core.IplImage localIplImage = localFrame.image;
                    if (localIplImage != null) {
                        // position advances only for frames with an image, so audio frames use no
                        // row and are recorded unchanged.
                        localFrame.image = ImageMerge.merge(mergeBitmap, localIplImage, dataList.get(position));
                        position++;
                    }
                    localFFmpegFrameRecorder.record(localFrame);
                }
                localFFmpegFrameGrabber.stop();
                localFFmpegFrameRecorder.stop();
                // completion runs only when end of stream ended the loop. After a stop, started is
                // already false and the listener is not told.
                if (capture.started) capture.completion();
            } catch (Exception localException) {
                DebugUtil.error("cvToVideo", localException.getMessage());
                // stop sets completed, so isCompleted also reads true after a failure.
                capture.stop();
                // Grabber and recorder are stopped too, which closes the output.
                try {
                    if (localFFmpegFrameGrabber != null) localFFmpegFrameGrabber.stop();
                    if (localFFmpegFrameRecorder != null) localFFmpegFrameRecorder.stop();
                } catch (Exception e) {
                }
                throw new RuntimeException(localException);
            }
        } else {
            try {
                capture.started = true;
                capture.paused = false;
                capture.completed = false;
                String outputDir = capture.fileUtils.getFilePath(fileName, capture.cachePath);
                localFFmpegFrameGrabber = new FFmpegFrameGrabber(outputDir);
                localFFmpegFrameGrabber.start();
                int i = 1;
                opencv_core.IplImage localIplImage = null;
                while (capture.started) {
                    // While paused, the loop spins without grabbing until restart clears paused or
                    // stop clears started.
                    if (capture.paused)
                        continue;
                    localIplImage = localFFmpegFrameGrabber.grab();
                    if (localIplImage == null) break;
                    capture.fileUtils.saveIplImage(localIplImage, Integer.toString(i), capture.cachePath);
                    i++;
                }
                // The loop breaks on a null image, so a non-null image here means stop ended the
                // loop, and only that last image is released.
                if (localIplImage != null && !localIplImage.isNull()) {
                    opencv_core.cvReleaseImage(localIplImage);
                }
                localFFmpegFrameGrabber.stop();
            } catch (Exception localException) {
                DebugUtil.error("cvToImage", localException.getMessage());
                try {
                    if (localFFmpegFrameGrabber != null) localFFmpegFrameGrabber.stop();
                } catch (Exception e) {
                }
                throw new RuntimeException(localException);
            } finally {
                // Runs on success and on failure, stopping the capture and notifying the listener
                // either way.
                capture.completion();
            }
        }
    }
}
