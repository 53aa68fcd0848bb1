/*
 * Turns the sender's hotspot on or off through the hidden WifiManager call, after storing a
 * WPA-PSK configuration named after this device.
 */
package com.syvovio.smartalbum.fastpass;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * 发送端的热点管理: 以"快传标识 + 手机型号"为名开关热点
 */
public class MyWIFIAPManager {
	private WifiManager mWifiManager;

	public MyWIFIAPManager(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * 打开或关闭热点, 打开前先关闭wifi(两者不能同时开启)
	 */
	public boolean setWifiApEnabled(boolean enabled) {
		// When disabling, config stays null and is passed on as null.
		WifiConfiguration config = null;
		if (enabled) {
			mWifiManager.setWifiEnabled(false);
			config = new WifiConfiguration();
			// The receiver finds the hotspot by this prefix and shows the rest, the model, as the
			// sender's name; unlike a client config, this SSID is not quoted.
			config.SSID = SocketSet.WIFIAP_TAG + Build.MODEL;
			config.preSharedKey = SocketSet.WIFIAP_PSD;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			mWifiManager.setWifiApConfiguration(config);
		}
		try {
			// 系统隐藏接口, 无此接口的系统上热点保持原状
			Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
					boolean.class);
			return (Boolean) method.invoke(mWifiManager, config, enabled);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
