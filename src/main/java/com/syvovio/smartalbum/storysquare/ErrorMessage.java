/*
 * Wraps one message string, set once in the constructor and read only through getMsg.
 */
package com.syvovio.smartalbum.storysquare;

/**
 * The message 404.html shows; MyWebView passes it to the page's showMsg as JSON ({"msg":...}).
 */
public class ErrorMessage {

	private String msg;

	public ErrorMessage(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
