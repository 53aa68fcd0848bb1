/*
 * Runs a face scan as a started service. Each start initializes the HWFaceLib engine and launches
 * a background thread that analyzes every image folder from ImageSet, resets the AllFaces compare
 * flags whenever new faces are found, merges similar faces into templates, saves a new scan time
 * and stops the service. folderGroup is a static list that each run replaces before the scan
 * thread reads it. lastScanTime is loaded from the preference_face store. The service does not
 * support binding, and isServiceWork lets callers check whether a given service class is running.
 */
package com.syvovio.smartalbum.face;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.image.ImageGroup;
import com.syvovio.smartalbum.image.ImageSet;
import com.syvovio.smartalbum.tools.SharedPref;
import com.gardanex.faceRec.FaceCoreHelper;
import com.gardanex.faceRec.HWFaceLib;
import com.gardanex.faceRec.IResultCallback;

import java.util.ArrayList;
import java.util.List;

public class FaceRecogService extends Service implements IResultCallback {

	public static List<ImageGroup> folderGroup = new ArrayList<ImageGroup>();
	private boolean testFlag = false;
	private String testDir = "facetest";
	private long lastScanTime;// 扫描最后一张图片的入库时间
	private SharedPref sharedPref;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command reinitializes the engine and begins a new scan, even if an earlier
		// one is still running.
		HWFaceLib.HWInitFaceEngine();
		HWFaceLib.setContext(this);
		faceRecognition();
		return super.onStartCommand(intent, flags, startId);
	}

	private void faceRecognition() {
		sharedPref = new SharedPref(this, "preference_face");
		try {
			// The time is stored as a string; a value that Long.valueOf cannot parse, such as
			// "abc", makes the scan use 0.
			lastScanTime = Long.valueOf(sharedPref.getString("face_lasttime", "0"));
		} catch (Exception e) {
			lastScanTime = 0;
		}
		folderGroup = ImageSet.getInstance().filterateFolderGroup(null, false);
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The outer thread exists only to start scanThread and join it, so the steps after
				// the scan wait for it without blocking the main thread.
				Thread scanThread = new Thread(new Runnable() {
					@Override
					public void run() {
						long timeBegin = System.currentTimeMillis();
						for (int i = 0; i < folderGroup.size(); i++) {
							String path = folderGroup.get(i).groupPath;
							if (testFlag) {
								if (path.contains(testDir) == false)
									continue;
							}
							int count = HWFaceLib.HWAnalyzePics(path, ConstData.FEATURE_DIR, ConstData.FACE_DIR, lastScanTime);
							// A positive count resets faceIsCompare to 0 on every AllFaces row, so
							// those faces get compared against the features again.
							if (count > 0) {
								List<FaceItem> faceItemList = FaceDBHelper.instence(FaceRecogService.this).getAllFaces();
								if (faceItemList != null && faceItemList.size() > 0) {
									for (int j = 0; j < faceItemList.size(); j++) {
										faceItemList.get(j).faceIsCompare = 0;
										FaceDBHelper.instence(FaceRecogService.this).updateRecord(true, faceItemList.get(j));
									}
								}
							}
						}
						long timeEnd = System.currentTimeMillis();
						Log.v("", "扫描总耗时====>" + (timeEnd - timeBegin));

						// 合并相似人脸，写入文件夹
						timeBegin = System.currentTimeMillis();
						// Merging runs once after all folders are scanned, so it sees every
						// feature written during this run.
						HWFaceLib.GetAllFeatures(ConstData.FEATURE_DIR);
						HWFaceLib.createAllFaceTemplet();
						timeEnd = System.currentTimeMillis();
						Log.v("", "去重合并总耗时====>" + (timeEnd - timeBegin));
						List<FaceItem> mList = new ArrayList<FaceItem>();
						mList.addAll(FaceDBHelper.instence(FaceRecogService.this).getAllFaces());
						for (FaceItem item : mList) {
							Log.v("", "faceItem====>" + item);
						}
						Log.v("", "faceList====>" + mList.size());
					}
				});
				Thread finishThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Saves the imageTime of the first entry in MyApp's allImages as
						// face_lasttime, which the next start reads back into lastScanTime.
						if (MyApp.get().allImages.size() > 0)
							sharedPref.putString("face_lasttime", MyApp.get().allImages.get(0).imageTime);
					}
				});
				try {
					// The feature list is cleared before scanning so earlier runs leave nothing in
					// it. finishThread starts only after join returns, so the time is saved after
					// the scan is done; the engine is released right after stopSelf is called.
					HWFaceLib.clearListFeature();
					scanThread.start();
					scanThread.join();
					finishThread.start();
					FaceRecogService.this.stopSelf();
					HWFaceLib.ReleaseFaceEngine();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mThread.start();
	}

	@Override
	public void resultCallback(int nResultType, String strResult) {
	}

	@Override
	public void onDestroy() {
		FaceCoreHelper.HwReleaseFace();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Looks through at most 100 running services and compares each one's class name exactly with
	 * serviceName, so a fully qualified name is needed. An empty list gives false.
	 */
	public static boolean isServiceWork(Context mContext, String serviceName) {
		boolean isWork = false;
		ActivityManager myAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(100);
		if (myList.size() <= 0) {
			return false;
		}
		for (int i = 0; i < myList.size(); i++) {
			String mName = myList.get(i).service.getClassName().toString();
			if (mName.equals(serviceName)) {
				isWork = true;
				break;
			}
		}
		return isWork;
	}
}
