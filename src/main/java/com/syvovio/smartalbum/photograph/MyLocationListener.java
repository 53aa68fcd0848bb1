/*
 * Receives location results from the Baidu location client and only logs the province, city and
 * district as one line; it keeps no state and passes nothing on.
 */
package com.syvovio.smartalbum.photograph;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class MyLocationListener implements BDLocationListener {
	public final String TAG = getClass().getSimpleName();

	@Override
	public void onReceiveLocation(BDLocation location) {
		StringBuffer sb = new StringBuffer(256);
		sb.append("Province=" + location.getProvince());
		sb.append(";City=" + location.getCity());
		sb.append(";District=" + location.getDistrict());
		Log.v(TAG, "LocationInfo====>" + sb.toString());
	}
}
