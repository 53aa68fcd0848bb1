/*
 * Lists share targets, and each row shows the item's name and icon resource. The select flag
 * decides whether the text and icon are enabled and which gray background the row container gets.
 * Rows are recycled through a Holder kept in the view tag, and getView rewrites every field it
 * shows on each bind.
 */
package com.syvovio.smartalbum.createstory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

import java.util.List;

/**
 * 分享方式列表适配器
 *
 */
public class ShareAdapter extends BaseAdapter {
	public final String TAG = getClass().getSimpleName();
	private Context mContext;
	private List<ShareItem> mShareItems;

	public ShareAdapter(Context context, List<ShareItem> shareItems) {
		mContext = context;
		mShareItems = shareItems;
	}

	@Override
	public int getCount() {
		return mShareItems == null ? 0 : mShareItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mShareItems == null ? null : mShareItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.item_story_share, null);
			holder.name = (TextView) convertView.findViewById(R.id.share_text);
			holder.content = (RelativeLayout) convertView.findViewById(R.id.share_rl);
			holder.img = (ImageView) convertView.findViewById(R.id.share_img);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final ShareItem item = mShareItems.get(position);
		holder.name.setText(item.getName());
		// getImg must return a drawable resource id, since it goes straight to setImageResource.
		holder.img.setImageResource(item.getImg());
		
		// Every branch sets all three views, so a recycled row never keeps a previous item's
		// selection look.
		if (item.isSelect()) {
			holder.name.setEnabled(true);
			holder.content.setBackgroundResource(R.color.gray_f7);
			holder.img.setEnabled(true);
		} else {
			holder.name.setEnabled(false);
			holder.content.setBackgroundResource(R.color.gray_f4);
			holder.img.setEnabled(false);
		}

		return convertView;
	}

	class Holder {
		private TextView name;
		private RelativeLayout content;
		private ImageView img;
	}
}
