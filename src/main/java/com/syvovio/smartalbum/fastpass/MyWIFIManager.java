/*
 * Receiver side of the transfer: getUserWifiAp lists nearby hotspots that carry the sender tag,
 * connect joins one with the shared key on a worker thread and polls until an address is assigned,
 * and closeNet forgets the network it added. mNetId links connect to closeNet, and results are
 * posted to the main looper.
 */
package com.syvovio.smartalbum.fastpass;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.syvovio.smartalbum.tools.NetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 接收端的wifi管理: 查找快传热点, 连接热点, 断开连接
 */
public class MyWIFIManager {
	private static final int CONNECT_TIMEOUT = 15000;// 连接热点的最长等待时间(毫秒)

	private Context mContext;
	private WifiManager mWifiManager;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int mNetId = -1;// 连接热点时加入的网络

	/**
	 * 连接热点的结果, 在主线程回调
	 */
	public interface ConnectWifiListener {
		/**
		 * @param thisIP 本机在热点中的IP
		 * @param serverIP 热点网关, 即发送端的IP
		 */
		void onConnectSuccess(String thisIP, String serverIP);

		void onConnectFaild();
	}

	public MyWIFIManager(Context context) {
		mContext = context.getApplicationContext();
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * 扫描附近以快传标识开头的热点, 耗时操作, 在子线程调用
	 */
	public List<String> getUserWifiAp() {
		List<String> wifiApList = new ArrayList<String>();
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
		// startScan only triggers a scan; getScanResults returns the latest finished results,
		// which may predate this call.
		mWifiManager.startScan();
		List<ScanResult> results = mWifiManager.getScanResults();
		if (results != null) {
			for (ScanResult result : results) {
				// Several access points can broadcast one SSID, so each name is kept only once.
				if (result.SSID != null && result.SSID.startsWith(SocketSet.WIFIAP_TAG)
						&& !wifiApList.contains(result.SSID)) {
					wifiApList.add(result.SSID);
				}
			}
		}
		return wifiApList;
	}

	/**
	 * 用快传密码连接热点, 等到分配了IP再回调
	 */
	public void connect(final String ssid, final ConnectWifiListener listener) {
		new Thread() {
			@Override
			public void run() {
				if (!mWifiManager.isWifiEnabled()) {
					mWifiManager.setWifiEnabled(true);
				}
				WifiConfiguration config = new WifiConfiguration();
				// Client configurations need the SSID and the key in double quotes.
				config.SSID = "\"" + ssid + "\"";
				config.preSharedKey = "\"" + SocketSet.WIFIAP_PSD + "\"";
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				mNetId = mWifiManager.addNetwork(config);
				// If addNetwork fails and returns -1, the loop is skipped and failure is posted at
				// once.
				boolean enabled = mNetId != -1 && mWifiManager.enableNetwork(mNetId, true);
				long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
				// Polls every 500 ms for up to 15 s, about 30 checks; success needs the current
				// SSID to match, a nonzero gateway and a real local address.
				while (enabled && System.currentTimeMillis() < end) {
					DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
					final String thisIP = NetUtil.getWifiIpAddress(mContext);
					if (ssid.equals(NetUtil.getWiFiName(mContext)) && dhcpInfo != null && dhcpInfo.gateway != 0
							&& thisIP != null && !thisIP.equals("0.0.0.0")) {
						final String serverIP = intToIp(dhcpInfo.gateway);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onConnectSuccess(thisIP, serverIP);
							}
						});
						return;
					}
					try {
						// An interrupt only cuts one wait short; polling goes on until the
						// deadline.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConnectFaild();
					}
				});
			}
		}.start();
	}

	/**
	 * 断开并删除连接热点时加入的网络
	 */
	public void closeNet() {
		if (mNetId != -1) {
			mWifiManager.disableNetwork(mNetId);
			mWifiManager.removeNetwork(mNetId);
			mNetId = -1;
		}
	}

	/**
	 * DhcpInfo keeps the address lowest byte first, so 0x0101A8C0 gives 192.168.1.1.
	 */
	private static String intToIp(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}
}
