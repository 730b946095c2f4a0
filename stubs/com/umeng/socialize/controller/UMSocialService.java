/*
 * Stand-in for the social-share SDK, which cannot be had here. A post is not sent anywhere: its
 * platform, text and image are recorded in the log.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {

	private final String descriptor;

	private final SocializeConfig config = new SocializeConfig();

	private String shareContent;

	private UMImage shareMedia;

	UMSocialService(String descriptor) {
		this.descriptor = descriptor;
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setShareMedia(UMImage shareMedia) {
		this.shareMedia = shareMedia;
	}

	public void postShare(Context context, SHARE_MEDIA platform) {
		Log.i(descriptor, "share to " + platform + ": " + shareContent + " with "
				+ (shareMedia == null ? null : shareMedia.getFile()));
	}

}
