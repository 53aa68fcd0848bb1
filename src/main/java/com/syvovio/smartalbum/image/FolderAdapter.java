/*
 * Shows an array of names and highlights every entry equal to mCurrentName with the selected color
 * and a visible check image; setNames and setCurrentName swap that state and redraw. Any layout
 * given must contain tv_name and img_select.
 */
package com.syvovio.smartalbum.image;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

/**
 * The names of a popup list (folders with their counts, cities; the TVs in DeviceAdapter); the
 * current one is marked.
 */
public class FolderAdapter extends BaseAdapter {
	private Context mContext;
	private int mLayout;
	private String[] mNames;
	private String mCurrentName;

	public FolderAdapter(Context context, String[] names, String currentName) {
		this(context, R.layout.item_folder, names, currentName);
	}

	/**
	 * Package-private so DeviceAdapter can supply its own layout.
	 */
	FolderAdapter(Context context, int layout, String[] names, String currentName) {
		mContext = context;
		mLayout = layout;
		mNames = names;
		mCurrentName = currentName;
	}

	void setNames(String[] names) {
		mNames = names;
		notifyDataSetChanged();
	}

	public void setCurrentName(String currentName) {
		mCurrentName = currentName;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null array counts as empty.
		return mNames == null ? 0 : mNames.length;
	}

	@Override
	public Object getItem(int position) {
		return mNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, mLayout, null);
		}
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
		ImageView imgSelect = (ImageView) convertView.findViewById(R.id.img_select);
		// Names are matched by equals, so duplicates are all marked and a null current name marks
		// none.
		boolean current = mNames[position].equals(mCurrentName);
		tvName.setText(mNames[position]);
		tvName.setTextColor(mContext.getResources().getColor(current ? R.color.text_selected : R.color.text_unselected));
		// INVISIBLE rather than GONE keeps the row width the same whether it is marked or not.
		imgSelect.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
