/*
 * Stand-in for the social-share SDK, which cannot be had here.
 */
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
