/*
 * Forwards link clicks, page start and finish, and load errors to the protected hooks of MyWebView
 * when the view is one, and falls back to the default behaviour otherwise. It also intercepts
 * image requests to one fixed image host. Those are answered from a disk cache named by the MD5 of
 * the URL, and the image is downloaded on a miss.
 */
package com.syvovio.smartalbum.storysquare;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.tools.FileUtils;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.http.Header;

public class MyWebViewClient extends WebViewClient {

	/**
	 * Compared with the lowercased text after the last dot of the URL.
	 */
	private String[] IMAGE_TYPES = { "jpg", "png", "gif", "jpeg" };

	/**
	 * The download handler accepts only responses with one of these content types; others go to
	 * onFailure.
	 */
	String[] allowedContentTypes = { "image/png", "image/jpeg",
			"image/jpeg;charset=UTF-8", "image/png;charset=UTF-8" };

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result;
		if (view instanceof MyWebView) {
			result = ((MyWebView) view).shouldOverrideUrlLoading(view, url);
		} else {
			view.loadUrl(url);
			result = true;
		}
		return result;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (view instanceof MyWebView) {
			((MyWebView) view).onPageStarted(view, url, favicon);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (view instanceof MyWebView) {
			((MyWebView) view).onPageFinished(view, url);
		} else {
			super.onPageFinished(view, url);
		}
	}

	/**
	 * Holds the extension of the latest intercepted URL and supplies the MIME type of the cached
	 * response.
	 */
	private String fileExtName;

	/**
	 * For an URL ending in photo.PNG the extension is png, so a cached file yields an image/png
	 * response. A query string after the extension, as in photo.jpg?w=1, fails the type check, and
	 * the request goes through untouched.
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if (url.startsWith("http://")
				&& url.contains("http://images.example")) {
			int p = url.lastIndexOf(".");
			int q = url.lastIndexOf("?");
			if (q <= 0) {
				q = url.length() - 1;
			}
			if (p > 0) {
				fileExtName = url.substring(p + 1).toLowerCase(Locale.ENGLISH);
				boolean rs = false;
				for (String s : IMAGE_TYPES) {
					if (s.equals(fileExtName)) {
						rs = true;
						break;
					}
				}
				if (rs) {
					String cacheId = FileUtils.getMd5ByString(url);
					File cacheFile = new File(ConstData.CACHE_DIR, cacheId);
					if (cacheFile.exists()) {
						try {
							FileInputStream localCopy = new FileInputStream(cacheFile);
							return new WebResourceResponse("image/" + fileExtName, "UTF-8", localCopy);
						} catch (FileNotFoundException e) {
							// Covers the file disappearing between the exists check and the open.
							return super.shouldInterceptRequest(view, url);
						}
					} else {
						// The download blocks this call, after which the WebView still loads this
						// request itself; later requests for the same URL are served from the
						// file.
						cacheImage(url, cacheFile);
					}
				}
			}
		}
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {

		if (view instanceof MyWebView) {
			((MyWebView) view).onReceivedError(view, view, errorCode,
					description, failingUrl);
		} else {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * SyncHttpClient runs the request on the calling thread; success writes the bytes to
	 * cacheFile, and failure only logs.
	 */
	private void cacheImage(final String url, final File cacheFile) {
		SyncHttpClient client = new SyncHttpClient();
		client.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] binaryData) {
				// 创建文件
				BufferedOutputStream bos = null;
				try {
					FileOutputStream fos = new FileOutputStream(
							cacheFile);
					bos = new BufferedOutputStream(fos);
					bos.write(binaryData);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				System.out.println("cache image " + url + " fail!");
			}
		});
	}
}
