/*
 * Background worker that performs one request chosen by its operation code and reports back
 * through a ClientHandler. For code 4352 it asks the upload-token URL for a token, for 4608 it
 * fetches the user's image list, and for 4864 it asks for a download token. Each path builds a
 * JSON object, URL-encodes it as UTF-8 for HTTPRequest.doGet, and posts an android Message with
 * the outcome. NetworkExcption and ServerExcption escape run to the thread's uncaught-exception
 * handler.
 */
package com.ch.cs.photoalbum.andriod.thread;

import android.os.Message;

import com.ch.cs.core.common.HANDLER_CODE;
import com.ch.cs.file.client.FileClient;
import com.ch.cs.file.exception.NetworkExcption;
import com.ch.cs.file.exception.ServerExcption;
import com.ch.cs.file.listener.MultiFileUploadListener;
import com.ch.cs.photoalbum.andriod.entities.ImageEntity;
import com.ch.cs.photoalbum.andriod.handler.ClientHandler;
import com.ch.cs.util.HTTPRequest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端线程
 */
public class ClientThread extends Thread implements Runnable {
	/**
	 * 操作类型
	 */
	private int operType;
	/**
	 * 单个上传图片
	 */
	private ImageEntity imgEntity;
	/**
	 * 文件客户端
	 */
	private FileClient client;
	/**
	 * 客户端消息处理类，对外提供消息处理类，也可新建
	 */
	private ClientHandler handler;

	/**
	 * 客户端线程，上传多个文件
	 * @param client 客户端
	 * @param filePaths 多个上传的文件
	 * @param operType 操作类型
	 * @param multiListener 客户端上传多个文件监听
	 */
	public ClientThread(FileClient client, ArrayList<File> filePaths,
			int operType, MultiFileUploadListener multiListener) {
		// 获得传出消息处理句柄
		this.handler = new ClientHandler();
		// A handler made here binds to the Looper of the thread that runs this constructor, not to
		// the worker thread. It keeps the files and the listener because the upload starts in its
		// handleMessage once the token arrives.
		this.handler.setFilePaths((ArrayList<File>) filePaths);
		this.handler.setMultiListener(multiListener);
		// 获得客户端
		this.client = client;
		this.operType = operType;

	}

	/**
	 * 客户端线程
	 * @param client 文件客户端 
	 * @param filePaths 多个上传的文件
	 * @param operType 操作类型
	 * @param multiListener  客户端上传多个文件监听
	 * @param clientHandler 客户端消息处理类，对外提供消息处理类，也可新建
	 */
	public ClientThread(FileClient client, ArrayList<File> filePaths,
			int operType, MultiFileUploadListener multiListener,
			ClientHandler clientHandler) {
		// 获得传出消息处理句柄
		if (clientHandler != null) {
			// A supplied handler is reused, so its childHandleMessage override sees the results;
			// its file list and listener are replaced below.
			this.handler = clientHandler;
		} else {
			this.handler = new ClientHandler();
		}
		this.handler.setFilePaths((ArrayList<File>) filePaths);
		this.handler.setMultiListener(multiListener);
		// 获得客户端
		this.client = client;
		this.operType = operType;

	}

	/**
	 * Used for list and download-token requests, which carry no files; a null handler is replaced
	 * with a new ClientHandler.
	 */
	public ClientThread(FileClient client, int operType, ClientHandler clientHandler) {
		this.handler = clientHandler == null ? new ClientHandler() : clientHandler;
		this.client = client;
		this.operType = operType;

	}

	/**
	 * Must be called before start for codes 4352 and 4864, whose paths read the entity's name and
	 * MD5.
	 */
	public void setImgEntity(ImageEntity img) {
		this.imgEntity = img;
	}

	public int getOperType() {
		return operType;
	}

	public void setOperType(int operType) {
		this.operType = operType;
	}

	@Override
	public void run() {
		String eStr = null;
		try {
			JSONObject json = new JSONObject();

			// Any other code matches no case, so the thread ends without sending a message.
			switch (getOperType()) {
				case 4352: {
		
					json.put("fileName", imgEntity.getImgName());
					json.put("operType", operType);
					json.put("fileMD5", imgEntity.getImgMD5());
					json.put("albumName", client.getAlbumName());
					getTokenAndCallHandler(json);
				}

					break;
				case 4608: {
					getUserImageInfos();
				}
					break;
				case 4864:{
					getDownloadSingleToken();
				}
				break;
				
			}

		} catch (JSONException e) {

			// A JSON error that reaches here is only printed, so the caller gets no message for
			// this request.
			e.printStackTrace();
		} catch (HttpHostConnectException e) {
			// Caught before IOException because it is a subclass of it. Only the list request lets
			// it through to here, so only that path turns a refused connection into
			// NetworkExcption.
			eStr = e.getMessage();
			throw new NetworkExcption(e.getMessage());
		} catch(ServerExcption e){
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// eStr is non-null only after the refused-connection branch, and then this throws a
			// NetworkExcption with the same message in place of the one above.
			if (eStr != null)
				throw new NetworkExcption(eStr);
		}

	}

