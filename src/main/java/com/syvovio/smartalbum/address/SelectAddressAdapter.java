/*
 * Shows each address in the activity's shared list as name, phone, area and street lines, with a
 * check icon on the row whose ID equals the ID given at construction. Because it holds the same
 * list object, the activity's changes appear after notifyDataSetChanged.
 */
package com.syvovio.smartalbum.address;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

import java.util.ArrayList;

public class SelectAddressAdapter extends BaseAdapter {
	
	private ArrayList<AddressInfo> mAddressList;
	private Context context;
	
	/**
	 * These view fields are reassigned on every getView call and only hold the row being bound.
	 */
	private TextView tvName; // 姓名
	private TextView tvPhone; // 电话
	private TextView tvArea; //地区
	private TextView tvAddress; //详细地址
	private ImageView imgSelect;
	
	private String selectID;
	
	public SelectAddressAdapter(Context context, ArrayList<AddressInfo> list, String selectID) {
		this.context = context;
		mAddressList = list;
		this.selectID = selectID;
	}

	@Override
	public int getCount() {
		return mAddressList.size();
	}

	@Override
	public AddressInfo getItem(int position) {
		return mAddressList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position also serves as the item ID.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		view = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_address_select, null);
		AddressInfo mAddress = mAddressList.get(position);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		tvPhone = (TextView) view.findViewById(R.id.tv_phone);
		tvArea = (TextView) view.findViewById(R.id.tv_area);
		tvAddress = (TextView)view.findViewById(R.id.tv_address);
		imgSelect = (ImageView) view.findViewById(R.id.img_select);
		tvName.setText(mAddress.getTrue_name());
		tvPhone.setText(mAddress.getMob_phone());
		tvArea.setText(mAddress.getArea_info());
		tvAddress.setText(mAddress.getAddress());
		// A null or empty selectID marks no row. INVISIBLE rather than GONE keeps the icon's
		// space, so marked and unmarked rows share one layout.
		if (!TextUtils.isEmpty(selectID) && selectID.equals(mAddress.getAddress_id())) {
			imgSelect.setVisibility(View.VISIBLE);
		} else {
			imgSelect.setVisibility(View.INVISIBLE);
		}
		return view;
	}
}
