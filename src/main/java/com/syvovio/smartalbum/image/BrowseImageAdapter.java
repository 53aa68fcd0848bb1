/*
 * Feeds a grid with the images of one ImageGroup, drawing each cell's thumbnail, date and interval
 * text together with its selection marks. Selection lives in the static
 * BrowseImageActivity.deleteImages collection shared with the activity, and the group's selectAll
 * flag and selectCount are kept beside it; every selection change ends by reporting that
 * collection's size through GroupSelectListener.onSelectCount. A tap on a thumbnail or on its
 * check mark toggles one image through selectItem, and a long press toggles the whole group. All
 * of these act only while select mode is on, which refresh switches before redrawing.
 */
package com.syvovio.smartalbum.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.widget.MyImageView;

public class BrowseImageAdapter extends BaseAdapter{
	public final String TAG = getClass().getSimpleName();
	private Context mContext;
	private ImageGroup mGroup;
	private GroupSelectListener mListener;
	
	/**
	 * Scratch value recomputed for each cell in getView and for each tap in selectItem; it carries
	 * no state between calls.
	 */
	private boolean hasSelected = false;
	private boolean mSelectStatus = false;
		
	/**
	 * Requested thumbnail size handed to NativeImageLoader for every cell.
	 */
	private Point mPoint = new Point(320, 320);//缩略图大小
	
