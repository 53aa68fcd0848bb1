/*
 * Instrumentation tests that drive FileUploader.upload with good, bad, null and empty inputs and
 * log what the uploader reports back. Tests that need a real token call getToken, which sends an
 * HTTP GET to a token service with the access key, a url-safe encoded scope and an expiry, and
 * uses the response body as the token. Each test then hands the token and a file list to template.
 * template starts the upload on the main thread and blocks the test thread on a latch. The latch
 * is released by the multi-file onFinished callback or by a 30 second timeout.
 */
package test.com.chinanetcenter.wcs.android.api;

import android.util.Log;

import com.chinanetcenter.wcs.android.api.FileUploader;
import com.chinanetcenter.wcs.android.entity.MultiOperationMessage;
import com.chinanetcenter.wcs.android.listener.MultiUploadListener;
import com.chinanetcenter.wcs.android.utils.EncodeUtils;
import com.chinanetcenter.wcs.android.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MultipleUploadTest extends BaseApiTest {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * 一般功能性测试，上传三个文件，token不带有key值
	 * @throws InterruptedException
	 */
	public void testNormalNoKey() throws InterruptedException {
		Log.i("CNCLog", "testNormalNoKey");
		// The scope holds only a bucket name, so the token is not tied to particular file keys.
		String scopeNoFileKey = EncodeUtils.urlsafeEncode("[\"sdktestbucket\"]");
		String token = getToken("YOUR_ACCESS_KEY", scopeNoFileKey, TEST_EXPIRED);
		ArrayList<File> fileList = getFileList();
		
		template(token, fileList);
	}

	/**
	 * 一般功能性测试，上传三个文件，token带有key值
	 * @throws InterruptedException
	 */
	public void testNormalHaveKey() throws InterruptedException {
		Log.i("CNCLog", "testNormalHaveKey");
		JSONArray scopeArray = new JSONArray();
		// Each scope entry joins the bucket and further parts with colons; the last part matches a
		// file name returned by getFileList.
		scopeArray.put("sdktestbucket:HTMLViewer:HTMLViewer.apk");
		scopeArray.put("sdktestbucket:KeyChain:KeyChain.apk");
		scopeArray.put("sdktestbucket:LiveWallpapersPicker:LiveWallpapersPicker.apk");
		String scopeHaveKey = EncodeUtils.urlsafeEncode(scopeArray.toString());
		String token = getToken("YOUR_ACCESS_KEY", scopeHaveKey, TEST_EXPIRED);
		ArrayList<File> fileList = getFileList();
		
		template(token, fileList);
	}
	
	/**
	 * 传入非法的token，无法正常进行上传操作
	 * @throws InterruptedException
	 */
	public void testInvalidateToken() throws InterruptedException {
		Log.i("CNCLog", "testInvalidateToken");
		ArrayList<File> fileList = getFileList();
		
		// An arbitrary literal is passed as the token instead of asking the token service for one.
		template("fdjsalfjdkl", fileList);
	}
	
	/**
	 * 上传token和文件列表均为空
	 * @throws InterruptedException
	 */
	public void testNullParams() throws InterruptedException {
		Log.i("CNCLog", "testNullParams");
		// No token is requested here; both nulls go straight to FileUploader.upload.
		template(null, null);
	}

	/**
	 * 上传文件列表为一个空的ArrayList
	 * @throws InterruptedException
	 */
	public void testEmptyArrayList() throws InterruptedException {
		Log.i("CNCLog", "testEmptyArrayList");
		JSONArray scopeArray = new JSONArray();
		scopeArray.put("sdktestbucket:HTMLViewer:HTMLViewer.apk");
		scopeArray.put("sdktestbucket:KeyChain:KeyChain.apk");
		scopeArray.put("sdktestbucket:LiveWallpapersPicker:LiveWallpapersPicker.apk");
		String scopeHaveKey = EncodeUtils.urlsafeEncode(scopeArray.toString());
		String token = getToken("YOUR_ACCESS_KEY", scopeHaveKey, TEST_EXPIRED);
		
		// A valid token is paired with a list of size zero.
		template(token, new ArrayList<File>());
	}

	/**
	 * 上传ArrayList中包含空的文件
	 * @throws InterruptedException
	 */
	public void testNullFiles() throws InterruptedException {
		Log.i("CNCLog", "testNullFiles");
		File file1 = null;
		File file2 = null;
		File file3 = null;
		ArrayList<File> files = new ArrayList<File>();
		// The list has three elements, and every one of them is null.
		files.add(file1);
		files.add(file2);
		files.add(file3);
		
		JSONArray scopeArray = new JSONArray();
		scopeArray.put("sdktestbucket:HTMLViewer:HTMLViewer.apk");
		scopeArray.put("sdktestbucket:KeyChain:KeyChain.apk");
		scopeArray.put("sdktestbucket:LiveWallpapersPicker:LiveWallpapersPicker.apk");
		String scopeHaveKey = EncodeUtils.urlsafeEncode(scopeArray.toString());
		String token = getToken("YOUR_ACCESS_KEY", scopeHaveKey, TEST_EXPIRED);
		
		template(token, files);
	}
	
	/**
	 * 获取待上传的文件列表
	 */
	private ArrayList<File> getFileList() {
		// These paths point to the device's system partition and are not checked for existence
		// here.
		File file1 = new File("/system/app/HTMLViewer/HTMLViewer.apk");
		File file2 = new File("/system/app/KeyChain/KeyChain.apk");
		File file3 = new File("/system/app/LiveWallpapersPicker/LiveWallpapersPicker.apk");
		ArrayList<File> fileList = new ArrayList<File>();
		fileList.add(file1);
		fileList.add(file2);
		fileList.add(file3);
		
		return fileList;
	}
	
	private void template(final String token, final ArrayList<File> fileList) throws InterruptedException {
		//用于监听是否应该结束测试
		final CountDownLatch signal = new CountDownLatch(1);
		
		//使用runOnMainSync使得后面的FileUploader.upload运行在主线程
		getInstrumentation().runOnMainSync(new Runnable() {
			
			@Override
			public void run() {
				// The upload call is made inside runOnMainSync, so it runs on the main thread
				// while the test thread waits on the latch.
				FileUploader.upload(token, fileList, new MultiUploadListener() {

					@Override
					public void onProgress(int bytesWritten, int totalSize) {}

					@Override
					public void onFinished(int statusCode, int successNum, int failNum,
							ArrayList<MultiOperationMessage> operationMessages) {
						Log.d("CNCLog", String.format("statusCode : %s, success number : %s, fail number : %s", statusCode, successNum, failNum));
						
						for (MultiOperationMessage msg : operationMessages) {
							Log.d("CNCLog", "operation message : " + msg);
						}
						
						// countDown comes after the logging, so every message is written before
						// the test thread resumes.
						signal.countDown();
					}

					@Override
					public void onFinished(int statusCode, JSONObject jsonObject) {}
				});
			}
		});
		
		// await returns when the latch reaches zero or after 30 seconds, whichever is first, and
		// the test goes on in either case.
		signal.await(30, TimeUnit.SECONDS);	//单位是秒
	}
	
	//用于获取token的函数
	private String getToken(String ak, String scope, long expired) {
		HttpClient httpClient = new DefaultHttpClient();
		
		// The query values are appended as they are; the scope arrives already url-safe encoded
		// from the caller.
		StringBuffer sb = new StringBuffer("http://172.16.0.239:81/getScopeToken");
		sb.append("?ak=");
		sb.append(ak);
		sb.append("&scope=");
		sb.append(scope);
		sb.append("&expire=");
		sb.append(expired);
		Log.d("CNCLog", "get string : " + sb.toString());
		HttpGet httpGet = new HttpGet(sb.toString());
		
		try {
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			byte[] responseData = getResponseData(response.getEntity());
			// The whole response body, converted to a string, is taken as the token.
			String responseString = StringUtils.stringFrom(responseData);
			Log.d("CNCLog", "status code : " + statusCode + "; responseString : " + responseString);
			// A non-200 status fails the test here, so the following check only returns for status
			// 200.
			assertTrue(statusCode == 200);
			
			if (statusCode == 200) {
				return responseString;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached when the request throws; the exception is printed and null is returned to the
		// caller.
		return null;
	}

}
