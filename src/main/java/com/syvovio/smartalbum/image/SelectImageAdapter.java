/*
 * Shows the images of one ImageGroup as selectable rows and looks up pictures that match a given
 * face. The selection lives in the app-wide MyApp.get().selectImages list, which holds items from
 * every group. Each group keeps its own selectAll flag and selectCount, and these are updated in
 * step with that list. After every change to the selection, the listener receives the new total.
 * foundImageForFace runs a native picture search and uses isContains to decide which matches are
 * new before it writes them to the face database.
 */
package com.syvovio.smartalbum.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.face.FaceDBHelper;
import com.syvovio.smartalbum.face.FaceItem;
import com.syvovio.smartalbum.widget.MyImageView;
import com.syvovio.smartalbum.widget.MyToast;
import com.gardanex.faceRec.HWFaceLib;
import com.gardanex.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectImageAdapter extends BaseAdapter {
	public final String TAG = getClass().getSimpleName();

	private Context mContext;
	private ImageGroup mGroup;
	private GroupSelectListener mListener;
	/**
	 * Upper limit on the total number of selected images across all groups; a value of zero or
	 * less means no limit, since every check requires mMaxNum > 0.
	 */
	private int mMaxNum;
	/**
	 * Scratch flag shared by getView and selectItem; it holds only the state of the last item
	 * handled.
	 */
	private boolean hasSelected = false;

	private Point mPoint = new Point(320, 320);
	
	/**
	 * The same list object is returned by every foundImageForFace call and is cleared at the start
	 * of each one, so the next search replaces what a caller holds.
	 */
	List<FaceItem> foundFaceList = new ArrayList<FaceItem>();

	public SelectImageAdapter(Context context, ImageGroup group, GroupSelectListener listener, int maxNum) {
		mContext = context;
		mGroup = group;
		mListener = listener;
		mMaxNum = maxNum;
	}

	/**
	 * An adapter built with a null group shows no rows until refresh supplies one.
	 */
	public int getCount() {
		return mGroup != null && mGroup.imageList != null ? mGroup.imageList.size() : 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Views are recycled, with their Holder kept in the tag, so every row rewrites the selection
	 * marks, the image and the listeners; otherwise the previous row's state would remain.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.item_image_select, null);
			holder.img = (MyImageView) convertView.findViewById(R.id.image_thumb);
			holder.bg = (ImageView) convertView.findViewById(R.id.image_bg);
			holder.selected = (ImageView) convertView.findViewById(R.id.image_select);
			holder.date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.interval = (TextView) convertView.findViewById(R.id.tv_interval);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		if (mGroup != null) {
			if (position < mGroup.imageList.size()) {
				final ImageItem item = mGroup.imageList.get(position);
				// The asynchronous callback shows its bitmap only while this tag still equals the
				// item's path, so a late load into a recycled row is dropped.
				holder.img.setTag(item.imagePath);
				// While selectAll is set, every row shows as selected without looking up the
				// shared list.
				if (mGroup.selectAll) {
					hasSelected = true;
				} else {
					hasSelected = MyApp.get().selectImages.contains(item);
				}
				holder.bg.setVisibility(hasSelected ? View.VISIBLE : View.GONE);
				holder.selected.setImageResource(hasSelected ? R.drawable.img_select : R.drawable.img_unselect);

				// while the list is scrolling, show a placeholder instead of loading thumbnails
				if (!SelectImageActivity.mScroll) {
					// A non-null return is shown at once; otherwise the bitmap arrives later
					// through the callback.
					Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(item.thumbnailPath, item.imagePath, mPoint, new NativeImageLoader.NativeImageCallBack() {
						public void onImageLoader(Bitmap bitmap, String path) {
							if (bitmap != null && item.imagePath.equals(holder.img.getTag()))
								holder.img.setImageBitmap(bitmap);
						}
					});
					if (bitmap != null) {
						holder.img.setImageBitmap(bitmap);
					}
					holder.date.setText(item.imageDate);
					holder.interval.setText(item.imageTimeInterval);
				} else {
					holder.img.setImageResource(R.drawable.img_null);
					holder.date.setText("");
					holder.interval.setText("");
				}

				holder.img.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						selectItem(holder, item);
					}
				});

				// A long press selects or clears the whole group.
				holder.img.setOnLongClickListener(new View.OnLongClickListener() {

					public boolean onLongClick(View arg0) {
						if (mGroup.selectAll) {
							mGroup.selectAll = false;
							mGroup.selectCount = 0;
							for (ImageItem item : mGroup.imageList) {
								if (MyApp.get().selectImages.contains(item)) {
									MyApp.get().selectImages.remove(item);
								}
							}
						} else {
							boolean canSelectAll = true;
							if (mMaxNum > 0) {
								// Selections held by other groups; for example, 10 selected in
								// total with 4 from this group leaves 6, and 6 plus a group of 8
								// exceeds a maximum of 12, so the group cannot be selected.
								int otherCount = MyApp.get().selectImages.size() - mGroup.selectCount;
								if (otherCount + mGroup.imageList.size() > mMaxNum) {
									canSelectAll = false;
								}
							}
							if (!canSelectAll) {
								MyToast.show(mContext, mContext.getString(R.string.image_select_maxnum, mMaxNum));
							} else {
								mGroup.selectAll = true;
								mGroup.selectCount = mGroup.imageList.size();
								for (ImageItem item : mGroup.imageList) {
									if (!MyApp.get().selectImages.contains(item)) {
										MyApp.get().selectImages.add(item);
									}
								}
							}
						}

						// Every row of the group changed, so all rows are redrawn before the new
						// total is reported.
						notifyDataSetChanged();
						mListener.onSelectCount(MyApp.get().selectImages.size());
						return true;
					}
				});
				holder.selected.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						selectItem(holder, item);
					}
				});
			}
		}

		return convertView;
	}

	/**
	 * The shared selection list is kept, so rows from the new group that were selected earlier
	 * still show as selected.
	 */
	public void refresh(ImageGroup group) {
		mGroup = group;
		notifyDataSetChanged();
	}

	/**
	 * Removes the item if it is selected; otherwise adds it unless the limit is reached, in which
	 * case a toast is shown and nothing changes. Only this row's views are updated, and the
	 * listener is called even when the selection was refused.
	 */
	public void selectItem(Holder holder, ImageItem item) {
		Log.d("", item.imagePath + "====>" + item.imageSize);
		hasSelected = MyApp.get().selectImages.contains(item);
		if (hasSelected) {
			MyApp.get().selectImages.remove(item);
			mGroup.selectCount--;
			// Removing any single item ends the group's select-all state.
			mGroup.selectAll = false;
			holder.bg.setVisibility(View.GONE);
			holder.selected.setImageResource(R.drawable.img_unselect);

		} else if (mMaxNum > 0 && MyApp.get().selectImages.size() >= mMaxNum) {
			MyToast.show(mContext, mContext.getString(R.string.image_select_maxnum, mMaxNum));
		} else {
			MyApp.get().selectImages.add(item);
			mGroup.selectCount++;
			holder.bg.setVisibility(View.VISIBLE);
			holder.selected.setImageResource(R.drawable.img_select);
		}

		mListener.onSelectCount(MyApp.get().selectImages.size());
	}
	/**
	 * Searches imageFloder for pictures matching faceItem.facePath, builds a FaceItem for each,
	 * inserts the ones not yet recorded under this face, and marks the face as compared. The list
	 * comes back empty when either path is empty, when the folder path contains the face
	 * directory, or when the search returns nonzero.
	 */
	public List<FaceItem> foundImageForFace(FaceItem faceItem, String imageFloder) {
		String strPic1 = faceItem.facePath;
    	// A one-element array lets the native call write back the number of results; it starts at
    	// 30, which is the capacity of strPicArray.
    	int[] pnPicNum = {30};
        String[] strPicArray = new String[pnPicNum[0]];
        int EPT;
    	foundFaceList.clear();
    	if (!TextUtils.isEmpty(imageFloder) && !TextUtils.isEmpty(strPic1)) {
    		
        	if (!imageFloder.endsWith("/")) {
        		imageFloder = imageFloder+"/";
			}
        	if (!imageFloder.contains(ConstData.FACE_DIR)) {
        		EPT = HWFaceLib.HWSearchPicsByPic(strPic1, imageFloder, strPicArray, pnPicNum);
                if (EPT == 0) {
                	List<String> dataSortList = new ArrayList<String>();
    				// Only the first pnPicNum[0] entries of the array are filled in.
    				if (pnPicNum[0] > 0) {
                    	for(int i=0; i<pnPicNum[0]; i++){
                    		dataSortList.add(strPicArray[i]);
                    	}
                	}
                	if (dataSortList.size() > 0) {
                		for (int i = 0; i < dataSortList.size(); i++) {
                			FaceItem fItem = new FaceItem();
                			fItem.facePath = dataSortList.get(i);
                			fItem.faceThumbnailPath = FileUtil.getFacePath(ConstData.FACE_DIR, fItem.facePath);
                			foundFaceList.add(fItem);
    					}
                		
                		for (int i = 0; i < foundFaceList.size(); i++) {
                			boolean isContains = isContains(foundFaceList.get(i), faceItem.faceId);
							if (!isContains) {
								// Each new match takes the id and name of the face being searched
								// before it is inserted.
								foundFaceList.get(i).faceId = faceItem.faceId;
								foundFaceList.get(i).faceName = faceItem.faceName;
								FaceDBHelper.instence(mContext).insertRecord(false, foundFaceList.get(i));	
							}
						}
                		// The face is marked as compared only when at least one match was found.
                		faceItem.faceIsCompare = 1;
                		FaceDBHelper.instence(mContext).updateRecord(true, faceItem);
					}
                	
                }
        	}
            
		}
    	return foundFaceList;
	}

	/**
	 * Returns true when the database already has a record for this path that either has
	 * faceIsAction set to 1 or belongs to faceId; a null item gives false.
	 */
	public boolean isContains(FaceItem fItem, String faceId) {
		boolean isContains = false;
		if (fItem == null) {
			return isContains;
		}
		
	 List<FaceItem> containsList = FaceDBHelper.instence(mContext).getImageRecordsByFacePath(fItem.facePath);
		if (containsList != null) {
			for (int i = 0; i < containsList.size(); i++) {
				if (containsList.get(i).faceIsAction == 1) {//do not search for action recognition
					isContains = true;
					break;
				}
				if (containsList.get(i).faceId.equals(faceId)) {
					isContains = true;
					break;
				}
			}
		}
		return isContains;
	}
	
	class Holder {
		private MyImageView img;
		private ImageView bg;
		private ImageView selected;
		private TextView date;
		private TextView interval;
	}
}
