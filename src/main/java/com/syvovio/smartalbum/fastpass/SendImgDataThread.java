/*
 * Connects to a receiver at mAddress on SocketSet.DATA_PORT and sends the images in
 * MyApp.get().selectImages in the format ReceiveImgDataThread reads: an int count, then for each
 * file its name, its length as an int, and its bytes. The SendMsglistenner gets onStart after
 * connecting, onMsgSend before each file, then either onFinish or onError(mCurrent, mTotal); it
 * must be set before start(). Each thread makes one connection and sends the list once, closing
 * everything in finally.
 */
package com.syvovio.smartalbum.fastpass;

import android.content.Context;

import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.image.ImageItem;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

/**
 * Title: SendImgDataThread.java <br>
 * Package: com.syvovio.smartalbum.fastpass <br>
 * Description: 发送图片线程 <br>
 */
public class SendImgDataThread extends Thread {
	private String mAddress;
	private SendMsglistenner mSendMsglistenner;
	private Socket mSocket;
	private List<ImageItem> mSendBitmapList = null;
	private int mCurrent = 0;
	private int mTotal = 0;

	public SendImgDataThread(String address, Context context) {
		mAddress = address;
		// 发送文件的列表
		mSendBitmapList = MyApp.get().selectImages;
	}

	@Override
	public void run() {
		// 开始连接
		try {
			mSocket = new Socket(mAddress, SocketSet.DATA_PORT);
			if (mSocket != null) {
				// 设置通信超时时间（单位：毫秒）
				mSocket.setSoTimeout(5000);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 开启连接失败
			if (mSendMsglistenner != null)
				mSendMsglistenner.onError(mCurrent, mTotal);
			return;
		}
		if (mSocket != null) {
			// 触发开始连接事件
			if (mSendMsglistenner != null)
				mSendMsglistenner.onStart();
		} else {
			return;
		}
		DataOutputStream dos = null;
		FileInputStream fis = null;
		try {

			dos = new DataOutputStream(mSocket.getOutputStream());
			mTotal = mSendBitmapList.size();
			// One-based number of the file being sent, so onError names the file that failed;
			// after the last file it is mTotal + 1.
			mCurrent = 1;

			// 发送文件个数
			dos.writeInt(mTotal);
			// 循环发送所有文件
			for (ImageItem path : mSendBitmapList) {
				// 触发文件发送进度事件
				if (mSendMsglistenner != null)
					mSendMsglistenner.onMsgSend(mCurrent, mTotal);

				// 创建文件
				File file = new File(path.imagePath);

				// 由文件得到输入流
				fis = new FileInputStream(file);
				byte[] bytes = new byte[1024];

				int length = 0;
				// 获取文件长度
				int datalen = (int) file.length();

				// 以流的形式写入将要发送的文件的文件名
				dos.writeUTF(file.getName());
				dos.flush();

				// 以流的形式写入将要发送的文件的长度
				dos.writeInt(datalen);
				dos.flush();

				// 写入内容
				for (;;) {
					// Copies the file in chunks of up to 1024 bytes until end of file.
					length = fis.read(bytes, 0, 1024);
					if (length == -1)
						break;
					dos.write(bytes, 0, length);
					dos.flush();
				}
				fis.close();
				// Cleared so finally does not close the same stream again.
				fis = null;
				mCurrent++;
			}

			// 触发文件发送完成事件
			if (mSendMsglistenner != null)
				mSendMsglistenner.onFinish();
		} catch (Exception e) {
			e.printStackTrace();
			// 触发文件发送出错事件
			if (mSendMsglistenner != null)
				mSendMsglistenner.onError(mCurrent, mTotal);
		} finally {
			// 关闭流和socket
			try {
				if (fis != null) {
					fis.close();
				}
				if (mSocket != null) {
					mSocket.close();
				}
				if (dos != null) {
					dos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * <p>
	 * Title: SendMsglistenner.java
	 * </p>
	 * <p>
	 * Package: com.syvovio.smartalbum.fastpass
	 * </p>
	 * Description: 发送文件监听
	 */
	public interface SendMsglistenner {

		public void onStart();

		public void onFinish();

		public void onMsgSend(int current, int total);

		public void onError(int current, int total);
	}

	/**
	 * 设置发送文件监听
	 */
	public void SetSendMsglistenner(SendMsglistenner sccSM) {
		this.mSendMsglistenner = sccSM;
	}
}
