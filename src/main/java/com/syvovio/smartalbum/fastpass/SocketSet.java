/*
 * Holds the settings the fast-pass classes share: the hotspot name and password and the two ports.
 * Sender and receiver must use the same DATA_PORT.
 */
package com.syvovio.smartalbum.fastpass;

/**
 * Title: SocketSet.java <br>
 * Package: com.syvovio.smartalbum.fastpass <br>
 * Description: socket配置类 <br>
 */
public class SocketSet {
	// Wifi资料
	public static final String WIFIAP_TAG = "diandi";// WIFI热点名称
	public static final String WIFIAP_PSD = "YOUR_WIFIAP_PASSWORD";// WIFI热点密码


	// 端口
	public static final int MSG_PORT = 45679;// 接收消息的端口号
	public static final int DATA_PORT = 45678;// TCP，发送文件的端口号
}
