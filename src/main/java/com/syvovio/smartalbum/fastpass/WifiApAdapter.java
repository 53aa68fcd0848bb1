/*
 * Lists hotspot SSIDs for the user to choose from. The list is held by reference, so changes to
 * the caller's list appear after notifyDataSetChanged.
 */
package com.syvovio.smartalbum.fastpass;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

import java.util.List;

/**
 * 找到的快传热点列表, 显示去掉快传标识后的发送端名称
 */
public class WifiApAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mWifiApList;

	public WifiApAdapter(Context context, List<String> wifiApList) {
		mContext = context;
		mWifiApList = wifiApList;
	}

	@Override
	public int getCount() {
		return mWifiApList.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem gives the full SSID with the tag, unlike the name shown in the row.
		return mWifiApList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_fastpass_wifiap, null);
		}
		TextView tvName = (TextView) convertView.findViewById(R.id.name_tv);
		// Every entry must start with SocketSet.WIFIAP_TAG, as getUserWifiAp ensures, so
		// "<tag>Phone" shows as "Phone".
		tvName.setText(mWifiApList.get(position).substring(SocketSet.WIFIAP_TAG.length()));
		return convertView;
	}
}