	/**
	 * 获得上传token，并发送消息(单个文件上传)
	 * 
	 * @param json
	 * @throws JSONException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private void getTokenAndCallHandler(JSONObject json) throws JSONException,
			ClientProtocolException, IOException {
		// Credentials come from the shared FileClient; fileName, fileMD5 and albumName are put
		// again with the values run already set.
		json.put("userName", client.getUserName());
		json.put("pkgName", client.getPkgName());
		json.put("deviceType", client.getDeviceType());
		json.put("userToken", client.getUserToken());
		json.put("fileName", imgEntity.getImgName());
		json.put("fileMD5", imgEntity.getImgMD5());
		json.put("albumName", client.getAlbumName());

		HTTPRequest requet = new HTTPRequest();
		String result = null;
		try {
			result = requet.doGet(FileClient.UPLOAD_TOKEN_BASE_URL,
					URLEncoder.encode(json.toString(), "UTF-8"));

			JSONObject jo = new JSONObject(result);
			// 00 is zero, and it stays the code when the reply's code is neither "0x1001" nor
			// "0x1005".
			int code = 00;
			if (jo.getString("code").equals("0x1001")) {
				// 上传成功
				code = HANDLER_CODE.UPLOAD_SINGLE_SUCCESS;
			} else if (jo.getString("code").equals("0x1005")) {
				// 上传失败。文件已存在
				code = HANDLER_CODE.UPLOAD_SINGLE_FILE_EXITS;
			}
			Message msg = new Message();
			msg.what = code;
			// A success message carries the token string in obj; any other code carries the
			// server's msg text, so a "0x1005" reply gives what UPLOAD_SINGLE_FILE_EXITS with that
			// text.
			if (code == HANDLER_CODE.UPLOAD_SINGLE_SUCCESS)
				msg.obj = jo.getString("token");// 上传 token
			else
				msg.obj = jo.getString("msg");// 返回失败信息

			handler.sendMessage(msg);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (Exception e) {
			// Any other failure, such as a refused connection, an IO error, a body that is not
			// JSON, or a missing code, token or msg key, becomes ServerExcption.
			throw new ServerExcption("can not connect to server");
			
		}

	}

	/**
	 * 获取用户图片信息列表
	 * 
	 * @throws JSONException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public void getUserImageInfos() throws JSONException,
			ClientProtocolException, IOException {
		JSONObject json = new JSONObject();
		json.put("userName", client.getUserName());
		json.put("pkgName", client.getPkgName());
		json.put("deviceType", client.getDeviceType());
		json.put("userToken", client.getUserToken());

		HTTPRequest requet = new HTTPRequest();
		String result = null;
		try {
			// A refused connection reaches run as NetworkExcption; other IO errors are printed
			// here, and GET_INFOS_FAILURE is sent.
			result = requet.doGet(FileClient.GET_USER_IMAGE_INFOS_USL,
					URLEncoder.encode(json.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (HttpHostConnectException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		}
		Message msg = new Message();
		// 回调消息
		if (result != null) {
			// On success what is the operation code 4608 and obj is the body, decoded with the
			// platform default charset.
			msg.what = this.getOperType();
			msg.obj = URLDecoder.decode(result);
		} else {
			msg.what = HANDLER_CODE.GET_INFOS_FAILURE;
			msg.obj = HANDLER_CODE.LOG_GET_INFOS_FAILURE;
		}

		handler.sendMessage(msg);

	}

	/**
	 * 获得下载token
	 */
	public void getDownloadSingleToken() {
		// Sends the credentials, operType and only the entity's MD5, which is why PhotoAlbumClient
		// passes nulls for the name and path.
		JSONObject json = new JSONObject();
		try {
			json.put("userName", client.getUserName());
			json.put("pkgName", client.getPkgName());
			json.put("deviceType", client.getDeviceType());
			json.put("userToken", client.getUserToken());
			json.put("imgMD5", imgEntity.getImgMD5());
			json.put("operType", operType);
			HTTPRequest requet = new HTTPRequest();
			String result = null;
			try {
				result = requet.doGet(FileClient.DOWNLOAD_TOKEN_BASE_URL,
						URLEncoder.encode(json.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// Every IO error, a refused connection included, is only printed here, so this
				// path never raises NetworkExcption; result stays null and DOWNLOAD_SINGLE_FAILURE
				// is sent.
				e.printStackTrace();
			}
			Message msg = new Message();
			// 回调消息
			if (result != null) {
				msg.what = this.getOperType();
				msg.obj = URLDecoder.decode(result);
			} else {
				msg.what = HANDLER_CODE.DOWNLOAD_SINGLE_FAILURE;
				msg.obj = HANDLER_CODE.LOG_DOWNLOAD_SINGLE_FAILURE;
			}
			handler.sendMessage(msg);

		} catch (JSONException e) {
			// A JSON failure while the request is built ends the method before any message is
			// sent.
			e.printStackTrace();
		}

	}

}
