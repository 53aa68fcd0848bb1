/*
 * Base for network interface classes. Subclasses call doGet or doPostFile, and each request runs
 * on its own thread. A ResultHandler bound to the main looper turns the outcome into one listener
 * callback. onStart runs at once on the calling thread. The reply is read as text and decrypted
 * with AES_KEY, and a decryption failure is reported apart from a failed request.
 */
package com.syvovio.smartalbum.tools;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.URLData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 电商、用户、客服接口的基类。请求在后台线程执行，结果在UI线程回调给NetListener:
 * 1500(HTTP_SUCCESS) -> onMsgReceive，1501(HTTP_EXCEPTION) -> onNetError，
 * 1502(SIGN_EXCEPTION) -> onSignError。
 */
public class NetInterface {

	/**
	 * In milliseconds, and used for both the connect and read timeouts of uploads.
	 */
	private static final int TIME_OUT = 5000;
	/** 应答的解密密钥，与HttpGetThread相同 */
	private static final String AES_KEY = "YOUR_AES_KEY_16B";

	/**
	 * 网络请求监听器，所有方法都在UI线程调用
	 */
	public interface NetListener {
		public void onStart();

		public void onMsgReceive(String msg);

		public void onNetError();

		public void onSignError();
	}

	/**
	 * GET请求
	 * 
	 * @param subPath
	 *            如"/mobile/index.php?act=A&op=O"
	 * @param json
	 *            请求参数，加密后作为json参数；为空时不带参数
	 */
	protected void doGet(String subPath, String json, NetListener listener) {
		if (listener != null)
			listener.onStart();
		// The ResultHandler is created on the calling thread but posts to the main looper, so the
		// callback lands on the UI thread whichever thread called doGet.
		new HttpGetThread(subPath, json, new ResultHandler(listener)).start();
	}

	/**
	 * 以multipart/form-data上传文件(表单字段"file")
	 * 
	 * @param url
	 *            电商地址下的路径，如"/mobile/index.php?act=A&op=O&json=..."
	 */
	protected void doPostFile(final String url, final File file, NetListener listener) {
		if (listener != null)
			listener.onStart();
		final Handler handler = new ResultHandler(listener);
		new Thread() {
			@Override
			public void run() {
				String result = null;
				HttpURLConnection conn = null;
				try {
					// The boundary is the current time in milliseconds after four dashes. Each
					// part starts with two more dashes, and the body ends with the boundary
					// followed by two dashes.
					String boundary = "----" + System.currentTimeMillis();
					conn = (HttpURLConnection) new URL(URLData.ECOMMERCE_URL + url).openConnection();
					conn.setConnectTimeout(TIME_OUT);
					conn.setReadTimeout(TIME_OUT);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					DataOutputStream out = new DataOutputStream(conn.getOutputStream());
					out.writeBytes("--" + boundary + "\r\n");
					out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
							+ file.getName() + "\"\r\n");
					out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
					InputStream in = new FileInputStream(file);
					byte[] buf = new byte[8192];
					int len;
					// The file is copied in 8 KB chunks, so its size does not bound memory use.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.writeBytes("\r\n--" + boundary + "--\r\n");
					out.flush();
					out.close();
					// Only an HTTP 200 reply is read. Any other status leaves result null, and it
					// is reported as a network error below.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						while ((len = is.read(buf)) > 0) {
							bos.write(buf, 0, len);
						}
						is.close();
						result = bos.toString("UTF-8");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null)
						conn.disconnect();
				}
				// An exception, a non-200 status and an empty body all end here as HTTP_EXCEPTION.
				if (TextUtils.isEmpty(result)) {
					// 远程服务器异常
					handler.sendEmptyMessage(ConstData.HTTP_EXCEPTION);
					return;
				}
				String jsonDeCode = AESUtils.decrypt(result, AES_KEY);
				if (jsonDeCode == null) {
					// 应答解密失败
					handler.sendEmptyMessage(ConstData.SIGN_EXCEPTION);
				} else {
					// The decrypted text travels in msg.obj to onMsgReceive.
					handler.sendMessage(handler.obtainMessage(ConstData.HTTP_SUCCESS, jsonDeCode));
				}
			}
		}.start();
	}

	/**
	 * 在UI线程把请求结果分发给监听器
	 */
	private static class ResultHandler extends Handler {
		private NetListener listener;

		ResultHandler(NetListener listener) {
			super(Looper.getMainLooper());
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			// With no listener, every result is dropped.
			if (listener == null)
				return;
			switch (msg.what) {
			case ConstData.HTTP_SUCCESS:
				listener.onMsgReceive((String) msg.obj);
				break;
			case ConstData.HTTP_EXCEPTION:
				listener.onNetError();
				break;
			case ConstData.SIGN_EXCEPTION:
				listener.onSignError();
				break;
			}
		}
	}
}
