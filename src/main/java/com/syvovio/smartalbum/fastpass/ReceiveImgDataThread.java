/*
 * Runs a TCP server on SocketSet.DATA_PORT that takes one sender at a time and saves each image it
 * sends into ConstData.FASTPASS_DIR, then passes it to MyFileManager.addImage. Each connection
 * must send an int count, then for each image a UTF name, an int byte length and that many raw
 * bytes, which is the order SendImgDataThread writes them. Progress and results go to the
 * ReceiveListener, which must be set before start() or no events are sent. closeListen stops the
 * server from another thread by clearing isListen and closing the server socket, so accept throws
 * "Socket closed" and run returns without an error event.
 */
package com.syvovio.smartalbum.fastpass;

import android.content.Context;

import com.syvovio.smartalbum.data.ConstData;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Title: ReceiveImgDataThread.java <br>
 * Package: com.syvovio.smartalbum.fastpass <br>
 * Description: 接收图片线程 <br>
 */
public class ReceiveImgDataThread extends Thread {
	private ReceiveListener mReceiveListener;
	private Context mContext;
	private ServerSocket mServerSocket;

	/**
	 * Set from the sender's count for each connection and passed to onError as the total.
	 */
	int IMGCount = 0;// 图片张数
	/**
	 * One-based number of the file being received; onError turns it into a count of finished
	 * files.
	 */
	int current = 0;// 当第几张图片
	boolean isListen = true;// 是否监听
	
	private MyFileManager mFileManager = new MyFileManager();// 存储空间管理类
	
	public ReceiveImgDataThread(Context context) {
		mContext = context;
	}

	@Override
	public void run() {
		// 判断sd卡
		if (!MyFileManager.hasSDCard()) {
			if (mReceiveListener != null) {
				mReceiveListener.onStartFailed("请插入SD卡");
			}
			return;
		}
		Socket socket = null;// 客户端连接
		DataInputStream dis = null;// 服务器输入流
		try {
			mServerSocket = new ServerSocket(SocketSet.DATA_PORT);// 绑定监听端口
		} catch (IOException e1) {
			e1.printStackTrace();
			if (mReceiveListener != null)
				mReceiveListener.onStartFailed("绑定监听端口失败");
			return;
		}
		try {
			while (isListen) {
				socket = mServerSocket.accept();// 接收客户端socket
				// Reads block for at most 5 seconds; a stalled sender throws a timeout, which ends
				// this connection and the whole server loop through the outer catch.
				socket.setSoTimeout(5000);
				// Covers a connection accepted just as closeListen cleared the flag, so it is
				// dropped without events.
				if (!isListen) {// 判断是否继续监听
					break;
				}
				if (mReceiveListener != null)
					mReceiveListener.onStart();// 触发开启连接及开始接收文件事件
				dis = new DataInputStream(socket.getInputStream());// 获取socket通信的输入流
				IMGCount = dis.readInt();// 发送端发送的文件个数

				// 循环次数
				for (int i = 0; i < IMGCount; i++) {
					current = i + 1;
					// 只保留文件名，防止写到接收目录之外
					String imgName = new File(dis.readUTF()).getName();
					int datalen = dis.readInt();// 图片数据的长度

					//文件路径
					String filePath = ConstData.FASTPASS_DIR;
					File f = new File(filePath);
					if (!f.exists()) {
						f.mkdirs();
					}
					// 将文件保存到指定路径
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(filePath + imgName);
						byte[] sendByte = new byte[1024];// 设置每次接收文件大小
						// The first read asks for at most min(datalen, 1024) bytes. If datalen is
						// 0, the read asks for 0 bytes, returns 0, sy equals datalen, and an empty
						// file is written.
						int offset = datalen < 1024 ? datalen : 1024;
						int sy = 0;
						int size = 0;
						if (mReceiveListener != null)
							mReceiveListener.onReceive(current, IMGCount, filePath + imgName);

						// The loop stops after exactly datalen bytes, so the next name and length
						// are read from the right place. For datalen 2500 it reads 1024 and 1024,
						// then offset becomes 452 and sy reaches 2500.
						while ((size = dis.read(sendByte, 0, offset)) != -1) {
							fos.write(sendByte, 0, size);
							sendByte = new byte[1024];
							sy = sy + size;
							if (sy == datalen) {
								fos.flush();
								break;
							} else if ((datalen - sy) > 0
									&& (datalen - sy) <= 1024) {
								offset = datalen - sy;
							} else {
								offset = 1024;
							}
						}
					} catch (Exception e) {
						// 单个文件接收失败时删除不完整文件，并中止本次接收
						new File(filePath + imgName).delete();
						// Rethrowing skips the rest of the files and reaches the outer catch,
						// which stops the server.
						throw e;
					} finally {
						// 关闭文件流
						if (fos != null)
							fos.close();
					}
					// 添加到图库
					File photoFile = new File(filePath + imgName);
					mFileManager.addImage(photoFile, mContext);
				}

				if (mReceiveListener != null)
					mReceiveListener.onFinish(); // 触发接收完成事件
				// Closing the stream ends this sender's connection; the loop then waits for the
				// next one.
				dis.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			String errorStr = e.getMessage();
			if (errorStr != null && errorStr.equals("Socket closed")) {
				return;
			}
			if (mReceiveListener != null) {
				// The file counted by current failed, so one less is reported as finished; with
				// current 3 the listener gets onError(2, IMGCount).
				if (current > 0) {
					mReceiveListener.onError(current - 1, IMGCount); // 开启异常事件
				} else {
					mReceiveListener.onError(current, IMGCount); // 开启异常事件
				}
			}
		} finally {
			try {
				// 关闭socket相关内容
				if (mServerSocket != null)
					mServerSocket.close();
				if (socket != null && !socket.isClosed())
					socket.close();
				if (dis != null)
					dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * <p>
	 * Title: ReceiveListener.java
	 * </p>
	 * <p>
	 * Package: com.syvovio.smartalbum.fastpass
	 * </p>
	 * <p>
	 * Description: 接收文件监听
	 * </p>
	 */
	public interface ReceiveListener {

		/**
		 * 开始接收事件
		 */
		public void onStart();

		/**
		 * 开始接收失败事件
		 * 
		 * @param error
		 *            errorInfo
		 */
		public void onStartFailed(String error);

		/**
		 * 接收文件完成事件
		 */
		public void onFinish();

		/**
		 * 接收文件的每个文件进度通知
		 * 
		 * @param current
		 *            当前第几个文件
		 * @param total
		 *            总文件个数
		 * @param path
		 *            文件存储路径
		 */
		public void onReceive(int current, int total, String path);

		/**
		 * 接收文件出现异常
		 * 
		 * @param current
		 *            已接收完成的文件个数
		 * @param total
		 *            文件总个数
		 */
		public void onError(int current, int total);

	}

	/**
	 * 设置文件接收监听
	 * 
	 * @param rl
	 *            接收监听
	 */
	public void setOnReceiveListener(ReceiveListener rl) {
		this.mReceiveListener = rl;
	}

	/**
	 * 关闭监听服务
	 */
	public void closeListen() {
		// The flag is cleared before the socket is closed so the loop sees false when accept
		// returns or throws.
		isListen = false;
		try {
			if (mServerSocket != null)
				mServerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
