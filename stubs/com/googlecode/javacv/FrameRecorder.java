/*
 * Stand-in for the old JavaCV API (com.googlecode.javacv), which no registry serves. The work is
 * handed on to org.bytedeco.javacv over the served FFmpeg.
 */
package com.googlecode.javacv;

public abstract class FrameRecorder {

	public static class Exception extends java.lang.Exception {
		public Exception(String message, Throwable cause) {
			super(message, cause);
		}
	}

}
