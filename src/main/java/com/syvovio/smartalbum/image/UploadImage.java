/*
 * Uploads one image at a time through PhotoAlbumClient, then fetches that image's link with an
 * HTTP POST. The path, callback, MD5 and last percent of the current upload are kept in fields
 * that the listener and handlers read later. setInfo must therefore be called before uploadImage,
 * and a new upload overwrites those fields. Progress reaches ImageUploadCallBack.onUpload, and the
 * outcome reaches onResult with one of the status codes. When the upload returns 200 or the file
 * already exists on the server, getImageLink runs on a background thread.
 */
package com.syvovio.smartalbum.image;

import android.text.TextUtils;

import com.ch.cs.core.common.HANDLER_CODE;
import com.ch.cs.file.exception.ClientConstructException;
import com.ch.cs.file.exception.UnauthorizedException;
import com.ch.cs.file.listener.MultiFileUploadListener;
import com.ch.cs.photoalbum.andriod.PhotoAlbumClient;
import com.ch.cs.photoalbum.andriod.handler.ClientHandler;
import com.ch.cs.photoalbum.andriod.handler.ErrHandler;
import com.ch.cs.util.MD5Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadImage {
	public final String TAG = getClass().getSimpleName();

	public final String UPLOAD_IMAGE_URL = "http://server.example:8080/cs/fileapi/file/getPublicUploadToken?json=";
	public final String GET_LINK_URL = "http://server.example:8080/cs/fileapi/info/imgurl";

	/**
	 * Upload outcomes use the codes 0 to 2, and link outcomes use 16 and 17.
	 */
	public static final int STATUS_UPLOAD_SUCCESS = 0;
	public static final int STATUS_UPLOAD_FAILURE = 1;
	public static final int STATUS_UPLOAD_FAILURE_AUTH = 2;
	public static final int STATUS_GETLINK_SUCCESS = 16;
	public static final int STATUS_GETLINK_FAILURE = 17;

	private static UploadImage mInstance = null;
	public String filePath;
	/**
	 * Only a change in this value triggers a call to onUpload.
	 */
	public int lastPercent;
	public String albumName;
	public String userName;
	public String userToken;
	public ImageUploadCallBack mCallBack;
	/**
	 * The MD5 of userName followed by filePath; it is both the upload key and the key for the link
	 * request, so the same user and path always produce the same key.
	 */
	public String fileMD5;

	public final String SUCCESS_UPLOAD = "upload file success";
	public final String FAILURE_INIT_EXCEPTION = "init exception";

	public interface ImageUploadCallBack {
		public void onUpload(String filePath, int percent);

		public void onResult(String filePath, int status, String result);
	}

	public static UploadImage getInstance() {
		if (mInstance == null) {
			mInstance = new UploadImage();
		}
		return mInstance;
	}

	public void setInfo(String albumName, String userName, String userToken) {
		this.albumName = albumName;
		this.userName = userName;
		this.userToken = userToken;
	}

	MultiFileUploadListener mListener = new MultiFileUploadListener() {

		public void onStart() {
		}

		public void onCancel() {
		}

		public void onRetry(int retryNo) {
		}

		public void onProgress(int byteWritten, int totalSize) {
			// Example: 512 of 2048 bytes gives 25; 2048 of 2048 gives 100, which is lowered to 99.
			int percent = byteWritten * 100 / totalSize;
			// 100 is left for the moment the image link has been fetched
			if (percent >= 100) {
				percent = 99;
			}

			if (lastPercent != percent) {
				lastPercent = percent;
				mCallBack.onUpload(filePath, percent);
			}
		}

		public void onFinished(int statusCode, JSONObject jsonObject) {

			// A status of 200 goes on to fetch the link; any other status reports failure with the
			// server's JSON.
			if (statusCode == 200) {
				getImageLink(userName, fileMD5);
			} else {
				mCallBack.onResult(filePath, STATUS_UPLOAD_FAILURE, jsonObject.toString());
			}
		}

		public void onFinish() {
		}
	};

	class ExceptionHandler extends ErrHandler {
		@Override
		public void processExcption(String fileName, Throwable throwable) {
			mCallBack.onResult(filePath, STATUS_UPLOAD_FAILURE, throwable.toString());
		}
	}

	class MyClientHandler extends ClientHandler {
		@Override
		public void childHandleMessage(int operType, int code, Object message) {
			// file already on the server: only fetch its link
			if (code == HANDLER_CODE.UPLOAD_SINGLE_FILE_EXITS) {
				getImageLink(userName, fileMD5);
			} else if (code != HANDLER_CODE.UPLOAD_SINGLE_SUCCESS) {
				// token refused: report the failure
				mCallBack.onResult(filePath, STATUS_UPLOAD_FAILURE, String.valueOf(message));
			}
		}
	}

	/**
	 * Stores the path and callback for the listeners, hashes the key, creates the client and
	 * starts the upload. Results arrive later through mListener, ExceptionHandler or
	 * MyClientHandler. A null client is reported as an init failure, and both caught exceptions
	 * are reported as STATUS_UPLOAD_FAILURE_AUTH.
	 */
	public void uploadImage(String imageName, String filePath, ImageUploadCallBack mCallBack) {
		this.filePath = filePath;
		this.mCallBack = mCallBack;
		try {
			fileMD5 = MD5Util.MD5(userName + this.filePath);
			PhotoAlbumClient photoAlbum = PhotoAlbumClient.createPhotoAlbumClient(albumName, userToken, userName, "com.syvovio.smartalbum", "0");
			if (photoAlbum != null) {
				photoAlbum.setUrl(UPLOAD_IMAGE_URL);
				// the client is created once: give it this upload's album, user and token
				photoAlbum.setAlbumName(albumName);
				photoAlbum.setUserName(userName);
				photoAlbum.setUserToken(userToken);
				photoAlbum.uploadSingleImage(imageName, fileMD5, this.filePath, mListener, new ExceptionHandler(),
						new MyClientHandler());
			} else {
				mCallBack.onResult(this.filePath, STATUS_UPLOAD_FAILURE, FAILURE_INIT_EXCEPTION);
			}
		} catch (UnauthorizedException e) {
			e.printStackTrace();
			mCallBack.onResult(this.filePath, STATUS_UPLOAD_FAILURE_AUTH, e.toString());
		} catch (ClientConstructException e) {
			e.printStackTrace();
			mCallBack.onResult(this.filePath, STATUS_UPLOAD_FAILURE_AUTH, e.toString());
		}
	}

	/**
	 * Posts the JSON object with userName and md5 as the body, with 5-second connect and socket
	 * timeouts, and keeps the body only on status 200. onResult runs on this new thread, so a
	 * caller must move any view updates to the main thread.
	 */
	public void getImageLink(final String userName, final String fileMD5) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String response = null;
				HttpClient client = null;
				JSONObject job = new JSONObject();
				try {
					job.put("userName", userName);
					job.put("md5", fileMD5);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					client = new DefaultHttpClient();
					client.getParams().setParameter("http.connection.timeout", 5000);
					client.getParams().setParameter("http.socket.timeout", 5000);
					HttpPost httpPost = new HttpPost();
					httpPost.setURI(new URI(GET_LINK_URL));

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("json", job.toString()));
					StringEntity se = new StringEntity(job.toString(), "UTF-8");
					se.setContentType("application/json");
					se.setContentEncoding("UTF-8");
					httpPost.setEntity(se);

					HttpResponse httpResponse = client.execute(httpPost);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						response = EntityUtils.toString(httpResponse.getEntity());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The client is created for this one request, so its connection manager is
					// shut down to release its connections.
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
				}
				// response stays null when the request failed
				mCallBack.onResult(filePath, STATUS_GETLINK_SUCCESS, response);
			}
		}).start();
	}

	/**
	 * Builds the link from userName, the MD5 and the suffix of filePath starting at its last dot;
	 * for example, "/a/b.jpg" gives ".jpg". Returns an empty string when any field is empty or the
	 * only dot is at index 0.
	 */
	public String makeupImageLink() {
		String imgLink = "";
		if (!TextUtils.isEmpty(this.filePath) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(fileMD5)) {

			int position = filePath.lastIndexOf(".");
			if (position > 0) {
				String suffix = filePath.substring(position);
				imgLink = "http://images.example/" + userName + "/" + fileMD5 + suffix;
			}
		}
		return imgLink;
	}

}
