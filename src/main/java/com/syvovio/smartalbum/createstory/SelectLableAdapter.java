/*
 * Shows story category items as labels whose look follows each item's select flag. A selected
 * label is disabled and gets the selected background; any other label is enabled and gets the
 * normal one. Rows are recycled through a Holder kept in the view tag.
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
 * 故事分类列表适配器
 *
 */
public class SelectLableAdapter extends BaseAdapter {
	public final String TAG = getClass().getSimpleName();
	private Context mContext;
	private List<LableItem> mLableItems;

	public SelectLableAdapter(Context context, List<LableItem> lableItems) {
		mContext = context;
		mLableItems = lableItems;
	}

	@Override
	public int getCount() {
		return mLableItems == null ? 0 : mLableItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mLableItems == null ? null : mLableItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Only a new row is inflated; a recycled row gets its Holder back from the tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.item_storylable_select, null);
			holder.lable = (TextView) convertView.findViewById(R.id.lable_tv);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final LableItem item = mLableItems.get(position);
		holder.lable.setText(item.getName());
		
		// Both branches set the enabled state and the background, so a recycled row never keeps
		// the previous item's look.
		if (item.isSelect()) {
			holder.lable.setEnabled(false);
			holder.lable.setBackgroundResource(R.drawable.story_selectlable_p);
		} else {
			holder.lable.setEnabled(true);
			holder.lable.setBackgroundResource(R.drawable.story_selectlable_n);
		}

		return convertView;
	}

	class Holder {
		private TextView lable;
	}
}
