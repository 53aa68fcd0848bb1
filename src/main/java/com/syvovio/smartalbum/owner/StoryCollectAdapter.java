/*
 * Feeds a list view with story items, inflating one row per item and reusing rows through a view
 * holder kept in each row's tag. Each row shows a title and content with "<br>" removed, a cover
 * loaded asynchronously by ImageLoader, and a select icon that is visible only in edit mode and
 * reflects the item's selected state.
 */
package com.syvovio.smartalbum.owner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.imagecache.ImageLoader;

import java.util.List;

public class StoryCollectAdapter extends BaseAdapter {
	public final String TAG = getClass().getSimpleName();
	private List<StoryCollectItem> mStoryItems;
	private Context mContext;
	private ImageLoader mImageLoader;
	private boolean isEdit = false;
    private String mImgOption = "?op=imageView2&mode=1&quality=50&height=150&width=150";

	public StoryCollectAdapter(Context context, List<StoryCollectItem> list){
		mContext = context;
		mStoryItems = list;
		// The loader is built for 150-pixel images, and its cache is cleared every time an adapter
		// is constructed.
		mImageLoader = new ImageLoader(mContext, 150);
		mImageLoader.clearCache();
	}

	public boolean isEdit() {
		return isEdit;
	}

	/**
	 * This only stores the flag. Rows pick it up the next time getView runs, so callers must
	 * refresh the list after changing it.
	 */
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	@Override
	public int getCount() {
		return mStoryItems == null ? 0 : mStoryItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mStoryItems == null ? null : mStoryItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids do not stay attached to an item when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext,
					R.layout.item_story_collection, null);
			holder.selectImg = (ImageView) convertView
					.findViewById(R.id.select_iv);
			holder.coverImg = (ImageView) convertView
					.findViewById(R.id.cover_iv);
			holder.titleTV = (TextView) convertView
					.findViewById(R.id.title_tv);
			holder.contentTV = (TextView) convertView
					.findViewById(R.id.content_tv);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		StoryCollectItem storyItem = mStoryItems.get(position);
		if (isEdit) {
			holder.selectImg.setVisibility(View.VISIBLE);
		} else {
			holder.selectImg.setVisibility(View.GONE);
		}
		if (storyItem.isSelect()) {
			holder.selectImg.setImageResource(R.drawable.img_select);
		} else {
			holder.selectImg.setImageResource(R.drawable.img_unselect);
		}
		
		holder.titleTV.setText(storyItem.getTitle().replace("<br>", ""));
		holder.contentTV.setText(storyItem.getContent().replace("<br>", ""));

		// The cover is reset to the placeholder first, because a recycled row still holds the
		// previous item's cover until the new one loads.
		holder.coverImg.setImageResource(R.drawable.net_img_null);
		mImageLoader.DisplayImage(storyItem.getCover() + mImgOption,
				holder.coverImg, true, true, 150);
		return convertView;
	}

	class Holder {
		private ImageView selectImg;
		private ImageView coverImg;
		private TextView titleTV;
		private TextView contentTV;
	}

}
