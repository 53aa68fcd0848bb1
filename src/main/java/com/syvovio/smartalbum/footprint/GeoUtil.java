/*
 * Turns the GPS position stored in a photo into place names and saves them per image, with one
 * shared instance wrapping GeoDBHelper. setContext must run before any database call, because it
 * creates the helper that each delegating method uses. getLatLng reads signed coordinates from a
 * file's EXIF tags. getGeoInfo sends them to the Baidu geocoder on a small thread pool, and
 * parseGeoInfo turns the JSON reply into country, province, city and district before inserting a
 * row. The two province maps and their helpers convert between short and full province names.
 */
package com.syvovio.smartalbum.footprint;

import android.content.Context;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class GeoUtil {
	public final String TAG = getClass().getSimpleName();
	private static GeoUtil mInstance = null;
	public static Context mContext;
	public final String AK = "YOUR_BAIDU_AK";
	public final String MCODE = "YOUR_BAIDU_MCODE";

	/**
	 * At most three geocoding requests run at once; further getGeoInfo calls wait in the pool's
	 * queue until a worker is free.
	 */
	private ExecutorService mImageThreadPool = Executors.newFixedThreadPool(3);
	public GeoDBHelper mGeoDBHelper;

	/**
	 * Creates the shared instance on the first call; later calls return that same object, so its
	 * helper and thread pool are shared across callers.
	 */
	public static GeoUtil getInstance() {
		if (mInstance == null) {
			mInstance = new GeoUtil();
		}
		return mInstance;
	}

	public void closeDB() {
		if (mGeoDBHelper != null) {
			mGeoDBHelper.close();
		}
	}

	/**
	 * Builds a new GeoDBHelper on each call. Call it before registerGeoDBListener or any query,
	 * because those methods use mGeoDBHelper directly.
	 */
	public void setContext(Context inContext) {
		mContext = inContext;
		mGeoDBHelper = new GeoDBHelper(mContext);
	}

	public void registerGeoDBListener(GeoDBHelper.GeoDBListener listener) {
		mGeoDBHelper.registerGeoDBListener(listener);
	}

	public boolean hasGeoRecord(String filepath) {
		return mGeoDBHelper.hasGeoRecord(filepath);
	}

	public long insertImage(String path, String date, String country,
			String province, String city, String district, String lat,
			String lon) {
		return mGeoDBHelper.insertImage(path, date, country, province, city,
				district, lat, lon);
	}

	public int deleteImage(String imagePath) {
		return mGeoDBHelper.deleteImage(imagePath);
	}

	/** 清除无效的图片数据 */
	public void clearInvalidImages() {
		mGeoDBHelper.clearInvalidImages();
	}

	public JSONObject getGeoInfoJSON(int type, String value) {
		return mGeoDBHelper.getGeoInfoJSON(type, value);
	}

	public List<String> getGeoNameList(int type, String value, String date) {
		return mGeoDBHelper.getGeoNameList(type, value, date);
	}

	public HashMap<String, Integer> getNameNumMap(int type, String value) {
		return mGeoDBHelper.getNameNumMap(type, value);
	}

	public JSONObject getAllGeoTypeJSON() {
		return mGeoDBHelper.getAllGeoTypeJSON();
	}

	public void logAllTypeCount(int type) {
		mGeoDBHelper.logAllTypeCount();
	}

	public List<String> getImagePathListByGeoInfo(int type, String value) {
		return mGeoDBHelper.getImagePathListByGeoInfo(type, value);
	}

	public String getFirstImagePathByGeoInfo(int type, String value) {
		return mGeoDBHelper.getFirstImagePathByGeoInfo(type, value);
	}

	public String getCitysByDate(String date) {
		return mGeoDBHelper.getCitysByDate(date);
	}

	/**
	 * Returns at once and does the request on the pool. lat and lon go into the query as given,
	 * latitude first. A network or reading failure is only logged, so no row is stored for that
	 * image.
	 */
	public void getGeoInfo(final String imagePath, final String imageDate,
			final String lat, final String lon) {
		mImageThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				String apiurllocation = "http://api.map.baidu.com/geocoder/v2/?ak="
						+ AK
						+ "&mcode="
						+ MCODE
						+ "&output=json&location=" + lat + "," + lon;

				StringBuilder sbtemp = new StringBuilder();
				InputStream is = null;
				try {
					URL url = new URL(apiurllocation);
					URLConnection ucurl = url.openConnection();
					HttpURLConnection httpUrlConnection = (HttpURLConnection) ucurl;
					is = httpUrlConnection.getInputStream();
					BufferedReader bufferReader = new BufferedReader(
							new InputStreamReader(is));
					String strRead = null;
					while ((strRead = bufferReader.readLine()) != null) {
						sbtemp.append(strRead);
					}
					// Normal-path cleanup; if an exception skips it, the finally block still
					// closes the stream.
					bufferReader.close();
					httpUrlConnection.disconnect();
					parseGeoInfo(imagePath, imageDate, sbtemp.toString(), lat,
							lon);
				} catch (Exception e) {
					Log.v(TAG, "location exception====>" + e.toString());
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * Walks result.addressComponent in the reply. If either level is missing or the JSON is
	 * malformed, the fields stay null and the insert below is skipped.
	 */
	public void parseGeoInfo(String imagePath, String imageDate, String strGeo,
			String lat, String lon) {
		String country = null;
		String province = null;
		String city = null;
		String district = null;
		try {
			JSONObject job = new JSONObject(strGeo);
			if (job.has("result")) {
				String result = job.getString("result");
				JSONObject jsonresult = new JSONObject(result);
				if (jsonresult.has("addressComponent")) {
					String addressComponent = jsonresult
							.getString("addressComponent");
					JSONObject addressComponentjsonobj = new JSONObject(
							addressComponent);
					country = addressComponentjsonobj
							.optString("country", "");
					province = addressComponentjsonobj
							.optString("province", "");
					// For these four municipalities the district takes the city slot. For example,
					// a reply with province 北京市 and district 朝阳区 is stored with 朝阳区 as both city
					// and district.
					if (province.equals("北京市") || province.equals("上海市")
							|| province.equals("天津市")
							|| province.equals("重庆市")) {
						city = addressComponentjsonobj.optString("district", "");
					} else {
						city = addressComponentjsonobj.optString("city", "");
					}
					district = addressComponentjsonobj.optString("district", "");
				}
			}
		} catch (Exception e) {
			Log.v(TAG, "parseGeoInfo exception====>" + e.toString());
		}

		// Stores only places in 中国 that have a non-empty province and city; other results are
		// dropped without a log.
		if (country != null && country.equals("中国")
				&& !TextUtils.isEmpty(province) && !TextUtils.isEmpty(city)) {
			insertImage(imagePath, imageDate, country, province, city,
					district, lat, lon);
		}
	}

	/**
	 * Returns {latitude, longitude} in signed decimal degrees. Both stay 0 when the file can't be
	 * read or any of the four GPS tags is missing, so 0,0 means the photo has no location.
	 */
	public float[] getLatLng(String filepath) {
		float[] LatLng = new float[2];
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filepath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (exif != null) {
			String LATITUDE = exif
					.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String LATITUDE_REF = exif
					.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			String LONGITUDE = exif
					.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			String LONGITUDE_REF = exif
					.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			if (LATITUDE != null && LATITUDE_REF != null && LONGITUDE != null
					&& LONGITUDE_REF != null) {
				LatLng[0] = (convertRationalLatLonToFloat(LATITUDE,
						LATITUDE_REF));
				LatLng[1] = (convertRationalLatLonToFloat(LONGITUDE,
						LONGITUDE_REF));
			}
		}
		return LatLng;
	}

	/**
	 * Parses the EXIF "d/1,m/1,s/100" rational triple. Degrees and minutes are cut to whole
	 * numbers before summing. Example: "31/1,12/1,3000/100" with ref N gives 31 + 12/60 + 30/3600
	 * ≈ 31.2083, and ref S or W makes it negative. Malformed input returns 0.
	 */
	public float convertRationalLatLonToFloat(String rationalString, String ref) {
		float result = 0.0f;
		try {
			String[] parts = rationalString.split(",");
			String[] pair;
			pair = parts[0].split("/");
			int degrees = (int) (Float.parseFloat(pair[0].trim()) / Float
					.parseFloat(pair[1].trim()));
			pair = parts[1].split("/");
			int minutes = (int) (Float.parseFloat(pair[0].trim()) / Float
					.parseFloat(pair[1].trim()));
			pair = parts[2].split("/");
			float seconds = Float.parseFloat(pair[0].trim())
					/ Float.parseFloat(pair[1].trim());
			result = degrees + (minutes / 60.0F) + (seconds / 3600.0F);
			if (ref.equals("S") || ref.equals("W")) {
				result = (float) 0 - result;
			}
		} catch (RuntimeException ex) {
			result = 0.0f;
		}
		return result;
	}

	/** 各省、直辖市等省份名-缩写名 */
	public HashMap<String, String> ShortToCompleteProvinceMap = new HashMap<String, String>() {
		{
			put("北京", "北京市");
			put("上海", "上海市");
			put("天津", "天津市");
			put("重庆", "重庆市");
			put("广西", "广西壮族自治区");
			put("西藏", "西藏自治区");
			put("新疆", "新疆维吾尔自治区");
			put("宁夏", "宁夏回族自治区");
			put("内蒙古", "内蒙古自治区");
			put("香港", "香港特别行政区");
			put("澳门", "澳门特别行政区");
		}
	};
	/**
	 * Holds the reverse of the autonomous-region and special-region entries above; the four
	 * municipalities are not in it.
	 */
	public HashMap<String, String> CompleteToShortProvinceMap = new HashMap<String, String>() {
		{
			put("广西壮族自治区", "广西");
			put("西藏自治区", "西藏");
			put("新疆维吾尔自治区", "新疆");
			put("宁夏回族自治区", "宁夏");
			put("内蒙古自治区", "内蒙古");
			put("香港特别行政区", "香港");
			put("澳门特别行政区", "澳门");
		}
	};

	/** 根据省份完整名称，得到简称 */
	public String getShortProvinceName(String complete) {
		// Works by substring replacement, so a name not listed here, such as 广东省, comes back
		// unchanged with its suffix.
		String shortName = complete.replace("广西壮族自治区", "广西")
				.replace("西藏自治区", "西藏").replace("新疆维吾尔自治区", "新疆")
				.replace("宁夏回族自治区", "宁夏").replace("内蒙古自治区", "内蒙古")
				.replace("香港特别行政区", "香港").replace("澳门特别行政区", "澳门");
		return shortName;
	}

	/** 根据省份简称，得到完整名称 */
	public String getCompleteProvinceName(String shortProvince) {
		String name = ShortToCompleteProvinceMap.get(shortProvince);
		// A name missing from the map gets 省 appended, so 广东 becomes 广东省. Map values are never
		// empty, so this check only catches a missed lookup.
		if (TextUtils.isEmpty(name)) {
			name = (shortProvince + "省");
		}
		return name;
	}
}
