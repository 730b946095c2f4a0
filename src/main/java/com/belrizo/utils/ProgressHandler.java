/*
 * Turns each progress message into a percentage toast on the capture.
 */
package com.belrizo.utils;

import android.os.Handler;
import android.os.Message;

/**
 * 进度条handler
 */
final class ProgressHandler extends Handler {

    private VideoCapture capture;

    ProgressHandler(VideoCapture capture) {
        this.capture = capture;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // For example, arg2 50 of arg1 200 rounds to "25%".
        msg.obj = Long.toString(Math.round(((double) msg.arg2 / msg.arg1) * 100)) + "%";
        this.capture.toast.setText(msg.obj.toString());
        this.capture.toast.show();
    }
}
