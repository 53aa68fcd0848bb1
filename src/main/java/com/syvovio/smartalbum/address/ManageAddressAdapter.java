/*
 * Binds each AddressInfo in the list it is given to a row showing name, phone, region, street and
 * default state. A Holder cached in the view tag lets recycled rows skip findViewById. The three
 * row buttons do not act themselves; they pass the address ID, or for edit the whole address as a
 * JSON string, to the AddressListener supplied by the owner.
 */
package com.syvovio.smartalbum.address;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;

import java.util.ArrayList;

public class ManageAddressAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * The caller's list itself, not a copy; the caller refills it and calls notifyDataSetChanged.
	 */
	private ArrayList<AddressInfo> mAddressesList;
	private AddressListener mListener;

	public ManageAddressAdapter(Context context,
								ArrayList<AddressInfo> address, AddressListener listener) {
		mContext = context;
		mAddressesList = address;
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mAddressesList.size();
	}

	@Override
	public AddressInfo getItem(int position) {
		return mAddressesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the ID.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext,
					R.layout.item_address_manage, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvPhone = (TextView) convertView.findViewById(R.id.tv_phone);
			holder.tvArea = (TextView) convertView.findViewById(R.id.tv_area);
			holder.tvAddress = (TextView) convertView
					.findViewById(R.id.tv_address);
			holder.imgDefault = (ImageView) convertView
					.findViewById(R.id.img_default);
			holder.tvDefault = (TextView) convertView
					.findViewById(R.id.tv_default);
			holder.layoutDefault = (LinearLayout) convertView
					.findViewById(R.id.layout_default);
			holder.layoutEdit = (LinearLayout) convertView
					.findViewById(R.id.layout_edit);
			holder.layoutDelete = (LinearLayout) convertView
					.findViewById(R.id.layout_delete);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final AddressInfo mAddress = mAddressesList.get(position);

		String name = mAddress.getTrue_name();
		// Names longer than eight characters are cut; for example, a ten-character name shows its
		// first eight characters followed by "...".
		if (name.length() > 8) {
			name = name.substring(0, 8) + "...";
		}
		holder.tvName.setText(name);
		holder.tvPhone.setText(mAddress.getMob_phone());
		holder.tvArea.setText(mAddress.getArea_info());
		holder.tvAddress.setText(mAddress.getAddress());
		// Only "0" (not default, offered as settable) and "1" (current default, with its icon and
		// text made unclickable) are handled.
		if (mAddress.getIs_default().equals("0")) {
			holder.tvDefault.setText(R.string.address_set_default);
			holder.imgDefault.setImageResource(R.drawable.icon_address_normal);
			holder.imgDefault.setClickable(true);
			holder.tvDefault.setClickable(true);
		} else if (mAddress.getIs_default().equals("1")) {
			holder.imgDefault.setImageResource(R.drawable.icon_address_default);
			holder.tvDefault.setText(R.string.address_is_default);
			holder.imgDefault.setClickable(false);
			holder.tvDefault.setClickable(false);
		}

		// Listeners are set again on every bind because the row may be recycled and must act on
		// the address at this position.
		holder.layoutDefault.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mListener.onDefault(mAddress.getAddress_id());
			}
		});
		holder.layoutEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The address is serialized so the edit screen can rebuild it from the
				// "shipping_address" extra.
				JSONObject job=(JSONObject)JSONObject.toJSON(mAddress);
				mListener.onEdit(job.toJSONString());
			}
		});
		holder.layoutDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mListener.onDelete(mAddress.getAddress_id());
			}
		});

		return convertView;
	}

	/**
	 * Implemented by the hosting activity; onEdit receives JSON text, while the other two receive
	 * the address ID.
	 */
	public interface AddressListener {
		void onDefault(String addressID);

		void onDelete(String addressID);

		void onEdit(String addressInfo);
	}

	/**
	 * Holds one row's views and is stored as that row's tag.
	 */
	class Holder {
		private TextView tvName, tvPhone, tvArea, tvAddress, tvDefault;
		private ImageView imgDefault;
		private LinearLayout layoutDefault, layoutEdit, layoutDelete;
	}
}
