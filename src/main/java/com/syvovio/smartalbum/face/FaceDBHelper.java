/*
 * Keeps one SQLite connection from MyDBHelper and uses it to read and write two tables with the
 * same columns, AllFaces and AllImages. An AllImages row points at an AllFaces row by storing that
 * row's _id in its faceId column, which is how FaceRecogUtil links search results to a face.
 * Callers go through instence(), so they all share one connection. FaceItem objects go in through
 * createValues and come back out through the query methods. On insert, delete and update a boolean
 * picks the table, with true meaning AllFaces.
 */
package com.syvovio.smartalbum.face;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvovio.smartalbum.MyDBHelper;

import java.util.ArrayList;
import java.util.List;

public class FaceDBHelper {

	/**
	 * Both table names are used as-is in queries and in the DELETE statements built by string
	 * concatenation in deleteAllRecords.
	 */
	public static final String TABLE_ALL_IMAGES = "AllImages";
	public static final String TABLE_ALL_FACES = "AllFaces";
	
	/**
	 * Primary key column, read back into FaceItem.dbId and used as the row selector by
	 * deleteRecord and updateRecord.
	 */
	public static final String FIELD_DB_ID = "_id";
	public static final String FIELD_FILE_PATH = "facepath";// 图片路径,唯一id
	public static final String FIELD_FILE_NAME = "facename";// 图片文件名
	public static final String FIELD_FILE_THUMBPATH = "thumbnailPath";// 缩略图路径
	public static final String FIELD_FACE_ID = "faceId";// 人脸父id(AllFaces表中的id集合)
	public static final String FIELD_FILE_ISCOMPARE = "isCompare";// 是否已检索(0-未检索。1-已检索)
	public static final String FIELD_FILE_ISACTION = "isAction";// 是否已修正(0-未修正。1-已修正)

	private SQLiteDatabase mDB;
	ContentResolver cr;
	
	public static FaceDBHelper instence;
	/**
	 * Lazily builds the shared helper from the first Context passed in; later calls ignore their
	 * context and return the same object and connection.
	 */
	public static FaceDBHelper instence(Context context) {
		if (instence == null) {
			instence = new FaceDBHelper(context);
		}
		return instence;
	}
	
	public FaceDBHelper(Context context) {
		MyDBHelper dbHelper = new MyDBHelper(context);
		// The connection is opened once here and kept for the helper's life; closeDB closes it but
		// does not clear instence.
		mDB = dbHelper.getReadableDatabase();
		cr = context.getContentResolver();
	}

	/**
	 * 关闭数据库
	 */
	public void closeDB() {
		if (mDB != null) {
			mDB.close();
		}
	}

	/**
	 * 检查数据库是否打开
	 */
	public boolean isDBOpen() {
		if (mDB == null) {
			return false;
		} else {
			return mDB.isOpen();
		}
	}

