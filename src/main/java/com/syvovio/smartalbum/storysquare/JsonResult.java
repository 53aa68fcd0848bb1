/*
 * Holds a reply as a status code plus a payload still in JSON text. The payload can be parsed into
 * its own type in a second step, once the code is known.
 */
package com.syvovio.smartalbum.storysquare;

import java.io.Serializable;

/**
 * The story platform's reply: {"code":1000,"data":...}. 1000 is success, 3001 a story that is
 * deleted or not approved. fastjson keeps an object or array under "data" as its JSON text.
 */
public class JsonResult implements Serializable {

	private static final long serialVersionUID = 2950134957470358123L;

	private int code;
	private String data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
