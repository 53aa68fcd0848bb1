/*
 * HTTP text handler bound to a MyWebView: it parses the body into JsonResult and routes it to
 * onDataRecieve, onDataNull or onFailure, each path ending in onDone for subclasses to override.
 */
package com.syvovio.smartalbum.storysquare;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class MyTextHttpResponseHandler extends TextHttpResponseHandler {

	private MyWebView web;

	public MyTextHttpResponseHandler(MyWebView web) {
		this.web = web;
	}
	protected void onDone(MyWebView web) {
	}
	@Override
	public void onFailure(int statusCode, Header[] header, String result,
			Throwable throwable) {
		if (web!=null) {
			web.showConnectionError();
		}
		onDone(web);
	}
	protected void onDataRecieve(MyWebView web,JsonResult jsonResult) {
	}
	protected void onDataNull(MyWebView web, JsonResult jsonResult) {
		if (web!=null) {
			web.showDataError();
		}
	}
	@Override
	public void onSuccess(int statusCode, Header[] header, String result) {
		// With no view, a successful response is dropped entirely, onDone included.
		if (web!=null) {
			JsonResult jsonResult;
			try {
				jsonResult = JSONObject.parseObject(result, JsonResult.class);
			} catch (Exception e) {
				// A parse error is reported as a failure, which shows the connection error and
				// runs onDone once; the return avoids a second onDone.
				onFailure(statusCode, header, result, e);
				return;
			}
			if (jsonResult == null) {
				onFailure(statusCode, header, result, new Exception("Empty response body"));
				return;
			}
			// Data that is empty or exactly the string [] counts as none, e.g. data [] goes to
			// onDataNull, which by default shows the data error.
			if (TextUtils.isEmpty(jsonResult.getData())||TextUtils.equals(jsonResult.getData(), "[]")) {
				onDataNull(web, jsonResult);
			} else {
				onDataRecieve(web, jsonResult);
			}
			onDone(web);
		}
	}

}
