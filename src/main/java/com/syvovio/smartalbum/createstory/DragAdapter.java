/*
 * Backs a reorderable, deletable list of story bricks that the caller owns and that is edited in
 * place. getView inflates a new row for each position: a type 1 brick shows a thumbnail, fetched
 * by the cache loader for http URLs and by NativeImageLoader for local paths, and any other brick
 * shows its text. exchange moves one brick and marks the drop slot, so the next render of that
 * slot draws it blank and selected. setRemove marks a slot to draw blank, and remove then deletes
 * it; each of these calls notifyDataSetChanged so the list redraws.
 */
package com.syvovio.smartalbum.createstory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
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

// 图片删除、交换适配器
public class DragAdapter extends BaseAdapter {

    private static final String TAG = "DragAdapter";
    /** 是否显示底部的ITEM */
    private boolean isItemShow = false;
    private Context context;
    /** 控制的postion */
    private int holdPosition;
    /** 是否改变 */
    private boolean isChanged = false;
    /** 是否显示最后一项 */
    boolean isVisible = true;
    /** 可以拖动的列表 */
    public List<StoryBrick> channelList;
    /** 要删除的position */
    public int remove_position = -1;
	private ImageLoader mImageLoader;

    public DragAdapter(Context context, List<StoryBrick> datas, ImageLoader imageLoader) {
        this.context = context;
        this.channelList = datas;
        this.mImageLoader = imageLoader;
    }

    public int getCount() {
        return (channelList == null) ? 0 : channelList.size();
    }

    public StoryBrick getItem(int position) {
        // Returns null only for a null or empty list; an out-of-range index on a non-empty list
        // still throws from List.get.
        return (channelList == null || channelList.size() == 0) ? null
                : channelList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored and every call inflates a fresh row, so no state from an earlier
        // row carries over.
        View view = LayoutInflater.from(context).inflate(R.layout.item_storybrick_sort, null);
        TextView item_text = (TextView) view.findViewById(R.id.text_item);
        final ImageView item_img = (ImageView) view.findViewById(R.id.img_item);
        View item_view = view.findViewById(R.id.rl_subscribe);
        
        StoryBrick channel = getItem(position);
        // 类型1为图片
        if(channel.getType() == 1){
        	item_text.setText("");
        	item_img.setVisibility(View.VISIBLE);
        	// Placeholder that stays until a loader delivers the real bitmap.
        	item_img.setImageResource(R.drawable.net_img_null);
        	String imgUrl = channel.getData();
        	if(imgUrl.startsWith("http://")){ 
        		// Remote images get the shared option suffix from EditStoryActivity appended
        		// before the cache loader fetches them at size 100.
        		mImageLoader.DisplayImage(imgUrl + EditStoryActivity.mImgOption, item_img, true, true, 100);
        	}else{
        		// Local paths are decoded at 100x100; a non-null return is an immediate hit and is
        		// set at once, otherwise the callback sets the bitmap when decoding finishes.
        		Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(null, imgUrl,
        				new Point(100, 100), new NativeImageLoader.NativeImageCallBack() {
        					@Override
        					public void onImageLoader(Bitmap bitmap, String imagePath) {
        						if(bitmap != null){
        							item_img.setImageBitmap(bitmap);
        						}
        					}
        				});
			if(bitmap != null){
				item_img.setImageBitmap(bitmap);
			}
		}
        }else{
        	item_text.setText(channel.getData());
        }
        // Blanks the drop slot once after a drag so it looks like an empty target; isChanged is
        // reset here so later redraws show the real content again.
        if ((isChanged) && (position == holdPosition) && (!isItemShow)) {
            item_text.setText("");
            item_img.setVisibility(View.GONE);
            item_view.setSelected(true);
            item_view.setEnabled(true);
            isChanged = false;
        }
        if (!isVisible && (position == -1 + channelList.size())) {
            item_text.setText("");
            item_img.setVisibility(View.GONE);
            item_view.setSelected(true);
            item_view.setEnabled(true);
        }
        // A pending removal is drawn empty but stays in the list until remove() runs.
        if(remove_position == position){
        	item_text.setText("");
        	item_img.setVisibility(View.GONE);
        }
        return view;
    }

    /** 添加一项 */
    public void addItem(StoryBrick channel) {
        channelList.add(channel);
        notifyDataSetChanged();
    }

     /**拖动变更排序*/
    public void exchange(int dragPostion, int dropPostion) {
        holdPosition = dropPostion;
        StoryBrick dragItem = getItem(dragPostion);
        // The +1 offsets account for the index shift caused by the insert. Example on [A,B,C,D],
        // drag 1 to 3: add at 4 gives [A,B,C,D,B], then remove 1 gives [A,C,D,B]. Drag 3 to 1: add
        // at 1 gives [A,D,B,C,D], then remove 4 gives [A,D,B,C].
        if (dragPostion < dropPostion) {
            channelList.add(dropPostion + 1, dragItem);
            channelList.remove(dragPostion);
        } else {
            channelList.add(dropPostion, dragItem);
            channelList.remove(dragPostion + 1);
        }
        isChanged = true;
        notifyDataSetChanged();
    }
     
    // 获取列表
    public List<StoryBrick> getChannnelLst() {
        return channelList;
    }

      /** 设置删除的position */
    public void setRemove(int position) {
        remove_position = position;
        notifyDataSetChanged();
    }
    
    // 删除要删除的一项
    public void remove() {
        // Requires an earlier setRemove with a valid index; with -1, List.remove throws.
        channelList.remove(remove_position);
        remove_position = -1;
        notifyDataSetChanged();
    }

    public void setListDate(List<StoryBrick> list) {
        // Replaces the list reference without notifying, so the caller has to call
        // notifyDataSetChanged for the change to show.
        channelList = list;
    }
    
    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public void setShowDropItem(boolean show) {
        isItemShow = show;
    }
    
}