	/**
	 * Checks sqlite_master for a table with the trimmed name. It returns false for a null name,
	 * for a closed database, or when the query throws, since exceptions are only printed.
	 */
	public boolean isTabExist(String tabName) {
		boolean result = false;
		if (tabName == null) {
			return false;
		}
		if (mDB.isOpen()) {
			try {
				String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
				Cursor cursor = mDB.rawQuery(sql, new String[] { tabName.trim() });
				if (cursor.moveToNext()) {
					int count = cursor.getInt(0);
					if (count > 0) {
						result = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * dbId is never put into the values, so neither insert nor update writes _id.
	 */
	private ContentValues createValues(FaceItem friend) {
		ContentValues cv = new ContentValues();
		cv.put(FIELD_FILE_PATH, friend.facePath);
		cv.put(FIELD_FILE_NAME, friend.faceName);
		cv.put(FIELD_FILE_THUMBPATH, friend.faceThumbnailPath);
		cv.put(FIELD_FACE_ID, friend.faceId);
		cv.put(FIELD_FILE_ISCOMPARE, friend.faceIsCompare);
		cv.put(FIELD_FILE_ISACTION, friend.faceIsAction);
		return cv;
	}

	/**
	 * 添加记录到数据库
	 */
	public long insertRecord(boolean isFace, FaceItem friend) {
		long ret;
		if (isFace) {
			ret = mDB.insert(TABLE_ALL_FACES, null, createValues(friend));
		}
		else{
			ret = mDB.insert(TABLE_ALL_IMAGES, null, createValues(friend));
		}
		return ret;
	}

	/**
	 * 删除记录
	 */
	public int deleteRecord(boolean isAllFace, String str) {
		int ret;
		String where = FIELD_DB_ID + "=?";
		String[] whereValue = { str };
		
		if (isAllFace) {
			ret = mDB.delete(TABLE_ALL_FACES, where, whereValue);
		} else {
			ret = mDB.delete(TABLE_ALL_IMAGES, where, whereValue);
		}
		
		return ret;
	}

	/**
	 * 清空数据库
	 */
	public void deleteAllRecords() {
		// Removes every row from both tables but leaves the tables themselves in place.
		mDB.execSQL("DELETE FROM " + TABLE_ALL_IMAGES);
		mDB.execSQL("DELETE FROM " + TABLE_ALL_FACES);
	}

	/**
	 * 更新数据库
	 */
	public boolean updateRecord(boolean isAllFace, FaceItem friend) {
		boolean ret = false;
		ContentValues cv = createValues(friend);
		if (isAllFace) {
			ret = mDB.update(TABLE_ALL_FACES, cv, FIELD_DB_ID + "=" + friend.dbId, null) >= 0;
		} else {
			ret = mDB.update(TABLE_ALL_IMAGES, cv, FIELD_DB_ID + "=" + friend.dbId, null) >= 0;
		}
		return ret;
	}

	/**
	 * 查找数据库
	 */
	public List<FaceItem> getAllFaces() {
		List<FaceItem> records = new ArrayList<FaceItem>();
		Cursor cursor = mDB.query(TABLE_ALL_FACES, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			FaceItem item = new FaceItem();
			// The _id column goes into dbId while the faceId column goes into faceId, so the local
			// variable names here are the reverse of where the values end up.
			String faceId = cursor.getString(cursor.getColumnIndex(FIELD_DB_ID));
			String faceName = cursor.getString(cursor.getColumnIndex(FIELD_FILE_NAME));
			String facePath = cursor.getString(cursor.getColumnIndex(FIELD_FILE_PATH));
			String faceThumbnailPath = cursor.getString(cursor.getColumnIndex(FIELD_FILE_THUMBPATH));
			String faceFatherId = cursor.getString(cursor.getColumnIndex(FIELD_FACE_ID));
			int faceIsCompare = cursor.getInt(cursor.getColumnIndex(FIELD_FILE_ISCOMPARE));
			int faceIsAction = cursor.getInt(cursor.getColumnIndex(FIELD_FILE_ISACTION));

			item.faceId = faceFatherId;
			item.dbId = faceId;
			item.faceIsCompare = faceIsCompare;
			item.faceName = faceName;
			item.facePath = facePath;
			item.faceThumbnailPath = faceThumbnailPath;
			item.faceIsAction = faceIsAction;
			records.add(item);
		}
		cursor.close();
		return records;
	}

	/**
	 * 通过人脸路径，查找关联图片
	 */
	public List<FaceItem> getImageRecordsByFacePath(String path) {
		List<FaceItem> records = new ArrayList<FaceItem>();
		Cursor cursor = mDB.query(TABLE_ALL_IMAGES, null, FIELD_FILE_PATH+"=?", new String[]{path}, null, null, null);
		while (cursor.moveToNext()) {
			FaceItem item = new FaceItem();
			String faceId = cursor.getString(cursor.getColumnIndex(FIELD_DB_ID));
			String faceName = cursor.getString(cursor.getColumnIndex(FIELD_FILE_NAME));
			String facePath = cursor.getString(cursor.getColumnIndex(FIELD_FILE_PATH));
			String faceThumbnailPath = cursor.getString(cursor.getColumnIndex(FIELD_FILE_THUMBPATH));
			String faceFatherId = cursor.getString(cursor.getColumnIndex(FIELD_FACE_ID));
			int faceIsCompare = cursor.getInt(cursor.getColumnIndex(FIELD_FILE_ISCOMPARE));
			int faceIsAction = cursor.getInt(cursor.getColumnIndex(FIELD_FILE_ISACTION));

			item.faceId = faceFatherId;
			item.dbId = faceId;
			item.faceIsCompare = faceIsCompare;
			item.faceName = faceName;
			item.facePath = facePath;
			item.faceThumbnailPath = faceThumbnailPath;
			item.faceIsAction = faceIsAction;
			records.add(item);
		}
		cursor.close();
		if(records.size()<=0)records=null;
		return records;
	}

	/**
	 * 通过人脸路径，查找AllFaces表
	 */
	public FaceItem getFaceByPath(String path) {
		FaceItem item = null;
		Cursor cursor = mDB.query(TABLE_ALL_FACES, null, FIELD_FILE_PATH+"=?", new String[]{path}, null, null, null);
		if (cursor.moveToNext()) {
			item = new FaceItem();
			String faceName = cursor.getString(cursor.getColumnIndex(FIELD_FILE_NAME));
			String faceId = cursor.getString(cursor.getColumnIndex(FIELD_DB_ID));
			String faceThumbnailPath = cursor.getString(cursor.getColumnIndex(FIELD_FILE_THUMBPATH));
			String faceFatherId = cursor.getString(cursor.getColumnIndex(FIELD_FACE_ID));
			int faceIsCompare = cursor.getInt(cursor.getColumnIndex(FIELD_FILE_ISCOMPARE));
			int faceIsAction = cursor.getInt(cursor.getColumnIndex(FIELD_FILE_ISACTION));

			item.faceId = faceFatherId;
			item.dbId = faceId;
			item.faceIsCompare = faceIsCompare;
			item.faceName = faceName;
			// facePath comes from the argument rather than the cursor; it is equal to the stored
			// value because the query matched on it.
			item.facePath = path;
			item.faceThumbnailPath = faceThumbnailPath;
			item.faceIsAction = faceIsAction;
		}
		cursor.close();
		return item;
	}
}
