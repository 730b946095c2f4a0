/*
 * Server version of video composition: cvToVideo_server loads per-frame CSV rows under rootDir,
 * opens the matching mp4 under rootDir's video folder and pastes the head file onto each frame
 * with ImageMerge.merge_server. It records the result to rootDir's temp folder and runs on the
 * caller's thread, with no progress reports or cancel. It returns the timestamp used as the output
 * name, and getSaveFile returns the file itself.
 */
package com.belrizo.utils;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.Frame;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

public class VideoCaptureServer {

    private File saveFile;

    /**
     * 音频添加头像==服务器版本
     * 
     * @param filePath
     *            原始音频
     * @param head
     *            头像文件
     * @param rootDir
     *            根目录绝对路径
     * @return
     */
    public String cvToVideo_server(String filePath, File head, String rootDir) throws FrameGrabber.Exception, FrameRecorder.Exception, IOException {
        FileUtils fileUtils = new FileUtils();
        List<CsvModel> dataList = fileUtils.getCsvModels_server(rootDir, filePath);
        FFmpegFrameGrabber localFFmpegFrameGrabber = new FFmpegFrameGrabber(rootDir + "video/" + fileUtils.getFullFileName(filePath, "mp4"));
        localFFmpegFrameGrabber.start();
        // The millisecond timestamp names the output and is returned, so the caller finds the
        // result as temp/ plus that name.
        String time = String.valueOf(System.currentTimeMillis());
        this.saveFile = new File(rootDir + "temp/" + fileUtils.getFullFileName(time, "mp4"));
        FFmpegFrameRecorder localFFmpegFrameRecorder = new FFmpegFrameRecorder(this.saveFile, localFFmpegFrameGrabber.getImageWidth(), localFFmpegFrameGrabber.getImageHeight(),
                localFFmpegFrameGrabber.getAudioChannels());
        localFFmpegFrameRecorder.setVideoCodec(13);
        localFFmpegFrameRecorder.setFormat(localFFmpegFrameGrabber.getFormat());
        localFFmpegFrameRecorder.setFrameRate(localFFmpegFrameGrabber.getFrameRate());
        // Unlike the Android path, bitrate and sample format are fixed here rather than copied
        // from the source.
        localFFmpegFrameRecorder.setVideoBitrate(500000);
        localFFmpegFrameRecorder.setAudioCodec(86018);
        localFFmpegFrameRecorder.setSampleFormat(1);
        localFFmpegFrameRecorder.setSampleRate(localFFmpegFrameGrabber.getSampleRate());
        localFFmpegFrameRecorder.setAudioChannels(localFFmpegFrameGrabber.getAudioChannels());
        localFFmpegFrameRecorder.start();
        // The head is read once and reused for every frame.
        BufferedImage head0 = ImageIO.read(head);
        int position = 0;
        try {
            while (true) {
                Frame localFrame = localFFmpegFrameGrabber.grabFrame();
                // End of stream is the only normal exit.
                if (localFrame == null) {
                    return time;
                }
                opencv_core.IplImage localIplImage = localFrame.image;

                // Only image frames take a CSV row. If there are more image frames than rows, get
                // throws, and the finally block still stops both streams.
                if (localIplImage != null) {
                    localFrame.image = ImageMerge.merge_server(head0, localIplImage, dataList.get(position));
                    position++;
                }
                localFFmpegFrameRecorder.record(localFrame);
            }
        } finally {
            // Grabber and recorder are stopped on every exit, a failed frame too, which closes the output.
            localFFmpegFrameGrabber.stop();
            localFFmpegFrameRecorder.stop();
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

}
