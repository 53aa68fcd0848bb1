/*
 * Scans the device media store for images larger than minFileSize and builds ImageItem records in
 * the shared MyApp.get().allImages list. It also offers helpers that group, filter and look up
 * those items. getImageData first loads a thumbnail map keyed by image id, then walks the image
 * rows newest-first, attaching each row's thumbnail path, formatted date and relative-age label,
 * and starting a geo lookup for images with coordinates. The grouping methods read allImages or a
 * caller's list and return new ImageGroup or MonthGroup lists without changing the items.
 * setContext must run before any scan because the content resolver is only assigned there, and
 * listeners are told when a scan finishes and while and after deleteImage runs.
 */
package com.syvovio.smartalbum.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.TextUtils;
import android.util.Log;

import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.footprint.GeoUtil;
import com.syvovio.smartalbum.imagecache.MonthGroup;
import com.syvovio.smartalbum.tools.NetUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageSet {
	public final String TAG = getClass().getSimpleName();
	private static ImageSet instance;
	/**
	 * Returned by both getDateByMillionSecond overloads when the time string cannot be parsed;
	 * getLocalImage skips the age label when it sees this value.
	 */
	public static final String UnknownDate = "未知日期";
	/**
	 * Static and shared by every caller. Month and day are unpadded and seconds are included, so
	 * date groups built from imageDate only join images whose formatted second is identical.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm:ss");
	/**
	 * Used by getLocalImage only for the date string passed to the geo lookup.
	 */
	public static SimpleDateFormat geosdf = new SimpleDateFormat("yyyy年MM月dd日");
	/**
	 * Size threshold in bytes for the media query: 50 * 1024 = 51200, and only rows with SIZE
	 * strictly greater are returned.
	 */
	public static long minFileSize = 50 * 1024L;
	private android.content.ContentResolver cr;
	/**
	 * Maps the media-store image id, as a decimal string, to its thumbnail file path; getThumbnail
	 * rebuilds it on every scan.
	 */
	public HashMap<String, String> thumbImages = new HashMap<String, String>();
	/**
	 * Keyed by listener name, so registering a second listener under the same name replaces the
	 * first.
	 */
	public HashMap<String, ScanListener> scanListenerMap = new HashMap<String, ImageSet.ScanListener>();
	public List<AddListener> addListenerList = new ArrayList<AddListener>();
	public List<DeleteListener> deleteListenerList = new ArrayList<DeleteListener>();
	private Context mContext;

	private ImageSet() {
	}

	/**
	 * Creates the single instance lazily on the first call; later calls return the same object and
	 * its accumulated state.
	 */
	public static ImageSet getInstance() {
		if (instance == null)
			instance = new ImageSet();
		return instance;
	}
	
	/**
	 * Only the first context passed is kept and later calls are ignored, so the resolver stays
	 * tied to that first context.
	 */
	public void setContext(Context context){
		if(mContext == null){
			mContext = context;
			cr = mContext.getContentResolver();
		}
	}

	/**
	 * Thumbnails are loaded before images because getLocalImage looks each image id up in
	 * thumbImages; reversing the order would leave thumbnailPath unset for images on a fresh scan.
	 */
	public void getImageData() {
		long startTime = System.currentTimeMillis();
		getThumbnail();
		getLocalImage();
		long endTime = System.currentTimeMillis();
		Log.v(TAG, "scan time====>" + (endTime - startTime) / 1 + "ms");
	}

	private void getThumbnail() {
		// Cleared first so ids from a previous scan do not survive; if the query fails or returns
		// no rows, the map stays empty and images get no thumbnail path.
		thumbImages.clear();
		final String[] projection = { Thumbnails._ID, Thumbnails.IMAGE_ID, Thumbnails.DATA };
		Cursor cur = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
		try {
			if (cur != null) {
				if (cur.moveToFirst()) {
					int image_idColumn = cur.getColumnIndex(Thumbnails.IMAGE_ID);
					int dataColumn = cur.getColumnIndex(Thumbnails.DATA);
					do {
						int image_id = cur.getInt(image_idColumn);
						String image_path = cur.getString(dataColumn);					
						// If several thumbnail rows share an image id, the last row read wins.
						thumbImages.put(image_id + "", image_path);
					} while (cur.moveToNext());
				}
			}
		} catch (Exception e) {
		}finally{
			if(cur != null)
				cur.close();
		}
	}

	public void getLocalImage() {
		final String[] columns = new String[] { Images.Media._ID, Media.DATA, Media.DISPLAY_NAME, Media.SIZE,
				Media.DATE_MODIFIED, Media.LATITUDE, Media.LONGITUDE };
		final String orderBy = Media.DATE_MODIFIED + " desc";
		// Selects rows whose SIZE is above minFileSize, newest DATE_MODIFIED first, so allImages
		// is filled in descending modification order.
		Cursor cur = cr.query(Media.EXTERNAL_CONTENT_URI, columns, Media.SIZE + " > ? ", new String[] { Long.toString(minFileSize) }, orderBy);		
		// The existing shared list is reused rather than replaced, so anyone holding a reference
		// to it sees it emptied and refilled.
		if (MyApp.get().allImages == null)
			MyApp.get().allImages = new ArrayList<ImageItem>();
		else
			MyApp.get().allImages.clear();
		
		try {
			if (cur != null) {
				if (cur.moveToFirst()) {
					int IdIndex = cur.getColumnIndexOrThrow(Media._ID);
					int nameIndex = cur.getColumnIndexOrThrow(Media.DISPLAY_NAME);
					int pathIndex = cur.getColumnIndexOrThrow(Media.DATA);
					int sizeIndex = cur.getColumnIndexOrThrow(Media.SIZE);
					int timeIndex1 = cur.getColumnIndexOrThrow(Media.DATE_MODIFIED);
					int latiIndex = cur.getColumnIndexOrThrow(Media.LATITUDE);
					int longIndex = cur.getColumnIndexOrThrow(Media.LONGITUDE);
					
					do {
						String _id = cur.getString(IdIndex);
						String name = cur.getString(nameIndex);
						String path = cur.getString(pathIndex);
						String size = cur.getString(sizeIndex);
						String time1 = cur.getString(timeIndex1);
						String latitude = cur.getString(latiIndex);
						String longitude = cur.getString(longIndex);
						
						// Rows without a file path, and rows inside the app's own working folders,
						// are dropped before an ImageItem is built.
						if(TextUtils.isEmpty(path))
							continue;
						if(isFileInAppDir(path))
							continue;
						
						ImageItem imageItem = new ImageItem();
						imageItem.imageId = _id;
						imageItem.imageName = name;
						imageItem.imagePath = path;
						imageItem.imageSize = size;
						// DATE_MODIFIED is in seconds, and appending three zeros turns it into a
						// millisecond string: 1500000000 becomes 1500000000000. A null column
						// gives null000, which fails to parse, so imageDate becomes UnknownDate
						// and no age label is set.
						imageItem.imageTime = time1 + "000";
						imageItem.imageDate = getDateByMillionSecond(imageItem.imageTime);
						if (!UnknownDate.equals(imageItem.imageDate))
							imageItem.imageTimeInterval = getTimeInterval(Long.parseLong(imageItem.imageTime), System.currentTimeMillis());
						// thumbnailPath stays null when no thumbnail row exists for this id.
						if (thumbImages.containsKey(_id))
							imageItem.thumbnailPath = thumbImages.get(_id);

						// The item is added before its coordinates are set; because the same
						// object is stored, those later assignments still show in allImages.
						addImage(imageItem, false);
						
						// Coordinates are stored on the item only when both are present and the
						// network is usable; otherwise imageLatitude and imageLongitude stay unset
						// even when the row has them.
						if(!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude) && NetUtil.canUseNet(mContext)){
								imageItem.imageLatitude = latitude;
								imageItem.imageLongitude = longitude;
								// A path that already has a geo record is not looked up again, so
								// a rescan only requests images not seen before.
								if(!GeoUtil.getInstance().hasGeoRecord(path)){
									GeoUtil.getInstance().getGeoInfo(path, getDateByMillionSecond(imageItem.imageTime,geosdf), latitude, longitude);
								}
						}
					} while (cur.moveToNext());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception====>" + e.toString());
		} finally {
			if (cur != null) {
				Log.v(TAG, "cur count====>" + cur.getCount());	
				cur.close();
			}
			// Runs in finally, so scan listeners hear that the scan is done even after an
			// exception or a null cursor.
			notifyAllScanListener();
		}
	}
	
	/**
	 * Matches each folder constant as a substring anywhere in the path, not only as a prefix.
	 */
	private boolean isFileInAppDir(String path){	
		if(path.contains(ConstData.FACE_DIR) ||
				path.contains(ConstData.COMPRESS_DIR) ||
				path.contains(ConstData.SAVE_DIR) ||
				path.contains(ConstData.ALBUM_DIR) ||
				path.contains(ConstData.BACKGROUD_DIR) ||
				path.contains(ConstData.TEMPLATE_DIR) ||
				path.contains(ConstData.THUMBNAIL_DIR))
			return true;
		else
			return false;
	}
	
	private void testGeo(){
		String[][] latlng = {{"22.823836","108.36214"},{"29.650214","91.051604"},
				{"41.006844","85.029306"},{"38.479965","106.245588"},{"40.848552","111.755356"},
				{"39.916042","116.383284"},{"31.229635","121.456378"},{"39.109052","117.175156"},
				{"29.614463","106.555153"},{"22.283687","114.169164"},{"22.144275","113.576922"},
				{"23.815314","121.055824"}};
		int len = latlng.length;
		for(int i=0;i<len;i++){
			try{
				ImageItem item = MyApp.get().allImages.get(i);
				GeoUtil.getInstance().getGeoInfo(item.imagePath, item.imageDate, latlng[i][0], latlng[i][1]);
			}
			catch(Exception e){}
		}
	}

	/**
	 * Parses time as epoch milliseconds and formats it with the shared sdf; any parse failure,
	 * including a null string, returns UnknownDate instead of throwing.
	 */
	public String getDateByMillionSecond(String time) {
		String result = UnknownDate;

		try {
			Date date = new Date(Long.parseLong(time));
			result = sdf.format(date);
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Same as the one-argument form, but formats with the caller's pattern; the parameter shadows
	 * the static sdf.
	 */
	public String getDateByMillionSecond(String time,SimpleDateFormat sdf) {
		String result = UnknownDate;

		try {
			Date date = new Date(Long.parseLong(time));
			result = sdf.format(date);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Turns a position inside the named group into an index in the flattened list by adding the
	 * sizes of all groups before it. With group sizes 3, 5 and 2 and position 4 in the second
	 * group, the result is 3 + 4 = 7. A null list gives -1, and an unknown name gives the total
	 * item count, here 10.
	 */
	public int getGroupListPosByGroupPos(List<ImageGroup> groupList, String groupName, int position) {
		Log.v(TAG, "position in " + groupName + "====>" + position);
		int pos = -1;
		if (groupList != null) {
			pos = 0;
			for (int i = 0; i < groupList.size(); i++) {
				if (groupName.equals(groupList.get(i).groupName)) {
					pos += position;
					break;
				}
				pos += groupList.get(i).imageList.size();
			}
		}
		Log.v(TAG, "pos in groupList====>" + pos);

		return pos;
	}

	/**
	 * Progress is reported 1-based before each file is handled, for example onDoing(1, 3) for the
	 * first of three items.
	 */
	public void deleteImage(Context context, List<ImageItem> deleteList) {
		for (int i = 0, count = deleteList.size(); i < count; i++) {
			notifyAllDeleteListener(i+1, count);
			ImageItem item = deleteList.get(i);
			String filePath = item.imagePath;
			File file = new File(filePath);
			// Removed from allImages by equals; an item not in the shared list only logs false,
			// and its file is still deleted.
			boolean flag = MyApp.get().allImages.remove(item);
			Log.e(TAG, "allImages delete====>"+flag);
			file.delete();
			
			GeoUtil.getInstance().deleteImage(filePath);
			
			// rescan the deleted path so the media store drops its entry
			MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
				// Called asynchronously when the scan of the path completes, possibly after
				// deleteImage has returned; it only logs the path and the uri.
				@Override
				public void onScanCompleted(String path, Uri uri) {
					Log.v("", "delete path====>"+path);
					Log.v("","delete uri====>"+uri);
				}
			});
			
		}
		
		// onDone fires once after every file has been handed to the scanner, not after the scans
		// complete.
		notifyAllDeleteListener();
		
		// Empties the caller's own list, so afterwards it no longer holds the deleted items.
		deleteList.clear();
	}
	
	/**
	 * With addFirstPos the item goes to index 0, otherwise it is appended; allImages must already
	 * exist, which getLocalImage ensures.
	 */
	public void addImage(ImageItem imageItem, boolean addFirstPos){
		if (addFirstPos)
			MyApp.get().allImages.add(0, imageItem);
		else
			MyApp.get().allImages.add(imageItem);
	}

	/**
	 * Groups allImages by parent folder path in one pass, and a non-empty filterPath keeps only
	 * images whose parent folder equals it. With addFirstPos, items are prepended within their
	 * group and new groups are inserted at index 0, so both orders come out reversed relative to
	 * allImages.
	 */
	public List<ImageGroup> filterateFolderGroup(String filterPath, boolean addFirstPos) {
		List<ImageGroup> folderGroup = new ArrayList<ImageGroup>();
		// A trailing slash is stripped because the parent path compared below has none, and equals
		// would otherwise match nothing.
		if(!TextUtils.isEmpty(filterPath) && filterPath.endsWith("/"))
			filterPath = filterPath.substring(0, filterPath.length()-1);
		
		for (ImageItem imageItem : MyApp.get().allImages) {
			String groupName = new File(imageItem.imagePath).getParentFile().getName();
			String groupPath = new File(imageItem.imagePath).getParentFile().getAbsolutePath();
			// Groups are matched by full path rather than folder name, so two folders with the
			// same name in different places stay separate.
			int groupIndex = getFolderIndexByPath(folderGroup, groupPath);
			int groupCount = folderGroup.size();
			if(!TextUtils.isEmpty(filterPath)){
				if(!filterPath.equals(groupPath))
					continue;
			}
			if (addFirstPos) {
				if (groupCount == 0) {
					ImageGroup imageGroup = new ImageGroup();
					imageGroup.groupName = groupName;
					imageGroup.groupPath = groupPath;
					imageGroup.imageList = new ArrayList<ImageItem>();
					imageGroup.imageList.add(imageItem);
					folderGroup.add(imageGroup);
				}
				else {
					if (groupIndex != -1) {
						folderGroup.get(groupIndex).imageList.add(0, imageItem);
					} else {
						ImageGroup imageGroup = new ImageGroup();
						imageGroup.groupName = groupName;
						imageGroup.groupPath = groupPath;
						imageGroup.imageList = new ArrayList<ImageItem>();
						imageGroup.imageList.add(imageItem);
						folderGroup.add(0, imageGroup);
					}
				}
			} 
			else {
				if (groupCount == 0) {
					ImageGroup imageGroup = new ImageGroup();
					imageGroup.groupName = groupName;
					imageGroup.groupPath = groupPath;
					imageGroup.imageList = new ArrayList<ImageItem>();
					imageGroup.imageList.add(imageItem);
					folderGroup.add(imageGroup);
				}
				else {
					if (groupIndex != -1) {
						folderGroup.get(groupIndex).imageList.add(imageItem);
					} else {
						ImageGroup imageGroup = new ImageGroup();
						imageGroup.groupName = groupName;
						imageGroup.groupPath = groupPath;
						imageGroup.imageList = new ArrayList<ImageItem>();
						imageGroup.imageList.add(imageItem);
						folderGroup.add(imageGroup);
					}
				}
			}
		}
		return folderGroup;
	}
	
	/**
	 * Linear search by groupPath; an empty or null folderPath returns -1 at once.
	 */
	public int getFolderIndexByPath(List<ImageGroup> folderGroup, String folderPath) {
		if(!TextUtils.isEmpty(folderPath)){
			for (int i = 0; i < folderGroup.size(); i++) {
				if(folderPath.equals(folderGroup.get(i).groupPath))
					return i;
			}
		}
		
		return -1;
	}

	/**
	 * Builds date groups in one pass by comparing each item only with the most recent group, so a
	 * date that reappears after a different one starts a second group. Group names are the full
	 * imageDate string, seconds included.
	 */
	public List<ImageGroup> getDateGroupByList(List<ImageItem> imageList, boolean addFirstPos) {
		List<ImageGroup> dateGroup = new ArrayList<ImageGroup>();
		for (ImageItem imageItem : imageList) {
			String groupName = imageItem.imageDate;
			int groupCount = dateGroup.size();
			if (addFirstPos) {
				if (groupCount == 0) {
					ImageGroup imageGroup = new ImageGroup();
					imageGroup.groupName = groupName;
					imageGroup.imageList = new ArrayList<ImageItem>();
					imageGroup.imageList.add(imageItem);
					dateGroup.add(imageGroup);
				} else {
					// In prepend mode the newest group sits at index 0, so the comparison is
					// against it, and both items and groups end up in reverse input order.
					if (groupName.equals(dateGroup.get(0).groupName))
						dateGroup.get(0).imageList.add(0, imageItem);
					else {
						ImageGroup imageGroup = new ImageGroup();
						imageGroup.groupName = groupName;
						imageGroup.imageList = new ArrayList<ImageItem>();
						imageGroup.imageList.add(imageItem);
						dateGroup.add(0,imageGroup);
					}
				}
			} 
			else {
				if (groupCount == 0) {
					ImageGroup imageGroup = new ImageGroup();
					imageGroup.groupName = groupName;
					imageGroup.imageList = new ArrayList<ImageItem>();
					imageGroup.imageList.add(imageItem);
					dateGroup.add(imageGroup);
				} else {
					if (groupName.equals(dateGroup.get(groupCount - 1).groupName))
						dateGroup.get(groupCount - 1).imageList.add(imageItem);
					else {
						ImageGroup imageGroup = new ImageGroup();
						imageGroup.groupName = groupName;
						imageGroup.imageList = new ArrayList<ImageItem>();
						imageGroup.imageList.add(imageItem);
						dateGroup.add(imageGroup);
					}
				}
			}
		}
		return dateGroup;
	}
	
	/**
	 * Same grouping as getDateGroupByList over one group's items, with each new group copying the
	 * source group's selectAll flag.
	 */
	public List<ImageGroup> getDateGroupByGroup(ImageGroup baseImageGroup, boolean addFirstPos) {
		List<ImageGroup> dateGroup = new ArrayList<ImageGroup>();
		for (ImageItem imageItem : baseImageGroup.imageList) {
			String groupName = imageItem.imageDate;
			int groupCount = dateGroup.size();
			if (addFirstPos) {
				if (groupCount == 0) {
					ImageGroup imageGroup = new ImageGroup();
					imageGroup.groupName = groupName;
					imageGroup.imageList = new ArrayList<ImageItem>();
					imageGroup.imageList.add(imageItem);
					imageGroup.selectAll = baseImageGroup.selectAll;
					dateGroup.add(imageGroup);
				} else {
					if (groupName.equals(dateGroup.get(0).groupName))
						dateGroup.get(0).imageList.add(0, imageItem);
					else {
						ImageGroup imageGroup = new ImageGroup();
						imageGroup.groupName = groupName;
						imageGroup.imageList = new ArrayList<ImageItem>();
						imageGroup.imageList.add(imageItem);
						imageGroup.selectAll = baseImageGroup.selectAll;
						dateGroup.add(0,imageGroup);
					}
				}
			} 
			else {
				if (groupCount == 0) {
					ImageGroup imageGroup = new ImageGroup();
					imageGroup.groupName = groupName;
					imageGroup.imageList = new ArrayList<ImageItem>();
					imageGroup.imageList.add(imageItem);
					imageGroup.selectAll = baseImageGroup.selectAll;
					dateGroup.add(imageGroup);
				} else {
					if (groupName.equals(dateGroup.get(groupCount - 1).groupName))
						dateGroup.get(groupCount - 1).imageList.add(imageItem);
					else {
						ImageGroup imageGroup = new ImageGroup();
						imageGroup.groupName = groupName;
						imageGroup.imageList = new ArrayList<ImageItem>();
						imageGroup.imageList.add(imageItem);
						imageGroup.selectAll = baseImageGroup.selectAll;
						dateGroup.add(imageGroup);
					}
				}
			}
		}
		return dateGroup;
	}

	/**
	 * Keeps the items of srcList whose imagePath appears in filterPathList, in srcList order; a
	 * null or empty filter list returns an empty list. The scan stops early once as many items
	 * have been found as there are paths.
	 */
	public List<ImageItem> filterateListByPath(List<ImageItem> srcList, List<String> filterPathList) {
		List<ImageItem> dstList = new ArrayList<ImageItem>();
		if (filterPathList == null || filterPathList.size() == 0) {
			return dstList;
		}
		for (ImageItem imageItem : srcList) {
			if (dstList.size() == filterPathList.size())
				break;
			for (String path : filterPathList) {
				if (path.equals(imageItem.imagePath)) {
					dstList.add(imageItem);
					break;
				}
			}
		}
		return dstList;
	}

	/**
	 * Concatenates the groups' lists in group order; the ImageItem objects themselves are shared
	 * with the groups.
	 */
	public List<ImageItem> getListByGroup(List<ImageGroup> imageGroup) {
		List<ImageItem> imageList = new ArrayList<ImageItem>();
		for (int i = 0; i < imageGroup.size(); i++) {
			imageList.addAll(imageGroup.get(i).imageList);
		}

		return imageList;
	}

	/**
	 * Sums the group sizes; an empty group list gives 0.
	 */
	public int getCountInGroup(List<ImageGroup> imageGroup) {
		int count = 0;
		for (int i = 0; i < imageGroup.size(); i++) {
			count += imageGroup.get(i).imageList.size();
		}

		return count;
	}

	/**
	 * Returns the first item in allImages with exactly this path, or null for an empty path or no
	 * match.
	 */
	public ImageItem getImageItem(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			int count = MyApp.get().allImages.size();
			for (int i = 0; i < count; i++) {
				if (filePath.equals(MyApp.get().allImages.get(i).imagePath)) {
					return MyApp.get().allImages.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Like getImageItem but returns only the thumbnailPath, which can itself be null when the
	 * media store had no thumbnail for the image.
	 */
	public String getThumnailPath(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			int count = MyApp.get().allImages.size();
			for (int i = 0; i < count; i++) {
				if (filePath.equals(MyApp.get().allImages.get(i).imagePath)) {
					return MyApp.get().allImages.get(i).thumbnailPath;
				}
			}
		}
		return null;
	}

	/**
	 * Only groups whose name contains a hyphen are split into runs of equal imageDate; any other
	 * group is returned as the sole element, as the same object rather than a copy.
	 */
	public List<ImageGroup> getDateGroupByFestivalGroup(ImageGroup imageGroup) {
		List<ImageGroup> dateList = new ArrayList<ImageGroup>();
		if (imageGroup.groupName.contains("-")) {
			for (ImageItem imageItem : imageGroup.imageList) {
				String dateName = imageItem.imageDate;
				int listSize = dateList.size();
				if (listSize == 0) {
					ImageGroup imageGroupNew = new ImageGroup();
					imageGroupNew.groupName = dateName;
					imageGroupNew.imageList = new ArrayList<ImageItem>();
					imageGroupNew.imageList.add(imageItem);
					dateList.add(imageGroupNew);
				} else {
					if (dateName.equals(dateList.get(listSize - 1).groupName))
						dateList.get(listSize - 1).imageList.add(imageItem);
					else {
						ImageGroup imageGroupNew = new ImageGroup();
						imageGroupNew.groupName = dateName;
						imageGroupNew.imageList = new ArrayList<ImageItem>();
						imageGroupNew.imageList.add(imageItem);
						dateList.add(imageGroupNew);
					}
				}
			}
		} else {
			dateList.add(imageGroup);
		}

		return dateList;
	}

	/**
	 * Walks the shared allImages list and builds one MonthGroup per run of images sharing a month.
	 * Each distinct day is recorded once, together with the thumbnail (or the image path when
	 * there is none) and the allImages index of the first image seen for that day.
	 */
	public List<MonthGroup> getMonthGroupByList(List<ImageItem> imageList) {
		List<MonthGroup> mGroup = new ArrayList<MonthGroup>();
		for (int i=0, count=MyApp.get().allImages.size();i<count;i++) {
			ImageItem imageItem = MyApp.get().allImages.get(i);
			String strMonth;
			String strDate;
			
			try{
				// An imageDate of the form Y/M/D hh:mm:ss gives the month key Y joined directly to
				// M, and the day D. UnknownDate contains no slash, so reading calendar[1] throws
				// and the item is skipped.
				String[] calendar = imageItem.imageDate.split(" ")[0].split("/");
				strMonth = calendar[0]+calendar[1];
				strDate = calendar[2];
			}
			catch(Exception e){
				continue;
			}
			
			int groupCount = mGroup.size();
			if (groupCount == 0) {
				MonthGroup monthGroup = new MonthGroup();
				monthGroup.month = strMonth;
				monthGroup.days.add(strDate);
				monthGroup.thumbnails.add(TextUtils.isEmpty(imageItem.thumbnailPath)?imageItem.imagePath:imageItem.thumbnailPath);
				monthGroup.indexs.add(i);
				mGroup.add(monthGroup);
			} else {
				// Only the last group is compared, so a month that reappears after another month
				// starts a new MonthGroup.
				if (strMonth.equals(mGroup.get(groupCount - 1).month)){
					if(!mGroup.get(groupCount - 1).days.contains(strDate)){
						mGroup.get(groupCount - 1).days.add(strDate);
						mGroup.get(groupCount - 1).thumbnails.add(TextUtils.isEmpty(imageItem.thumbnailPath)?imageItem.imagePath:imageItem.thumbnailPath);
						mGroup.get(groupCount - 1).indexs.add(i);
					}
				}
				else {
					MonthGroup monthGroup = new MonthGroup();
					monthGroup.month = strMonth;
					monthGroup.days.add(strDate);
					monthGroup.thumbnails.add(TextUtils.isEmpty(imageItem.thumbnailPath)?imageItem.imagePath:imageItem.thumbnailPath);
					monthGroup.indexs.add(i);
					mGroup.add(monthGroup);
				}
			}
		}

		return mGroup;
	}

	/**
	 * Finds the item by equals and returns its group name and its index within that group as
	 * strings; a null item or no match returns two empty strings.
	 */
	public String[] getGroupPositionByFilePath(List<ImageGroup> groupList,
			ImageItem item) {
		String[] values = { "", "" };
		if (item == null)
			return values;
		for (ImageGroup imageGroup : groupList) {
			List<ImageItem> list = imageGroup.imageList;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).equals(item)) {
					values[0] = imageGroup.groupName;
					values[1] = String.valueOf(i);
					return values;
				}
			}
		}
		return values;
	}

	/**
	 * h_interval holds elapsed minutes and d_interval whole days. Two hours (7,200,000 ms) gives
	 * 7200 s and 120 minutes, so the result is 120 with the minute suffix; three days gives 4320
	 * minutes and d_interval 3, which picks the one-day label. Only a timestamp at least a minute
	 * in the future gives negative minutes and an empty string.
	 */
	public String getTimeInterval(long timeStamp, long currentTime) {
		String result = "";
		long interval = currentTime - timeStamp;
		long s_interval = interval / 1000;
		// elapsed minutes
		long h_interval = s_interval / 60;
		long d_interval = h_interval / 60 / 24;

		if (h_interval < 0) {
			;
		} else if (h_interval < 5) {
			result = "刚刚";
		} else if (h_interval < 180) {
			result = h_interval + "分钟前";
		} else if (h_interval < 24 * 60) {
			result = "3小时前";
		} else if (d_interval < 7) {
			result = "一天前";
		} else if (d_interval < 31) {
			result = "一周前";
		} else if (d_interval < 91) {
			result = "一个月前";
		} else if (d_interval < 182) {
			result = "三个月前";
		} else if (d_interval < 365) {
			result = "半年前";
		} else if (d_interval < 365 * 3) {
			result = "一年前";
		} else
			result = "三年前";
		return result;
	}

	public void registerScanListener(String name, ScanListener listener) {
		scanListenerMap.put(name, listener);
	}

	/**
	 * Calls onDone on each named listener in HashMap iteration order, which is unspecified.
	 */
	public void notifyAllScanListener() {
		Iterator iter = scanListenerMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ScanListener> entry = (Map.Entry<String, ScanListener>) iter.next();
			entry.getValue().onDone();
		}
	}
	
	public void removeScanListener(String name){
		scanListenerMap.remove(name);
	}

	public interface ScanListener {
		void onDone();
	}
	
	/**
	 * Listeners are kept in a list, so registering the same one twice makes it fire twice.
	 */
	public void registerAddListener(AddListener listener) {
		addListenerList.add(listener);
	}

	/**
	 * Nothing in this class calls it, including addImage, so adding items does not by itself
	 * notify these listeners.
	 */
	public void notifyAllAddListener() {
		for(AddListener listener : addListenerList){
			listener.onDone();
		}
	}
	
	public interface AddListener {
		void onDone();
	}
	
	public void registerDeleteListener(DeleteListener listener) {
		deleteListenerList.add(listener);
	}

	/**
	 * Per-file progress hook that deleteImage invokes with a 1-based index and the total count.
	 */
	public void notifyAllDeleteListener(int mCur,int total) {
		for(DeleteListener listener : deleteListenerList){
			listener.onDoing(mCur, total);
		}
	}
	
	/**
	 * Completion hook that deleteImage invokes once, after its loop.
	 */
	public void notifyAllDeleteListener() {
		for(DeleteListener listener : deleteListenerList){
			listener.onDone();
		}
	}

	/**
	 * onDoing runs once per item before that item is deleted, and onDone runs once at the end.
	 */
	public interface DeleteListener {
		void onDoing(int mCur,int total);
		void onDone();
	}
}
