/*
 * Requests file-operation tokens from a remote HTTP API. A FileClient is built with user identity
 * fields. Each public getToken overload packs file names, bucket names and an operation type into
 * a JSONObject. The private getToken then adds the identity fields, URL-encodes the JSON as UTF-8
 * and sends it through HTTPRequest.doGet to UPLOAD_TOKEN_BASE_URL, returning the response body as
 * a String. Identity fields are read on every request, so setters take effect on the next call.
 */
package com.ch.cs.file.client;

import com.ch.cs.file.exception.ClientConstructException;
import com.ch.cs.file.exception.UnauthorizedException;
import com.ch.cs.util.HTTPRequest;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件上传操作应用接口
 *
 */
public class FileClient {

	/**
	 * This field is static, so its value is shared by every FileClient instance.
	 */
	public static String UPLOAD_TOKEN_BASE_URL = "http://203.0.113.10:8082/cs/fileapi/file/getPublicUploadToken?json=";
	public static String GET_USER_IMAGE_INFOS_USL= "http://203.0.113.20:8082/cs/fileapi/info/userImgInfos?json=";
	public static String DOWNLOAD_TOKEN_BASE_URL= "http://203.0.113.20:8082/cs/fileapi/file/downloadToken?json=";

	/**
	 * This is an instance method, but it reassigns the static URL, which redirects requests from
	 * all instances, not just this one.
	 */
	public void setUrl(String url){
		UPLOAD_TOKEN_BASE_URL = url;
	}
	
	private String userToken;
	private String userName;
	private String pkgName;
	private String deviceType;
	private String albumName;
	
	
	/**
	 * 构造方法.
	 * @param albumName String
	 * @param userToken String
	 * @param userName String
	 * @param pkgName String
	 * @param diviceType String
	 * @throws ClientConstructException ClientConstructException
	 */
	public FileClient(String albumName, String userToken, String userName, String pkgName, String diviceType)
			throws ClientConstructException {
		// Only userToken and userName are required here; albumName, pkgName and diviceType may be
		// null.
		if (userToken == null) {
			throw new ClientConstructException("Create client fail,"
					+ "the 'userToken' is null");
		}
		if (userName == null) {
			throw new ClientConstructException("Create client fail,"
					+ "the 'userName' is null");
		}

		this.userToken = userToken;
		this.userName = userName;
		this.pkgName = pkgName;
		this.deviceType = diviceType;
		this.albumName = albumName;
	}
	/**
	 * Sends a single fileName. A JSONException is printed and the method returns null rather than
	 * throwing it.
	 */
	public String getToken(String fileName,
			String bucketName, int operType) throws UnauthorizedException, ClientProtocolException, IOException {
		JSONObject json = new JSONObject();
		String token = null;
		try {
			json.put("fileName", fileName);
			json.put("bucketName", bucketName);
			json.put("operType", operType);
			token = getToken(json);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return token;
		
	}
	

	
	
	/**
	 * Sends the list as the JSON array "fileNames" with one shared bucketName.
	 */
	public String getToken(ArrayList<String> fileNames,
			String bucketName, int operType)
			throws UnauthorizedException, ClientProtocolException, IOException {
		JSONObject json = new JSONObject();
		String token = null;
		try {
			json.put("fileNames", new JSONArray(fileNames));
			json.put("bucketName", bucketName);
			json.put("operType", operType);
			token = getToken(json);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return token;
	}


	
	
	/**
	 * Sends two JSON arrays, "fileNames" and "bucketNames"; their lengths are not compared here.
	 */
	public String getToken(ArrayList<String> fileNames,
			ArrayList<String> bucketNames, int operType)
			throws UnauthorizedException, ClientProtocolException, IOException {
		JSONObject json = new JSONObject();
		String token = null;
		try {
			json.put("fileNames", new JSONArray(fileNames));
			json.put("bucketNames", new JSONArray(bucketNames));
			json.put("operType", operType);
			token = getToken(json);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return token;
	}

	/**
	 * This adds to the caller's JSON object in place. With org.json, putting a null value removes
	 * the key, so null identity fields are simply left out of the request.
	 */
	private String getToken(JSONObject json) throws JSONException, ClientProtocolException, IOException {
		json.put("userName", userName);
		json.put("pkgName", pkgName);
		json.put("deviceType", deviceType);
		json.put("userToken", userToken);
		json.put("albumName", albumName);

		MultivaluedMapImpl params= new MultivaluedMapImpl();
		try {
			params.add("json", URLEncoder.encode(json.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HTTPRequest requet = new HTTPRequest();
		String result = "";
		try {
			// Encoding uses UTF-8 URL form, so a space in a file name becomes "+". If encoding
			// fails, the method returns the initial empty string.
			result = requet.doGet(UPLOAD_TOKEN_BASE_URL,URLEncoder.encode(json.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}


}
