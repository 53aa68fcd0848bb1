/*
 * Runs one HTTP GET off the calling thread against a fixed service base plus subPath, then
 * decrypts the reply. An optional JSON payload is AES-encrypted with AESUtils and URL-encoded into
 * a json query parameter. Every outcome goes to the Handler passed in: 1500 with the decrypted
 * string in obj on success. It sends 1501 when the reply is missing or non-200, or an exception
 * occurs, and 1502 when encrypting the request or decrypting the reply returns null. Each run
 * builds and shuts down its own client.
 */
package com.syvovio.smartalbum.tools;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.syvovio.smartalbum.data.URLData;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpGetThread extends Thread {

	public final String TAG = getClass().getSimpleName();
	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private final int TIME_OUT = 5000;
	private String subPath;
	private String jsonStr;
	private Handler mHandler;

	/**
	 * The handler receives one result message per run, delivered on its own looper's thread.
	 */
	public HttpGetThread(String subPath, String jsonStr, Handler handler) {
		this.subPath = subPath;
		this.jsonStr = jsonStr;
		this.mHandler = handler;
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		super.run();
		String result = null;
		StringBuffer uriBuffer = new StringBuffer();
		uriBuffer.append("http://www.album-service.example");
		uriBuffer.append(subPath);
		if (!TextUtils.isEmpty(jsonStr)) {
			// Appended right after subPath with an ampersand, so subPath must supply any opening
			// of the query string.
			uriBuffer.append("&json=");
			if(URLData.getTestFlag()){
				Log.d(TAG, "httpget request====>"+ uriBuffer.toString() +jsonStr);
			}
			String jsonEncode = AESUtils.encrypt(jsonStr, "YOUR_AES_KEY_16B");
			// When encryption returns null, 1502 is sent and no request is made.
			if(jsonEncode == null){ 
				// 传输的json字符串加密为空,请求参数错误
				mHandler.sendEmptyMessage(1502);
				return;
			}
			try {
				uriBuffer.append(URLEncoder.encode(jsonEncode, "UTF-8"));
			} catch (UnsupportedEncodingException e1){
				e1.printStackTrace();
			}
		}else{
			if(URLData.getTestFlag()){
				Log.d(TAG, "httpget request====>"+ uriBuffer.toString());
			}
		}
		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			
			// 设置连接超时和 Socket 超时
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIME_OUT);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIME_OUT);
			
			HttpGet request = new HttpGet();
			request.setURI(new URI(uriBuffer.toString()));
			HttpResponse response = client.execute(request);
			// A non-200 status leaves result null, which is reported as 1501 below.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());
			}
			if(TextUtils.isEmpty(result)){
				// 远程服务器异常
				mHandler.sendEmptyMessage(1501);
			}else{
				// The response body is decrypted with the same key used to encrypt the request.
				String jsonDeCode = AESUtils.decrypt(result, "YOUR_AES_KEY_16B");
				if(URLData.getTestFlag()){
					Log.d(TAG, "httpget response====>"+ jsonDeCode);
				}
				if(jsonDeCode == null){ 
					// json解密为空, 返回请求参数错误
					mHandler.sendEmptyMessage(1502);
				}else{
					result = jsonDeCode;
					// 请求成功
					Message msg = mHandler.obtainMessage(1500);
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		    // 连接超时等异常返回远程服务器异常
			mHandler.sendEmptyMessage(1501);
		} finally{
			if(null != client){
				// Shutting down the connection manager releases this run's connections, since the
				// client is never reused.
				client.getConnectionManager().shutdown();
			}
		}
	}
}
