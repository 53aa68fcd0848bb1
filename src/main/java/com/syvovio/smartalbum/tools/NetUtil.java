/*
 * Reads connectivity and WiFi state from system services. getNetInfo underlies canUseNet. The WiFi
 * helpers share getWifiInfo, which goes through the application context.
 */
package com.syvovio.smartalbum.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 网络状态工具类
 */
public class NetUtil {

	/**
	 * 当前是否有可用的网络连接
	 */
	public static boolean canUseNet(Context context) {
		return getNetInfo(context) != -1;
	}

	/**
	 * 当前连接的网络类型
	 * 
	 * @return -1:未联网，否则为ConnectivityManager.TYPE_WIFI、TYPE_MOBILE等
	 */
	public static int getNetInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not connected, such as one still connecting, also counts as
		// offline.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	/**
	 * 无线网卡的MAC地址，取不到时为null
	 */
	public static String getLocalMacAddress(Context context) {
		WifiInfo info = getWifiInfo(context);
		return info == null ? null : info.getMacAddress();
	}

	/**
	 * 本机第一个非回环的IPv4地址，没有时为null
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					// Interfaces and addresses come in the order the system lists them. With
					// several interfaces, the first non-loopback IPv4 address found wins,
					// whichever interface it belongs to.
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * WiFi分配的IP地址，未连接WiFi时为"0.0.0.0"
	 */
	public static String getWifiIpAddress(Context context) {
		WifiInfo info = getWifiInfo(context);
		if (info == null) {
			return null;
		}
		int ip = info.getIpAddress();
		// The int holds the address with its first byte lowest, so bytes are taken from the low
		// end: 0x0101A8C0 gives 192.168.1.1.
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
				+ ((ip >> 24) & 0xFF);
	}

	/**
	 * 当前WiFi的名称(去掉引号)
	 */
	public static String getWiFiName(Context context) {
		WifiInfo info = getWifiInfo(context);
		String ssid = info == null ? null : info.getSSID();
		// The length check keeps a lone quote character from being stripped into a negative range.
		// An SSID without quotes is returned as it is.
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	private static WifiInfo getWifiInfo(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		return wm == null ? null : wm.getConnectionInfo();
	}
}
