/*
 * Shows a list of label strings, one TextView row per string, and reuses recycled rows through a
 * Holder kept in the view tag.
 */
package com.syvovio.smartalbum.createstory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

import java.util.List;

/**
 * 标签列表适配器
 *
 */
public class LableAdapter extends BaseAdapter {
	public final String TAG = getClass().getSimpleName();
	private Context mContext;
	private List<String> mLableItems;

	public LableAdapter(Context context, List<String> lableItems) {
		mContext = context;
		mLableItems = lableItems;
	}

	@Override
	public int getCount() {
		return mLableItems == null ? 0 : mLableItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null only when no list was given; getView indexes the list without that check.
		return mLableItems == null ? null : mLableItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Only a new row is inflated and searched for its TextView; a recycled row gets its Holder
		// back from the tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.item_storylable_select, null);
			holder.lable = (TextView) convertView.findViewById(R.id.lable_tv);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final String item = mLableItems.get(position);
		holder.lable.setText(item);

		return convertView;
	}

	class Holder {
		private TextView lable;
	}
}
