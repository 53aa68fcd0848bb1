package com.syvovio.smartalbum.image;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The TVs found on the Wi-Fi, by name; the chosen one is marked. The names are copied, so the
 * caller's list may change until the next refreshList.
 */
public class DeviceAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mDevices = new ArrayList<String>();
	private String mCurrentTV;

	public DeviceAdapter(Context context, List<String> devices) {
		mContext = context;
		mDevices.addAll(devices);
	}

	public void setCurrentTV(String currentTV) {
		mCurrentTV = currentTV;
		notifyDataSetChanged();
	}

	public void refreshList(List<String> devices) {
		mDevices = new ArrayList<String>(devices);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return mDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_tv, null);
		}
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
		ImageView imgSelect = (ImageView) convertView.findViewById(R.id.img_select);
		boolean current = mDevices.get(position).equals(mCurrentTV);
		tvName.setText(mDevices.get(position));
		tvName.setTextColor(mContext.getResources().getColor(current ? R.color.text_selected : R.color.text_unselected));
		imgSelect.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
