/*
 * Stand-in for the social-share SDK, which cannot be had here.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QZONE, SINA, SMS
}
