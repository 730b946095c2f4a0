package com.belrizo.jumpd.model;

/**
 * The server's answer: on success result is the link, otherwise the reason.
 */
public class ResponseResult {

	private boolean success;

	private String result;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

}
