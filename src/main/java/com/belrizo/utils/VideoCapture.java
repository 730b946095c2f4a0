/*
 * Holds the state shared with CaptureThread and launches conversions: start, startToImage and
 * startToVideo each begin a new CaptureThread. That thread reads this object's flags, file helper,
 * cache path, handler and toast. The thread sets the flags at launch, and stop, pause and restart
 * change them from other threads. completion stops the job and calls the optional listener.
 * getSaveFile returns the output file once a video job has set it.
 */
package com.belrizo.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.belrizo.utils.listener.OnCompletionListener;

import java.io.File;

/**
 * 视频操作工具类
 */
public class VideoCapture {

    /**
     * These are volatile so that stop or pause from another thread reaches the running loop;
     * completed is not volatile.
     */
    volatile boolean started = true, paused = false;

    String cachePath;
    boolean completed = false;
    FileUtils fileUtils = new FileUtils();
    private OnCompletionListener completionListener;
    Handler handler;// 音频->视频(进度条)
    Toast toast;
    File saveFile;

    public VideoCapture(Context context) {
        this.init(context);
        // The default handler shows progress as toasts; the second constructor lets the caller
        // receive the messages instead.
        this.handler = new ProgressHandler(this);
    }

    public VideoCapture(Context context, Handler handler) {
        this.init(context);
        this.handler = handler;
    }

    private void init(Context context) {
        // Frames exported by startToImage are written here.
        this.cachePath =fileUtils.getAbsolutePath("jumpD" + File.separator + "cache");
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    public void completion() {
        stop();
        if (completionListener != null) {
            // When CaptureThread calls completion, the listener runs on that worker thread.
            completionListener.onCompletion(this);
        }
    }

    public double getFrameRate(String fileName) {
        try {
            // Opens the video only to read its frame rate, and turns failures into unchecked
            // exceptions.
            FFmpegFrameGrabber localFFmpegFrameGrabber = new FFmpegFrameGrabber(fileUtils.getVideoFile(fileName));
            localFFmpegFrameGrabber.start();
            double frameRate = localFFmpegFrameGrabber.getFrameRate();
            localFFmpegFrameGrabber.stop();
            return frameRate;
        } catch (Exception localException) {
            DebugUtil.error("getFrameRate", localException.getMessage());
            throw new RuntimeException(localException);
        }
    }

    /**
     * 返回保存文件
     * 
     * @return
     */
    public File getSaveFile() {
        return this.saveFile;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean isStarted() {
        return this.started;
    }

    public void pause() {
        // pause and restart do nothing unless started is true.
        if (started == true) paused = true;
    }

    public void restart() {
        if (started == true) paused = false;
    }

    public void setOnCompletion(OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * 转换实现
     * 
     * @param src
     * @param bgName
     */
    public void start(String src, String bgName) {
        // All threads started here share this object's flags, so a single stop ends every running
        // job.
        new CaptureThread(this, bgName,src).start();
    }

    /**
     * 音频转图片
     * 
     * @param fileName
     *            音频文件名
     */
    public void startToImage(String fileName) {
        start(fileName, null);
    }

    /**
     * 音频转视频
     * 
     * @param fileName
     *            文件名
     * @param bgName
     *            背景图
     */
    public void startToVideo(String fileName, String bgName) {
        start(fileName, bgName);
    }

    public void stop() {
        this.started = false;
        this.paused = false;
        // Because stop sets this, isCompleted is true after a user stop as well as after a
        // finished job.
        this.completed = true;
    }
}
