/*
 * Provides static, synchronous face-recognition steps. faceRecognition does the same folder scan
 * and merge as FaceRecogService, on the caller's thread, and then saves the given file time.
 * foundImageForFace searches the feature store for pictures that match one AllFaces entry and adds
 * the new matches to AllImages. isContains is the duplicate check that decides which matches get
 * added.
 */
package com.syvovio.smartalbum.face;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.image.ImageGroup;
import com.syvovio.smartalbum.image.ImageSet;
import com.syvovio.smartalbum.tools.SharedPref;
import com.gardanex.faceRec.HWFaceLib;
import com.gardanex.faceRec.IResultCallback;
import com.gardanex.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class FaceRecogUtil implements IResultCallback{

	public static ImageGroup faceGroup;
	
	public static  void faceRecognition(Context mContext,long lastScanTime,long lastFileTime) {
		  boolean testFlag = false;
		  String testDir = "facetest";
			// Any nonzero result from initializing the engine ends the call before anything is
			// scanned or saved.
			final int libFace = HWFaceLib.HWInitFaceEngine();
			if(libFace != 0){
				return;
			}
			FileUtil.setContext(mContext);
			HWFaceLib.setContext(mContext);
			List<ImageGroup> folderGroup = ImageSet.getInstance().filterateFolderGroup(null, false);
			HWFaceLib.clearListFeature();
			long timeBegin = System.currentTimeMillis();
			for (int i = 0; i < folderGroup.size(); i++) {
				String path = folderGroup.get(i).groupPath;
				if (testFlag) {
					if (path.contains(testDir) == false)
						continue;
				}
				int count = HWFaceLib.HWAnalyzePics(path, ConstData.FEATURE_DIR, ConstData.FACE_DIR, lastScanTime);
				
				if (count > 0) {
					List<FaceItem> faceItemList = FaceDBHelper.instence(mContext).getAllFaces();
					if (faceItemList != null && faceItemList.size() > 0) {
						for (int j = 0; j < faceItemList.size(); j++) {
							// 将已检索的人脸信息项置为未检索，以便重新对比
							faceItemList.get(j).faceIsCompare = 0;
							FaceDBHelper.instence(mContext).updateRecord(true, faceItemList.get(j));
						}
					}
				}
			}
			long timeEnd = System.currentTimeMillis();
			Log.d("face", "扫描总耗时====>" + (timeEnd - timeBegin));
			
			// 合并相似人脸，写入文件夹
			timeBegin = System.currentTimeMillis();
			HWFaceLib.GetAllFeatures(ConstData.FEATURE_DIR);
			HWFaceLib.createAllFaceTemplet();
			timeEnd = System.currentTimeMillis();
			Log.d("face", "去重合并总耗时====>" + (timeEnd - timeBegin));
			// face_lasttime is written only after scanning and merging finish, and it takes the
			// caller's lastFileTime rather than any time found during the scan.
			SharedPref sharedPref = new SharedPref(mContext, "preference_face");
			sharedPref.putString("face_lasttime", String.valueOf(lastFileTime));
			
			List<FaceItem> mList = new ArrayList<FaceItem>();
			mList.addAll(FaceDBHelper.instence(mContext).getAllFaces());
	}
	
	/**
	* 从数据库中取出人脸路径，通过检索得到关联图片
	* @param mContext
	* @param item
	* @param strFeatureDir
	* @return
	*/
	public static List<FaceItem> foundImageForFace(Context mContext, FaceItem item, String strFeatureDir){
		List<FaceItem> foundFaceList = new ArrayList<FaceItem>();
		// The count travels in a one-element array so the search call can change it. It starts at
		// 30, the capacity of strPicArray, and afterwards the code reads it as the number of paths
		// filled.
		int[] pnPicNum = new int[1];
		pnPicNum[0] = 30;
		String[] strPicArray = new String[pnPicNum[0]];

		// An empty feature directory or face path returns the empty list without searching.
		if (TextUtils.isEmpty(strFeatureDir) || TextUtils.isEmpty(item.facePath))
			return foundFaceList;

		// Adds a trailing slash, so "/sdcard/feat" becomes "/sdcard/feat/" before the search.
		if (!strFeatureDir.endsWith("/")) {
			strFeatureDir += "/";
		}
		// No search is done when the directory path contains FACE_DIR; the list is then returned
		// empty.
		if (!strFeatureDir.contains(ConstData.FACE_DIR)) {
			int nResult = HWFaceLib.HWSearchPicsByPic(item.facePath, strFeatureDir, strPicArray, pnPicNum);
			if (nResult == 0) {
				List<String> dataSortList = new ArrayList<String>();
				if (pnPicNum[0] > 0) {
					for (int i = 0; i < pnPicNum[0]; i++) {
						dataSortList.add(strPicArray[i]);
					}
				}
				if (dataSortList.size() > 0) {
					for (int i = 0; i < dataSortList.size(); i++) {
						FaceItem face = new FaceItem();
						face.facePath = dataSortList.get(i);
						// Each match's thumbnail path is worked out from FACE_DIR and the matched
						// picture's path.
						face.faceThumbnailPath = FileUtil.getFacePath(ConstData.FACE_DIR, face.facePath);
						foundFaceList.add(face);
					}
					for (int i = 0; i < foundFaceList.size(); i++) {
						// Each match not yet linked to this face, and not held by an AllImages row
						// marked isAction=1, is added to AllImages with the face's dbId as faceId
						// and the face's name.
						if (!isContains(mContext,foundFaceList.get(i), item.dbId)) {
							foundFaceList.get(i).faceId = item.dbId;
							foundFaceList.get(i).faceName = item.faceName;
							FaceDBHelper.instence(mContext).insertRecord(false, foundFaceList.get(i));
						}
					}
					// The face is marked as compared only when the search returned at least one
					// picture; otherwise its flag stays as it was.
					item.faceIsCompare = 1;
					FaceDBHelper.instence(mContext).updateRecord(true, item);
				}
			}
		}
		
		return foundFaceList;
}

	/**
	* 通过比较人脸路径和人脸父id，判断该记录是否存在于数据表中
	* @param mContext
	* @param item
	* @param fatherId
	* @return
	*/
	public static  boolean isContains(Context mContext, FaceItem item, String fatherId){
		boolean result = false;
		if (item == null)
			return false;
		List<FaceItem> containsList = FaceDBHelper.instence(mContext).getImageRecordsByFacePath(item.facePath);
		if(containsList!=null){
			for (int i = 0; i < containsList.size(); i++) {
				if (containsList.get(i).faceIsAction == 1)
					return true;
				if (containsList.get(i).faceId.equals(fatherId)) {
					return true;
				}
			}
	    }
		return result;
	}

	@Override
	public void resultCallback(int nResultType, String strResult) {
		
	}
}
