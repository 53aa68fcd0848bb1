/*
 * Renders story bricks in a list. A null brick becomes an empty left-aligned text row, type 0
 * shows its text with the brick's alignment, and type 1 shows an image. Images load only while the
 * adapter is not busy, so the caller can pause loading with setBusy and redraw afterwards. Remote
 * URLs go through the cache loader and local paths through NativeImageLoader. Rows are recycled
 * through MyHolder, whose imgPath records which local path the row wants now, so a late callback
 * for an earlier item is dropped.
 */
package com.syvovio.smartalbum.createstory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.image.NativeImageLoader;
import com.syvovio.smartalbum.imagecache.ImageLoader;
import com.syvovio.smartalbum.storysquare.StoryBrick;

import java.util.List;

public class StroyBrickAdapter extends BaseAdapter{
	private Context mContext;
	private List<StoryBrick> mList;
	private ImageLoader mImageLoader;
	private boolean isBusy = false;

	public StroyBrickAdapter(Context mContext, List<StoryBrick> mList, ImageLoader imageLoader) {
		this.mContext = mContext;
		this.mList = mList;
		this.mImageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		// Unlike the other adapters, there is no null guard here; mList must be non-null.
		return mList.size();
	}
	
	/**
	 * While busy, image rows are bound without loading; the caller has to redraw after
	 * setBusy(false) to fill them.
	 */
	public void setBusy(boolean busy){
		this.isBusy = busy;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MyHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_story_brick, null);
			holder = new MyHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.story_img);
			holder.textView = (TextView) convertView.findViewById(R.id.story_text);
			convertView.setTag(holder);
		} else {
			holder = (MyHolder) convertView.getTag();
		}
		
		// Cleared first so a callback still pending for this recycled row's previous item no
		// longer matches.
		holder.imgPath = null;
		final StoryBrick sb = mList.get(position);
		if(sb == null){
			holder.imageView.setVisibility(View.GONE);
			holder.textView.setGravity(Gravity.LEFT);
			holder.textView.setVisibility(View.VISIBLE);
			holder.textView.setText("");
		}else{
			int sbtype = sb.getType();
			// 类型0为文字，1为图片
			if(sbtype == 0){
				holder.imageView.setVisibility(View.GONE);
				holder.textView.setVisibility(View.VISIBLE);
				holder.textView.setText(sb.getData());
				holder.textView.setGravity(sb.getContentAlign());
			}else if(sbtype == 1){
				holder.textView.setVisibility(View.GONE);
				// Clears any old bitmap so a recycled row shows no stale image, including while
				// busy.
				holder.imageView.setImageBitmap(null);
				holder.imageView.setVisibility(View.VISIBLE);
				final String imgUrl = sb.getData();
				if(!isBusy){
					holder.imageView.setImageResource(R.drawable.net_img_null);
					if(imgUrl.startsWith("http://")){ 
						// Remote images get the shared option suffix appended and are requested at
						// size 500.
						mImageLoader.DisplayImage(imgUrl + EditStoryActivity.mImgOption, holder.imageView, true, true, 500);
					}else{
						// Records the wanted path before starting the load so the callback can
						// check it.
						holder.imgPath = imgUrl;
						Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(null, imgUrl,
								new Point(300, 300), new NativeImageLoader.NativeImageCallBack() {
									@Override
									public void onImageLoader(Bitmap bitmap, String imagePath) {
										// Example: a row bound to a.jpg is rebound to b.jpg before
										// a.jpg decodes; imgPath is now b.jpg, so the a.jpg
										// callback skips the set.
										if(bitmap != null && imgUrl.equals(holder.imgPath)){
											holder.imageView.setImageBitmap(bitmap);
										}
									}
								});
						if(bitmap != null){
							holder.imageView.setImageBitmap(bitmap);
						}
					}
				}
			}
		}
		return convertView;
	}

	@Override
	public Object getItem(int index) {
		return mList.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class MyHolder {
		ImageView imageView;
		TextView textView;
		String imgPath;
	}
}
