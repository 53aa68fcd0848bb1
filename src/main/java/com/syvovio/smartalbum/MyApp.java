/*
 * Application subclass that, at process start, sets up app-wide services and shared state: the map
 * SDK, a location client with its listener, application contexts for three helper singletons, the
 * image loader and a crash handler. Its public fields, such as the image lists and the upload map,
 * are shared state that other code reaches through get().
 */
package com.syvovio.smartalbum;

import android.app.Application;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.syvovio.smartalbum.footprint.GeoUtil;
import com.syvovio.smartalbum.image.ImageItem;
import com.syvovio.smartalbum.image.ImageSet;
import com.syvovio.smartalbum.photograph.MyLocationListener;
import com.syvovio.smartalbum.tools.CrashHandler;
import com.syvovio.smartalbum.user.UserUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyApp extends Application {
	//application引用
	private static MyApp app;
	
	public static MyApp get(){
		if(null==app)
		{
			app = new MyApp();
		}
		return app;
	}
	
	public String userCookie;

	public LocationClient mLocationClient;

	public MyLocationListener mMyLocationListener;

	public List<ImageItem> allImages;

	public List<ImageItem> selectImages;
	
	public HashMap<String,String> mUploadMap;
	
	public MyApp()
	{
		super();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		mUploadMap = new HashMap<String,String>();
		app = this;
		allImages = new ArrayList<ImageItem>();
		selectImages = new ArrayList<ImageItem>();
		SDKInitializer.initialize(getApplicationContext());
		// Registering the listener does not start location updates; the client still has to be
		// started.
		mLocationClient = new LocationClient(getApplicationContext());
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		ImageSet.getInstance().setContext(getApplicationContext());
		UserUtils.getInstance().setContext(getApplicationContext());
		GeoUtil.getInstance().setContext(getApplicationContext());
		initImageLoader();
		CrashHandler crashHandler = CrashHandler.getInstance();  
        crashHandler.init(this);  
	}

	public MyApp getAndroidContext() {
		return this;
	}

	public void initImageLoader() {
		try {
			// Loads images on 3 threads just below normal priority and takes the newest queued
			// request first (LIFO). Only one size per image is kept in memory. Disk cache files
			// are named by MD5 and capped at 50 * 1024 * 1024 = 52,428,800 bytes.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).denyCacheImageMultipleSizesInMemory()
					.threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 1).tasksProcessingOrder(QueueProcessingType.LIFO).memoryCacheSize(2 * 1024 * 1024)
					.memoryCacheSizePercentage(13).diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(50 * 1024 * 1024).build();
			ImageLoader.getInstance().init(config);
		} catch (Exception e) {
		}
	}

}
