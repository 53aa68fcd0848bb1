/*
 * doInBackground runs on a worker thread and returns the body or null; onPostExecute turns that
 * into one callback on the UI thread. Null is the only failure signal, so a 200 reply with an
 * empty body still counts as success.
 */
package com.syvovio.pay.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the pay host, run off the UI thread. The reply body of a 200 answer goes to
 * onSuccess, anything else (no connection, another status) to onFail, both on the UI thread.
 * The pay-mode request, its only use, is a GET: the data argument sends nothing.
 */
public class PayHttpNetTask extends AsyncTask<Void, Void, String> {
	private static final String LOG_TAG = "payNet";
	/**
	 * Both connect and read give up after 10 seconds, which ends in onFail.
	 */
	private static final int TIME_OUT = 10000;
	private String method;
	private String url;
	private HttpOnStatus onStatus;

	public interface HttpOnStatus {
		void onFail();

		void onSuccess(String result);
	}

	public PayHttpNetTask(String method, String url, String data, HttpOnStatus onStatus) {
		this.method = method;
		this.url = url;
		this.onStatus = onStatus;
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			conn.setRequestMethod(method);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Any other status returns null before the body is read.
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns at least one byte until the stream ends, so a result of 0 or -1 only
			// appears at the end.
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e(LOG_TAG, "pay request failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				// The connection is released on success, failure and exception alike.
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			onStatus.onFail();
		} else {
			onStatus.onSuccess(result);
		}
	}
}
