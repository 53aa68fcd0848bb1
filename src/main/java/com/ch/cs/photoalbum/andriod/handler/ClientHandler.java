/*
 * Receives the worker's result messages on the Looper it was created on, starts the file upload
 * when a 4352 message brings a token, and then hands every message to childHandleMessage. The file
 * list and the upload listener must be set before that message arrives; ClientThread's file
 * constructors set them.
 */
package com.ch.cs.photoalbum.andriod.handler;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ch.cs.file.listener.MultiFileUploadListener;
import com.chinanetcenter.wcs.android.api.FileUploader;
import com.chinanetcenter.wcs.android.listener.FileUploaderListener;

import java.io.File;
import java.util.ArrayList;

/**
 * 对外提供处理消息类
 */
public class ClientHandler extends Handler {
	
	/**
	 * 抽象文件路径
	 */
	private String filePath;
	/**
	 * 多个文件路径
	 */
	private ArrayList<File> filePaths;
	/**
	 * 单个文件上传listener
	 */
	private FileUploaderListener singleListener;
	/**
	 * 多个文件上传listener
	 */
	private MultiFileUploadListener multiListener;
	
	@Override
	public void handleMessage(Message msg) {
		int operType = msg.what;

		switch (operType) {
		case 4352:
			String token = (String)msg.obj;
			// obj is used as the upload token; filePaths and multiListener come from the setters.
			FileUploader.upload(token,filePaths, multiListener);
			break;

		}
		// Runs for every message, including after an upload has started; what is passed as both
		// operType and code.
		childHandleMessage(operType, msg.what, msg.obj);

	}

	/**
	 * The default hook only logs; a subclass can override it to read results such as the image
	 * list.
	 */
	public void childHandleMessage(int operType, int code, Object msg) {
		// 上传消息携带 token，不写入日志
		Object shown = operType == 4352 ? "***" : msg;
		Log.d("", "operType====>" + operType + ", code====>" + code
				+ ", msg====>" + shown);
	}


	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public ArrayList<File> getFilePaths() {
		return filePaths;
	}

	public void setFilePaths(ArrayList<File> filePaths) {
		this.filePaths = filePaths;
	}

	public FileUploaderListener getSingleListener() {
		return singleListener;
	}

	public void setSingleListener(FileUploaderListener singleListener) {
		this.singleListener = singleListener;
	}

	public MultiFileUploadListener getMultiListener() {
		return multiListener;
	}

	public void setMultiListener(MultiFileUploadListener multiListener) {
		this.multiListener = multiListener;
	}
	
	
}
