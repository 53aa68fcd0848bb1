/*
 * Entry point for the photo album: one shared FileClient subclass whose methods each start one
 * ClientThread worker and return at once. An upload wraps one existing file in a list under
 * operation code 4352, together with an ImageEntity. Listing uses code 4608, and a download-token
 * request uses 4864 with an entity that holds only the MD5. Results come back as messages on a
 * ClientHandler, and anything thrown inside the worker goes to the ErrHandler when one is given.
 */
package com.ch.cs.photoalbum.andriod;

import android.util.Log;

import com.ch.cs.file.client.FileClient;
import com.ch.cs.file.exception.ClientConstructException;
import com.ch.cs.file.exception.UnauthorizedException;
import com.ch.cs.file.listener.MultiFileUploadListener;
import com.ch.cs.photoalbum.andriod.entities.ImageEntity;
import com.ch.cs.photoalbum.andriod.handler.ClientHandler;
import com.ch.cs.photoalbum.andriod.handler.ErrHandler;
import com.ch.cs.photoalbum.andriod.thread.ClientThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class PhotoAlbumClient extends FileClient {
	/**
	 * Shared instance; it stays null until a createPhotoAlbumClient call succeeds.
	 */
	private static PhotoAlbumClient client = null;
	private PhotoAlbumClient(String albumName, String userToken,
			String userName, String pkgName, String deviceType)
					throws ClientConstructException {
		super(albumName, userToken, userName, pkgName,
				deviceType);
	}

	public static PhotoAlbumClient createPhotoAlbumClient(String albumName,
			String userToken,
			String userName,
			String pkgName,
			String deviceType) throws ClientConstructException,UnauthorizedException{
		// Only the first call's arguments are used; later calls return the existing instance and
		// ignore their own. If the constructor throws, client stays null and the next call tries
		// again.
		if(client == null)
			 client = new PhotoAlbumClient(albumName, userToken, userName, pkgName, deviceType);
		return client;
	}
	
	
	/**
	 * If imgPath does not name an existing file, this starts nothing and gives no sign of it; the
	 * upload outcome reaches only the listener and the log of the internal ClientHandler.
	 */
	public void uploadSingleImage(String imgName,String imgMD5,String imgPath,MultiFileUploadListener multiListner) throws UnauthorizedException{
		ArrayList<File> filePaths = new ArrayList<File>();
		File imgFile = new File(imgPath);
		if(imgFile != null && imgFile.exists()){
			filePaths.add(new File(imgPath));
			ClientThread r=new ClientThread(this,filePaths,4352,multiListner);
			r.setName("Upload+_"+filePaths.get(0).getName()+"_"+System.currentTimeMillis());
			ImageEntity img = new ImageEntity(imgName, imgMD5, imgPath);
			r.setImgEntity(img);
			r.start();
		}
		
		
	
	}
	
	public void uploadSingleImage(String imgName,String imgMD5,String imgPath,MultiFileUploadListener multiListner,ErrHandler errHandler) throws UnauthorizedException{
			ArrayList<File> filePaths = new ArrayList<File>();
			File imgFile = new File(imgPath);
			if(imgFile != null && imgFile.exists()){
				filePaths.add(new File(imgPath));
				ClientThread r=new ClientThread(this,filePaths,4352,multiListner);
				// The thread name is the context name that ErrHandler.processExcption receives,
				// for example Upload+_a.jpg_ followed by the current millis.
				r.setName("Upload+_"+imgFile.getName()+"_"+System.currentTimeMillis());
				ImageEntity img = new ImageEntity(imgName, imgMD5, imgPath);
				r.setImgEntity(img);
				// With a null errHandler, NetworkExcption and ServerExcption fall to the thread's
				// default uncaught-exception handling.
				if(errHandler != null)
					r.setUncaughtExceptionHandler(errHandler);
				r.start();
			}
			
			
		
		
	}
	
	public void uploadSingleImage(String imgName,String imgMD5,String imgPath,MultiFileUploadListener multiListner,ErrHandler errHandler,ClientHandler clientHandler) throws UnauthorizedException{
		
		ArrayList<File> filePaths = new ArrayList<File>();
		File imgFile = new File(imgPath);
		if(imgFile != null && imgFile.exists()){
			filePaths.add(new File(imgPath));
			// The caller's handler receives the results and has this file list and listener set on
			// it; the thread is left unnamed, so ErrHandler sees the default thread name.
			ClientThread r=new ClientThread(this,filePaths,4352,multiListner,clientHandler);
			ImageEntity img = new ImageEntity(imgName, imgMD5, imgPath);
			r.setImgEntity(img);
			if(errHandler != null)
				r.setUncaughtExceptionHandler(errHandler);
			r.start();
		}else{
			Log.d("CS",imgPath+"====>"+"file not exist");
		}
		
	}
	

	public void getCurrUserImageInfos(ClientHandler clientHandler) throws JSONException, ClientProtocolException, IOException {
		// The reply reaches clientHandler either with what 4608 and the decoded list, or with
		// GET_INFOS_FAILURE.
		ClientThread r = new ClientThread(this, 4608,clientHandler);
		r.setName("4608_"+ System.currentTimeMillis());
		r.start();
	}
	

	
	public void getCurrUserImageInfos(ClientHandler clientHandler,ErrHandler errHandler) throws JSONException, ClientProtocolException, IOException {
		ClientThread r = new ClientThread(this, 4608,clientHandler);
		r.setName("4608_"+System.currentTimeMillis());
		if(errHandler != null)
			r.setUncaughtExceptionHandler(errHandler);
		r.start();
	}
	public void downloadSingleIamge(String imgMD5,ClientHandler clientHandler,ErrHandler errHandler){
		ClientThread r = new ClientThread(this, 4864, clientHandler);
		r.setName("4864_"+System.currentTimeMillis());
		// The download token needs only the MD5; the reply arrives on clientHandler with what 4864
		// or with DOWNLOAD_SINGLE_FAILURE.
		ImageEntity img = new ImageEntity(null, imgMD5, null);
		r.setImgEntity(img);
		if(errHandler != null)
			r.setUncaughtExceptionHandler(errHandler);
		r.start();
	}
}
