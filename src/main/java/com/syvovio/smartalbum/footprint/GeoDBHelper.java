/*
 * Stores one row of place data per image file (path, date, country to district, latitude and
 * longitude) in the "geoInfo" table and answers grouped queries over it. Writes go through
 * insertImage and deleteImage, which notify the one registered listener afterwards. Read methods
 * pick a column from geoTypes by level index and use the column one level up as the parent filter.
 * JSON and map builders combine these queries, for example counts per name plus the newest row for
 * each name. All methods share the single database handle opened in the constructor, so close must
 * come last.
 */
package com.syvovio.smartalbum.footprint;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syvovio.smartalbum.MyDBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoDBHelper {
    public final String TAG = this.getClass().getSimpleName();
    private GeoDBListener mListener;

    // GEO database
    private SQLiteDatabase mDB;
    public final static String TABLE_GEO = "geoInfo";
    public final static String FIELD_ID = "_id";
    public final static String FIELD_FILEPATH = "filepath";
    public final static String FIELD_FILEDATE = "filetime";
    public final static String FIELD_COUNTRY = "country";
    public final static String FIELD_PROVINCE = "province";
    public final static String FIELD_CITY = "city";
    public final static String FIELD_DISTRICT = "district";
    public final static String FIELD_LATITUDE = "latitude";
    public final static String FIELD_LONGITUDE = "longitude";
    public final static String COUNTRY_CHINA = "中国";

    /**
     * Indexed by the GEOTYPE constants, so geoTypes[geoType - 1] is always the parent level. For
     * GEOTYPE_CITY (2) the column is "city" and its parent filter column is geoTypes[1],
     * "province". A geoType outside 0..3 throws ArrayIndexOutOfBoundsException in every query
     * builder.
     */
    public final String[] geoTypes = {
            FIELD_COUNTRY, FIELD_PROVINCE, FIELD_CITY, FIELD_DISTRICT};
    
    public final static int GEOTYPE_COUNTRY = 0;
    public final static int GEOTYPE_PROVINCE = 1;
    public final static int GEOTYPE_CITY = 2;
    public final static int GEOTYPE_DISTRICT = 3;
    private boolean firstCreate;

    public interface GeoDBListener {
        void onChangeed();
    }

    /**
     * The handle obtained here is used for both reads and the insert and delete calls below, and
     * stays open until close.
     */
    public GeoDBHelper(Context context) {
        mDB = new MyDBHelper(context).getReadableDatabase();
    }

    public void close() {
        if (mDB != null) {
            mDB.close();
        }
    }

    /**
     * Only one listener is held, so a second registration replaces the first.
     */
    public void registerGeoDBListener(GeoDBListener listener) {
        this.mListener = listener;
    }

    // quote a value as an SQL string literal; null becomes 'null' as with plain concatenation
    private static String sqlString(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. The listener is notified in
     * either case.
     */
    public long insertImage(String filepath, String filedate, String country, String province,
                              String city, String district, String latitude, String longitude) {
        long ret = mDB.insert(TABLE_GEO, null,
                createValues(filepath, filedate, country, province, city, district, latitude, longitude));
        if (mListener != null) {
            mListener.onChangeed();
        }
        return ret;
    }

    private ContentValues createValues(String filepath, String filedate, String country, String province,
                                       String city, String district, String latitude, String longitude) {
    	ContentValues cv = new ContentValues();
    	cv.put(FIELD_FILEPATH, filepath);
        cv.put(FIELD_FILEDATE, filedate);
        cv.put(FIELD_COUNTRY, country);
        cv.put(FIELD_PROVINCE, province);
        cv.put(FIELD_CITY, city);
        cv.put(FIELD_DISTRICT, district);
        cv.put(FIELD_LATITUDE, latitude);
        cv.put(FIELD_LONGITUDE, longitude);
        return cv;
    }

    /**
     * Returns the number of rows removed, and the listener is called even when that number is
     * zero.
     */
    public int deleteImage(String filepath) {
        String where = FIELD_FILEPATH + "=?";
        String[] whereValue = {filepath};
        int ret = mDB.delete(TABLE_GEO, where, whereValue);
        if (mListener != null) {
        	mListener.onChangeed();
        }
        return ret;
    }
    
    /**
     * Removes every row whose file no longer exists in a single DELETE. Unlike insertImage and
     * deleteImage, it does not notify the listener.
     */
    public void clearInvalidImages() {
    	List<String> invalidPaths = getInvalidImages();
    	if (invalidPaths.size() > 0) {
    		StringBuffer delete = new StringBuffer("DELETE FROM " + TABLE_GEO + " WHERE " + FIELD_FILEPATH + " IN (");
    		for (int i = 0; i < invalidPaths.size(); i++) {
    			delete.append(sqlString(invalidPaths.get(i)) + ",");
    		}
    		// Drops the trailing comma and closes the list. For paths a and b, "... WHERE
    		// filepath IN ('a','b'," becomes "... WHERE filepath IN ('a','b')", which is valid SQL.
    		String sql_query = delete.substring(0, delete.length() - 1) + ")";

    		mDB.execSQL(sql_query);
    	}
    }

    /**
     * Returns every column of every row in table order. The caller owns the cursor and must close
     * it.
     */
    public Cursor query() {
        Cursor cursor = mDB.query(TABLE_GEO,
                null, null, null, null, null, null);
        return cursor;
    }
    
    /**
     * whether image has geo record
     * @param filepath
     * @return
     */
    public boolean hasGeoRecord(String filepath) {
    	boolean result = false;
    	// Binding the path as an argument keeps quotes in file names from breaking the statement.
    	String selection = FIELD_FILEPATH + "=?";
    	String[] selectionArgs = new String[]{filepath};
    	
    	Cursor cursor = mDB.query(TABLE_GEO,
                null, selection, selectionArgs, null, null, null);
    	if (cursor != null) {
    		result = cursor.getCount() > 0 ? true : false;
    		cursor.close();
    	}
    	
    	return result;
    }
    

    /**
     * distinct names of geoType, optionally filtered by parent name and date
     */
    public List<String> getGeoNameList(int geoType, String geoData, String date) {
    	List<String> listNames = new ArrayList<String>();
    	
    	// With geoType 0 (country), geoData is ignored because there is no parent column, and only
    	// the date filter can apply.
    	String sql_query = "SELECT DISTINCT " + geoTypes[geoType] + " FROM " + TABLE_GEO;
    	if(!TextUtils.isEmpty(geoData) && geoType > GEOTYPE_COUNTRY) {
    		sql_query += " WHERE " + geoTypes[geoType - 1] + " = " + sqlString(geoData);
    		if (!TextUtils.isEmpty(date)) {
    			sql_query += " AND " + FIELD_FILEDATE + " = " + sqlString(date);
    		}
    	} else {
    		if (!TextUtils.isEmpty(date)) {
    			sql_query += " WHERE " + FIELD_FILEDATE + " = " + sqlString(date);
    		}
    	}
    	sql_query += " ORDER BY " + FIELD_FILEDATE + " DESC";
    	
    	Cursor cursor = mDB.rawQuery(sql_query, null);
    	// Rows whose name is null or empty are dropped, so the list can be shorter than the row
    	// count and may be empty.
    	int index = cursor.getColumnIndexOrThrow(geoTypes[geoType]);
    	if(cursor.moveToFirst()) {
    		do {
    	    	String strName = cursor.getString(index);
    	    	if (!TextUtils.isEmpty(strName)) {
    	    		listNames.add(strName);
    	    	}
    	    } while(cursor.moveToNext());
    	}
    	
    	cursor.close();
    	
    	return listNames;
    }
    
    /**
     * Produces one entry per name at the given level, for example {"Beijing": {"lat":...,
     * "lng":..., "path":..., "date":..., "num":"3"}}. The coordinates, path and date come from the
     * newest row carrying that name. If a single entry hits a JSONException, it is skipped and the
     * rest are still added.
     */
    public JSONObject getGeoInfoJSON(int geoType, String geoData) {
    	HashMap<String, Integer> map = getNameNumMap(geoType, geoData);
    	JSONObject job = new JSONObject();
    	
    	Iterator<Entry<String, Integer>> iter = map.entrySet().iterator();
    	while (iter.hasNext()) {
    		Entry<String, Integer> entry = iter.next();
    		Object key = entry.getKey();
    		Object val = entry.getValue();
    		
    		try {
    			JSONObject jobInfo = new JSONObject();
    			
        		// lat, lng, path, date, count
        		String[] arr = getGeoInfoArray(geoType, (String) key);
    			jobInfo.put("lat", arr[0]);
    			jobInfo.put("lng", arr[1]);
    			jobInfo.put("path", arr[2]);
    			jobInfo.put("date", arr[3]);
    			jobInfo.put("num", String.valueOf(val));
    			
    			// For provinces, subcount is the number of distinct city names recorded under that
    			// province.
    			if (geoType == GEOTYPE_PROVINCE) {
    				jobInfo.put("subcount", getNameNumMap(GEOTYPE_CITY, (String) key).size());
    			}
    			
    			job.put((String) key, jobInfo);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	return job;
    }
    
    /**
     * record count per name of geoType, optionally filtered by the parent name geoData
     * @param geoType
     * @param geoData
     * @return
     */
    public HashMap<String, Integer> getNameNumMap(int geoType, String geoData) {
    	List<String> listNames = new ArrayList<String>();
    	HashMap<String, Integer> mapNameNum = new HashMap<String, Integer>();
    	
    	// Selects every matching row rather than distinct names, so the loop below can count
    	// repeats.
    	String sql_query = "SELECT " + geoTypes[geoType] + " FROM " + TABLE_GEO;
    	if(!TextUtils.isEmpty(geoData) && geoType > GEOTYPE_COUNTRY) {
    		sql_query += " WHERE " + geoTypes[geoType - 1] + " = " + sqlString(geoData);
    	}
    	sql_query += " ORDER BY " + FIELD_FILEDATE + " DESC";
    	
    	Cursor cursor = mDB.rawQuery(sql_query, null);
    	int index = cursor.getColumnIndexOrThrow(geoTypes[geoType]);
    	if(cursor.moveToFirst()) {
    		do {
    	    	String strName = cursor.getString(index);

    	    	if (!TextUtils.isEmpty(strName)) {
    	    		listNames.add(strName);
    	    	}
    	    } while(cursor.moveToNext());
    	}
    	
    	// Counts occurrences per name: rows with cities A, A and B give {A=2, B=1}. The map is a
    	// HashMap, so its iteration order is unrelated to the date ordering of the query.
    	for (String temp : listNames) {
    		Integer count = mapNameNum.get(temp);
    		mapNameNum.put(temp, count == null ? 1 : count + 1);
    	}
    	
    	cursor.close();
    	
    	return mapNameNum;
    }
    
    /**
     * get geoinfo data, e.g. (latitude, longitude, filepath, filedate)
     * @param geoType
     * @param geoData
     * @return
     */
    public String[] getGeoInfoArray(int geoType, String geoData) {
    	// Slots hold latitude, longitude, filepath and filetime in that order. They stay null when
    	// no row matches.
    	String[] arr = new String[4];
    	
    	// Matches on the name at this level alone, without a parent filter, and newest first, so
    	// only the first row is read.
    	String sql_query = "SELECT latitude, longitude, filepath, filetime FROM geoInfo WHERE " +  geoTypes[geoType] + " = " + sqlString(geoData) + " ORDER BY filetime DESC";
    	Cursor cursor = mDB.rawQuery(sql_query, null);
    	int indexLat = cursor.getColumnIndexOrThrow(FIELD_LATITUDE);
    	int indexLng = cursor.getColumnIndexOrThrow(FIELD_LONGITUDE);
    	int indexPath = cursor.getColumnIndexOrThrow(FIELD_FILEPATH);
    	int indexDate = cursor.getColumnIndexOrThrow(FIELD_FILEDATE);
    	if(cursor.moveToFirst()) {
    		// Any exception while reading leaves the slots filled so far and nulls after them.
    		try {
        		arr[0] = cursor.getString(indexLat);
        		arr[1] = cursor.getString(indexLng);
        		arr[2] = cursor.getString(indexPath);
        		arr[3] = cursor.getString(indexDate);
        	} catch (Exception e) {
        	}
    	}
    	
    	cursor.close();
    	
    	return arr;
    }
    
	/**
	 * get all geo info(type = Province and City)
	 * @return
	 */
	public JSONObject getAllGeoTypeJSON() {
		JSONObject job = new JSONObject();
		
		try {
			// A null geoData means no parent filter, so every province and every city in the table
			// is included.
			job.put("Province", getGeoInfoJSON(GEOTYPE_PROVINCE, null));
			job.put("City", getGeoInfoJSON(GEOTYPE_CITY, null));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return job;
	}
	
	/**
	 * Walks the hierarchy from provinces recorded under COUNTRY_CHINA, to the cities of each
	 * province, to the districts of each city. It issues one getNameNumMap query per level and per
	 * parent name.
	 */
	public void logAllTypeCount() {
		HashMap<String, Integer> provinces = getNameNumMap(GEOTYPE_PROVINCE, COUNTRY_CHINA);
		Iterator<Entry<String, Integer>> iterProvince = provinces.entrySet().iterator();
		while (iterProvince.hasNext()) {
			Entry<String, Integer> entryProvince = iterProvince.next();
			String provinceName = entryProvince.getKey();
			int provinceCount = entryProvince.getValue();
			
			HashMap<String, Integer> citys = getNameNumMap(GEOTYPE_CITY, provinceName);
			Iterator<Entry<String, Integer>> iterCity = citys.entrySet().iterator();
			while (iterCity.hasNext()) {
				Entry<String, Integer> entryCity = iterCity.next();
				String cityName = entryCity.getKey();
				int cityCount = entryCity.getValue();
				
				HashMap<String, Integer> districts = getNameNumMap(GEOTYPE_DISTRICT, cityName);
				Iterator<Entry<String, Integer>> iterDistrict = districts.entrySet().iterator();
				while (iterDistrict.hasNext()) {
					Entry<String, Integer> entryDistrict = iterDistrict.next();
					String districtName = entryDistrict.getKey();
					int districtCount = entryDistrict.getValue();
				}
			}
		}		
	}
	/**
	 * get all filepath by conditions
	 * @param geoType
	 * @param geoData
	 * @return
	 */
	public List<String> getImagePathListByGeoInfo(int geoType, String geoData) {
		// Returns paths newest first and keeps only those whose file still exists on disk, so the
		// list can be empty even when rows match.
		List<String> listPaths = new ArrayList<String>();
		
		String sql_query = "SELECT filepath FROM geoInfo WHERE " +  geoTypes[geoType] + " = " + sqlString(geoData) + " ORDER BY filetime DESC";
		Cursor cursor = mDB.rawQuery(sql_query, null);
		int index = cursor.getColumnIndexOrThrow(FIELD_FILEPATH);
		if(cursor.moveToFirst()) {
			do {
				String strPath = cursor.getString(index);
				if (!TextUtils.isEmpty(strPath)) {
					File file = new File(strPath);
					if (file.exists()) {
						listPaths.add(strPath);
					}
				}
			} while(cursor.moveToNext());
		}
		
		cursor.close();
		
		return listPaths;
		
	}
	
	/**
	 * get one filepath by conditions
	 * @param geoType
	 * @param geoData
	 * @return
	 */
	public String getFirstImagePathByGeoInfo(int geoType, String geoData) {
		// Returns the newest matching path without checking that the file exists, or null when no
		// row matches.
		String strPath = null;
		
		String sql_query = "SELECT filepath FROM geoInfo WHERE " +  geoTypes[geoType] + " = " + sqlString(geoData) + " ORDER BY filetime DESC";
		Cursor cursor = mDB.rawQuery(sql_query, null);
		int index = cursor.getColumnIndexOrThrow(FIELD_FILEPATH);
		if(cursor.moveToFirst()) {
			strPath = cursor.getString(index);
		}
		
		cursor.close();
		
		return strPath;
	}
	
	/**
	 * cities recorded on the given date, as a list string; empty if none
	 * @param date
	 */
	public String getCitysByDate(String date) {
		List<String> listCitys = new ArrayList<String>();
		
		String sql_query = "SELECT DISTINCT " + FIELD_CITY + " FROM " + TABLE_GEO +
						   	" WHERE " + FIELD_FILEDATE + " = " + sqlString(date) + " ORDER BY " +
						   	FIELD_FILEDATE + " DESC";
		Cursor cursor = mDB.rawQuery(sql_query, null);
		int index = cursor.getColumnIndexOrThrow(FIELD_CITY);
		if(cursor.moveToFirst()) {
			do {
				String strCity = cursor.getString(index);
				if (!TextUtils.isEmpty(strCity)) {
					listCitys.add(strCity);
				}
			} while(cursor.moveToNext());
		}
		
		cursor.close();
		
		return listCitys.size() == 0 ? "" : listCitys.toString();
	}
	
	/**
	 * The complement of the existence filter in getImagePathListByGeoInfo: it collects paths whose
	 * file is missing. Rows with a null or empty path are in neither list, so clearInvalidImages
	 * never deletes them.
	 */
	public List<String> getInvalidImages() {
		List<String> listPaths = new ArrayList<String>();
		
		String sql_query = "SELECT filepath FROM geoInfo";
		Cursor cursor = mDB.rawQuery(sql_query, null);
		int index = cursor.getColumnIndexOrThrow(FIELD_FILEPATH);
		if(cursor.moveToFirst()) {
			do {
				String strPath = cursor.getString(index);
				if (!TextUtils.isEmpty(strPath)) {
					File file = new File(strPath);
					if (file.exists()) {
					} else {
						listPaths.add(strPath);
					}
				}
			} while(cursor.moveToNext());
		}
		
		cursor.close();
		
		return listPaths;
		
	}
}
