/*
 * Stand-in for the social-share SDK, which cannot be had here: an image to post, from a file.
 */
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage {

	private final File file;

	public UMImage(Context context, File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

}
