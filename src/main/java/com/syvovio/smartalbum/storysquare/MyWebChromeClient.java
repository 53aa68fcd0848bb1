/*
 * Chrome client that hands JavaScript alert and confirm dialogs to MyWebView when the page runs in
 * one, and prints console messages to standard output.
 */
package com.syvovio.smartalbum.storysquare;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MyWebChromeClient extends WebChromeClient {

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		boolean res;
		// Returning true means the WebView shows no dialog of its own, so the JsResult has to be
		// completed by MyWebView; other views get the default handling.
		if (view instanceof MyWebView) {
			((MyWebView) view).onJsAlert(view, url, message, result);
			res =  true;
		} else {
			res = super.onJsAlert(view, url, message, result);
		}
		return res;
	}
	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		boolean res;
		if (view instanceof MyWebView) {
			((MyWebView) view).onJsConfirm(view, url, message, result);
			res =  true;
		} else {
			res = super.onJsConfirm(view, url, message, result);
		}
		return res;
	}
	
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		System.out.println(consoleMessage.message());
		return super.onConsoleMessage(consoleMessage);
	}
}