	public BrowseImageAdapter(Context context,ImageGroup group,GroupSelectListener listener,boolean selectStatus) 
	{
		mContext = context;
		mGroup = group;
		mListener = listener;
		mSelectStatus = selectStatus;
	}
	/**
	 * Caches a cell's child views so that recycled cells skip findViewById; it is stored as the
	 * cell view's tag.
	 */
	class Holder
	{
		private MyImageView img;
		private ImageView bg;
		private ImageView selected;
		private TextView date;
		private TextView interval;
	}
	@Override
	public int getCount() 
	{
		// A missing group or image list gives an empty grid, so getView is never asked for a cell.
		return (mGroup != null && mGroup.imageList != null) ? mGroup.imageList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final Holder itemHolder ;
		// Inflates the cell layout only when the grid offers no recycled view; otherwise the
		// holder saved in the view's tag is reused.
		if (convertView == null) 
		{
			itemHolder = new Holder();
			convertView = View.inflate(mContext, R.layout.item_image_select, null);
			itemHolder.img = (MyImageView) convertView.findViewById(R.id.image_thumb);
			itemHolder.bg = (ImageView) convertView.findViewById(R.id.image_bg);
			itemHolder.selected = (ImageView) convertView.findViewById(R.id.image_select);
			itemHolder.date = (TextView) convertView.findViewById(R.id.tv_date);
			itemHolder.interval = (TextView) convertView.findViewById(R.id.tv_interval);	
			convertView.setTag(itemHolder);
		} 
		else 
		{
			itemHolder = (Holder) convertView.getTag();
		}
		
		if((mGroup != null) && position<mGroup.imageList.size())
		{
			final ImageItem item = mGroup.imageList.get(position);

			// Tags the image view with its path so that a late asynchronous load can tell whether
			// the view still belongs to this item after recycling.
			itemHolder.img.setTag(item.imagePath);
			
			// Select-all marks every cell without consulting the shared collection; otherwise
			// membership in deleteImages decides.
			if(mGroup.selectAll)//全选
			{
				hasSelected = true;
			}
			else//单选
			{
				hasSelected = BrowseImageActivity.deleteImages.contains(item);
			}
			
			itemHolder.bg.setVisibility(hasSelected ? View.VISIBLE : View.GONE);
			// The check mark shows only in select mode, but the highlight background follows the
			// selection even outside it.
			itemHolder.selected.setVisibility(mSelectStatus ? View.VISIBLE : View.GONE);
			itemHolder.selected.setImageResource(hasSelected? R.drawable.img_select : R.drawable.img_unselect);
						
			// While the activity reports scrolling no load is started, and a placeholder image
			// with blank texts is shown instead.
			if(!BrowseImageActivity.mScroll){
			
				// A bitmap that is already available comes back at once; otherwise the callback
				// sets it later, but only if the view's tag still equals this item's path, because
				// the view may have been reused for another position in the meantime.
				Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(item.thumbnailPath, item.imagePath, mPoint, 
					new NativeImageLoader.NativeImageCallBack() 
					{
						@Override
						public void onImageLoader(Bitmap bitmap, String path) {
							if (bitmap != null && item.imagePath.equals(itemHolder.img.getTag())) 
							{
								itemHolder.img.setImageBitmap(bitmap);
							}
						}
					});
				
				if (bitmap != null) 
				{
					itemHolder.img.setImageBitmap(bitmap);
				}	
				itemHolder.date.setText(item.imageDate);
				itemHolder.interval.setText(item.imageTimeInterval);
			}else{
				itemHolder.img.setImageResource(R.drawable.img_null);
				itemHolder.date.setText("");
				itemHolder.interval.setText("");
			}
			
			itemHolder.img.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if(mSelectStatus)
					{
						selectItem(itemHolder, item);
					}
				}
			});
			// Long press flips the whole group: clearing removes each of its images from
			// deleteImages and zeroes selectCount, selecting adds each missing one and sets
			// selectCount to the list size. notifyDataSetChanged then redraws every cell, and
			// returning true consumes the press so no click follows it.
			itemHolder.img.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if(mSelectStatus)
					{
						if(mGroup.selectAll)//全选
						{
							mGroup.selectAll = false;
							mGroup.selectCount = 0;
							for(ImageItem  tempImageItem: mGroup.imageList)
							{
								if(BrowseImageActivity.deleteImages.contains(tempImageItem))
								{
									BrowseImageActivity.deleteImages.remove(tempImageItem);
								}
							}
						}
						else
						{
							mGroup.selectAll = true;
							mGroup.selectCount = mGroup.imageList.size();
							for(ImageItem  tempImageItem: mGroup.imageList)
							{
								if(!BrowseImageActivity.deleteImages.contains(tempImageItem))
								{
									BrowseImageActivity.deleteImages.add(tempImageItem);
								}
							}
						}
						notifyDataSetChanged();
						mListener.onSelectCount(BrowseImageActivity.deleteImages.size());
					}
					
					return true;
				}
			});
			
			itemHolder.selected.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					 if(mSelectStatus)
					 {
						 selectItem(itemHolder, item);
					 }
				}
			});
		}
		
		return convertView;
	}
	
	public void refresh(boolean selectStatus)
	{
		mSelectStatus = selectStatus;
		notifyDataSetChanged();
	}
	
	/**
	 * Toggles one image in deleteImages and updates the given holder's views directly instead of
	 * redrawing the grid. Removing also clears selectAll because the group is no longer fully
	 * selected, while adding never sets it, even when the last unselected image is picked.
	 */
	public void selectItem(Holder holder,ImageItem item)//单选
	{
		hasSelected = BrowseImageActivity.deleteImages.contains(item);
		if(hasSelected)//点击已经被选中的图片
		{
			BrowseImageActivity.deleteImages.remove(item);
			mGroup.selectCount--;
			mGroup.selectAll = false;
			holder.bg.setVisibility(View.GONE);
			holder.selected.setVisibility(View.VISIBLE);
			holder.selected.setImageResource(R.drawable.img_unselect);
		}
		else//点击还未被选中的图片 
		{
			BrowseImageActivity.deleteImages.add(item);
			mGroup.selectCount++;
			holder.bg.setVisibility(View.VISIBLE);
			holder.selected.setVisibility(View.VISIBLE);
			holder.selected.setImageResource(R.drawable.img_select);
		}
		mListener.onSelectCount(BrowseImageActivity.deleteImages.size());
	}

	
}
