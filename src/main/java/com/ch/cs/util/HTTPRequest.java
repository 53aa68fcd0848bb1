/*
 * Sends one GET with a fresh client on each call and returns the UTF-8 body of a 200 reply. The
 * client is shut down on every path, so nothing carries over from one call to the next.
 */
package com.ch.cs.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * HTTP GET 请求
 */
public class HTTPRequest {

	/**
	 * Sends GET baseUrl + param (param already URL-encoded) and returns the body of a 200 reply,
	 * or null for any other status. A refused connection is thrown as HttpHostConnectException.
	 */
	public String doGet(String baseUrl, String param) throws ClientProtocolException, IOException {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(baseUrl + param));
			if (response.getStatusLine().getStatusCode() == 200) {
				// The body is read here, before the finally block shuts the connection manager
				// down.
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
