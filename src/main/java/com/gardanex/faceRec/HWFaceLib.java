/*
 * Wraps a native face engine, reached through FaceCoreHelper, to detect faces in album pictures,
 * store one binary feature record per picture, group faces into persons and search pictures by
 * similarity. Feature records are written by CreateFeatureFile: each face's feature bytes followed
 * by five 4-byte position values, then the source path bytes at the end. GetObjFromFeatureFile
 * reads that layout back, and it is shared by scanning, clustering and search. The static lists
 * allFeature and listFeature carry parsed records between calls. For clustering, GetAllFeatures
 * must run before createAllFaceTemplet, and each search clears and refills listFeature. setContext
 * must come before any clustering step that inserts face records into the database.
 */
package com.gardanex.faceRec;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.face.FaceDBHelper;
import com.syvovio.smartalbum.face.FaceItem;
import com.syvovio.smartalbum.image.ImageSet;
import com.gardanex.utils.BitmapDataUtil;
import com.gardanex.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class HWFaceLib {
	public static final int HW_OK = 0;  										 //操作成功
	public static final int HW_FAIL = -1;   										 //操作失败
	private static final int iFacePosSize = 5;  								 //每个人脸框的坐标个数
	private static final int iEyePosSize = 6;   								 //每组人眼坐标个数
	public static final String strFeatureFielType = "hwDat";                     //特征文件类型
	/**
	 * Both distances are passed to HwClusterTemplet only. wTh0 is always five above wTh.
	 */
	private static final short wTh = 3400;      								//定义最小类间距离
	private static final short wTh0 = wTh+5;  									//定义小于最小类间距离元胞的最大距离
	public static final int MIN_SMALL_BITMAP_SIZE = 1000;                       //处理图像的最小尺寸
	/**
	 * Comparison scores at or below this value count as matches in both search methods, so lower
	 * scores mean closer faces. HWFaceRule can change it at run time for all later searches.
	 */
	private static  float iThreshold = 3800;                                            //相似度定义
	/**
	 * Caps how many faces GetFeature asks the engine to detect, and sizes the feature and position
	 * buffers in CreateFeatureFile.
	 */
	private static int iFaceMax = 6;                                             //支持的图片中最大人脸个数
	public static final int SMALL_BITMAP_SIZE = 2000;                            //搜索图片的尺寸
	public static final int MAX_SEARCH_IMAGE_COUNT = 30;
	/**
	 * Used only to reach FaceDBHelper when a face thumbnail is recorded, so it must be set before
	 * CreateFileClusterTemplet runs.
	 */
	static Context mContext;
	/**
	 * Stays null until onResultCallback is called; HWAnalyzePics checks for null before each
	 * callback.
	 */
	private static IResultCallback mResultCallback = null;

	public static void setContext(Context context) {  //设置上下文信息
		mContext = context;
	}
	/** 
	* 函数功能：
	* 设置回调函数
	* 入口参数：
	* [in] iResultCallback：回调函数
	* 返回值：
	* 
	* 说明：HWAnalyzePics扫描到照片时回调
	*/
	public static void onResultCallback(IResultCallback iResultCallback){
		mResultCallback=iResultCallback;
	}
	/** 
	* 函数功能：
	* 初始化人脸识别引擎
	* 入口参数：
	* 无
	* 返回值：
	* 不为HW_OK时表示初始化失败
	*/
	public static int HWInitFaceEngine() {
		// The native calls report success as 1. The scale is set only after a successful init, and
		// any other init result gives HW_FAIL.
		int nResult = HW_FAIL;
		if (FaceCoreHelper.HwInitFace()==1){
			FaceCoreHelper.HwSetScale(0, 6);//定位速度和精度设置
			nResult = HW_OK;
		}
		return nResult;
	}

	/** 
	* 函数功能:
	* 关闭处理引擎
	* 入口参数：
	* 无
	* 返回值：
	* 不为HW_OK时表示释放失败
	*/
	public static int ReleaseFaceEngine() {
		int nResult = HW_FAIL;
		// As with init, only a native result of 1 maps to HW_OK.
		if (FaceCoreHelper.HwReleaseFace()==1 ){
			nResult = HW_OK;
		}
		return nResult;
	}
	
	
	/**
	 * Builds the feature record for one picture unless one already exists at the path
	 * FileUtil.getFeaturePath gives. It returns HW_OK when the record exists or is saved, and
	 * HW_FAIL for an empty path, no detected face, a failed save or a path that is too long.
	 */
	private static int CreateFeatureFile(String strFeatureDir, String strImagePath){
		int nResult = HW_FAIL;
		if(!TextUtils.isEmpty(strImagePath)){
			String strFeaturePath = FileUtil.getFeaturePath(strFeatureDir, strImagePath);
			// An existing record is never rebuilt, so a changed picture keeps its old features
			// until its record is deleted.
			if(!FileUtil.fileExists(strFeaturePath)){
				byte[] bpImageName = strImagePath.getBytes();
				if (bpImageName!=null){
					int iImageNameLenght = bpImageName.length;
					int[] nFeatureSize=new int[1];
					FaceCoreHelper.HwGetFeatureSize(nFeatureSize);
					// The path must be shorter than one feature. The reader finds the face count
					// as fileLength/(featureSize+20), so a tail shorter than one block keeps that
					// division exact. If featureSize were 100 with two faces and a 30-byte path,
					// 270/120 gives 2. A 130-byte path would give 370/120 = 3, one face too many.
					if(iImageNameLenght>0 && iImageNameLenght<nFeatureSize[0]){
						int[] iCalcuate = {1};
						// iCalcuate starts at 1 and is passed in for getSmallBitmap to fill. The
						// face positions are later multiplied by it before they are stored.
						Bitmap bmpImage = BitmapDataUtil.getSmallBitmap(strImagePath, iCalcuate);
						if(null != bmpImage){
							int[] nFacePos = new int[iFaceMax*iFacePosSize] ;
							int[] iFaceCount = new int[1];
							// Room for iFaceMax features laid end to end. GetFeature packs only
							// the faces it extracted at the front.
							byte[] bpFeature = new byte[nFeatureSize[0]*iFaceMax];
							String strResult = GetFeature(bmpImage, bpFeature, nFacePos, iFaceCount);
							// GetFeature always returns non-empty text, so in practice
							// iFaceCount[0] > 0 is the check that decides whether a record is
							// written.
							if(null != bpFeature && bpFeature.length > 0 && 
									null != nFacePos && nFacePos.length > 0 &&
									null != iFaceCount && iFaceCount[0]>0&&
									!TextUtils.isEmpty(strResult)){
								// Example with featureSize 100, two faces and a 30-byte path:
								// 120*2+30 = 270 bytes. The faces start at 0 and 120, the position
								// blocks at 100 and 220, and the path at 240.
								byte[] bpData = new byte[(nFeatureSize[0]+20)*iFaceCount[0]+iImageNameLenght];
								for(int i = 0; i<iFaceCount[0]; i++){
									byte[] pbFacePos=new byte[iFacePosSize*4];
									for(int j = 0; j<iFacePosSize; j++){
										// Each position is scaled and turned into bytes, then
										// placed at 4*j inside the 20-byte block that follows face
										// i's feature.
										byte[] pbPos=FileUtil.intToBytes2(nFacePos[i*iFacePosSize+j]*iCalcuate[0]);
										System.arraycopy(pbPos,0,pbFacePos,pbPos.length*j,pbPos.length);
									}
									System.arraycopy(bpFeature,nFeatureSize[0]*i,bpData,(nFeatureSize[0]+pbFacePos.length)*i,nFeatureSize[0]);
									System.arraycopy(pbFacePos,0,bpData,(nFeatureSize[0]+pbFacePos.length)*i+nFeatureSize[0],pbFacePos.length);
								}
								// The path fills the tail after the last face block.
								// GetObjFromFeatureFile reads it back from that position.
								System.arraycopy(bpImageName,0,bpData,(nFeatureSize[0]+20)*iFaceCount[0],iImageNameLenght);
								if(FileUtil.saveFeatureFile(strFeaturePath, bpData))
									nResult=HW_OK;
							}
							// The reduced bitmap is released whether or not a record was saved.
							if(!bmpImage.isRecycled())
								bmpImage.recycle();
						}
						else
							nResult=HW_FAIL;
					}
				}
			}
			else
				nResult=HW_OK;
		}
		return nResult;
	}

	/**
	 * Scans a picture folder and builds a feature record for each picture it gets back. It returns
	 * how many pictures ended with a record, counting ones that already had one. Empty arguments
	 * return 0 without creating any folder.
	 */
	public static int HWAnalyzePics(String strPicDir, String strFeatureDir, String strFaceDir, long lastScanTime) {
		int nResult = 0;

		boolean isUpdate = true;
		if(TextUtils.isEmpty(strPicDir)||
				TextUtils.isEmpty(strFeatureDir)||
				TextUtils.isEmpty(strFaceDir))
			isUpdate = false;

		if(isUpdate){
			File file=new File(strFeatureDir);//生成特征文件的目录
			if(!file.exists())
				file.mkdirs();
			File file1=new File(strFaceDir); //切分的人脸的目录
			if(!file1.exists())
				file1.mkdirs();
			//传入查找的目录，便利目录下的照片
			ArrayList<String> listImagePaths = FileUtil.getPictures(strPicDir, lastScanTime, ImageSet.minFileSize);
			if(null != listImagePaths && listImagePaths.size()!=0){
				for (int i = 0; i < listImagePaths.size(); i++) {
					String strImagePath = listImagePaths.get(i);
					// Paths inside the face-thumbnail folder are skipped, so the face crops
					// written by CreateFileClusterTemplet are not analyzed again as pictures.
					if(strImagePath.contains(ConstData.FACE_DIR))
						continue;
					// The callback code is 1 and it fires before analysis, so it reports every
					// picture visited, whether or not a record results.
					if(mResultCallback != null)
						mResultCallback.resultCallback(1, strImagePath);//扫描相册中照片，并回调

					int idx=strImagePath.lastIndexOf(".");
					// A path needs a dot after its first character and must not end in the feature
					// extension. Files with neither are passed over.
					if(idx>0 && !strImagePath.substring(idx+1).equals("hwDat")){
						int iResult = CreateFeatureFile(strFeatureDir, strImagePath);//生成特征文件
						if(iResult == HW_OK)
							nResult++;
					}
				}
			}
		}
		return nResult;
	}

	/**
	 * Clusters every feature in allFeature and writes one face thumbnail and record per cluster
	 * into the ConstData folders. GetAllFeatures must have filled allFeature first, or nothing
	 * happens.
	 */
	public static void createAllFaceTemplet(){
		Log.v("","去重前面孔总数====>"+allFeature.size());
		if(allFeature.size()>0 && allFeature != null){
			int[] nFeatureSize=new int[1];
			FaceCoreHelper.HwGetFeatureSize(nFeatureSize);
			if(nFeatureSize[0]>0){
				int iCount=-1;
				// Features whose length differs from the engine's size are left out. iCount ends
				// as the index of the last packed feature, so iCount+1 is the number clustered.
				byte[] pbListFeature=new byte[nFeatureSize[0]*allFeature.size()];
				// Maps each packed position back to its index in allFeature, so cluster labels can
				// be traced to their source records.
				ArrayList<Integer> listFeatureIndex = new ArrayList<Integer>();
				for(int i=0; i<allFeature.size(); i++){
					if(allFeature.get(i).bpFeature.length==nFeatureSize[0]){
						iCount++;
						System.arraycopy(allFeature.get(i).bpFeature,0,pbListFeature,nFeatureSize[0]*iCount,nFeatureSize[0]);
						listFeatureIndex.add(i);
					}
				}
				

				int[] piClsNum=new int[1];
				short[] pnClass=new short[listFeatureIndex.size()];
				// pnClass gets one class label per packed feature, in packing order. piClsNum is
				// filled but not read afterwards.
				FaceCoreHelper.HwClusterTemplet(pbListFeature, nFeatureSize[0], iCount+1, wTh0, wTh, pnClass, piClsNum);
				CreateFileClusterTemplet(pnClass, listFeatureIndex, allFeature, ConstData.FEATURE_DIR, ConstData.FACE_DIR);
			}
		}
	}
	public static void clearListFeature(){
		allFeature.clear();
	}
	//每个特征聚类结果对应tag和其所在原始图片
	public static void CreateFileClusterTemplet(short[] pnClass,ArrayList<Integer> listFeatureIndex,
			ArrayList<FeatureClass> listFeature, String strFeatureDir, String strFaceDir){
		
		// Writes one face thumbnail, feature record and database row for the first member of each
		// distinct class label in pnClass. pnClass[i] labels
		// listFeature.get(listFeatureIndex.get(i)), so mismatched lengths return early.
		if(pnClass.length != listFeatureIndex.size() || strFaceDir == null)
			return;
		
		if(strFaceDir!=null){
			try {
				File file=new File(strFaceDir);
				if(!file.exists())
					file.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Thumbnail paths below are built by plain concatenation, so the folder must end with
			// a slash.
			if(!strFaceDir.endsWith("/"))
				strFaceDir+="/";
		}
		// hsPathCout counts representatives per source path, and hsFaceCout counts them per output
		// name. Both tags keep crop names unique.
		HashMap<String, Integer> hsPathCout = new HashMap<String, Integer>();
		HashMap<String, Integer> hsFaceCout = new HashMap<String, Integer>();
		ArrayList<Short> listClass=new ArrayList<Short>();

		for(int i=0; i<pnClass.length; i++){
			int nSamePersonCount=0;
			// Only the first member of each label is handled. Later members only add to
			// nSamePersonCount.
			if(listClass.indexOf(pnClass[i])<0)	{
				for(int k=0;k<pnClass.length; k++){
					if(pnClass[i] == pnClass[k])
						nSamePersonCount++;
				}
				// The label is marked as handled before the empty-path check, so a label whose
				// first member has no path gets no thumbnail at all.
				listClass.add(pnClass[i]);
				int index=listFeatureIndex.get(i);
				String strSrcPath = listFeature.get(index).strFileName;

				if(TextUtils.isEmpty(strSrcPath))
					continue;

				int ifacePoseLeft = listFeature.get(index).facePose[0];
				int ifacePoseTop = listFeature.get(index).facePose[1];
				int ifacePoseRight = listFeature.get(index).facePose[2];
				int ifacePoseBottom = listFeature.get(index).facePose[3];
				String strSrcName = FileUtil.getFileName(strSrcPath);
				String strFeaturePath = FileUtil.getFeaturePath(strFaceDir, strSrcPath);
				// Example: two clusters from /a/x.jpg are named x.jpg and x[2].jpg. A third from
				// /b/x.jpg is a new path, so it starts as x.jpg, but that name is already counted
				// once and it becomes x{2}.jpg.
				int fileCount = 1;
				if(hsPathCout.get(strSrcPath)!=null)
					fileCount=hsPathCout.get(strSrcPath)+1;
				hsPathCout.put(strSrcPath,fileCount);
				if(fileCount>1){
					int pos=strSrcName.lastIndexOf(".");
					StringBuffer sb=new StringBuffer(strSrcName);  
					sb.insert(pos,"["+fileCount+"]");
					strSrcName = sb.toString();
				}

				int faceCount = 1;
				if(hsFaceCout.get(strSrcName)!=null)
					faceCount=hsFaceCout.get(strSrcName)+1;
				hsFaceCout.put(strSrcName,faceCount);
				if(faceCount > 1){
					int pos=strSrcName.lastIndexOf(".");
					StringBuffer sb=new StringBuffer(strSrcName);  
					sb.insert(pos,"{"+faceCount+"}");
					strSrcName=sb.toString();
				}
				String strBmpPath = strFaceDir + strSrcName;
				strFeaturePath = FileUtil.getFeaturePath(strFaceDir, strBmpPath);

				try {
					// The stored box is left, top, right, bottom, and cutImage takes it as origin
					// plus width and height.
					FileUtil.cutImage(strSrcPath, strBmpPath, ifacePoseLeft, ifacePoseTop, ifacePoseRight-ifacePoseLeft, ifacePoseBottom-ifacePoseTop);

					byte[] bpImageName = listFeature.get(index).strFileName.getBytes();
					// The single-face record follows the same layout CreateFeatureFile writes:
					// feature, positions, then the source picture path. GetObjFromFeatureFile can
					// therefore read the crop's record. Positions are stored as read, with no
					// further scaling.
					byte[] bpData = new byte[listFeature.get(index).bpFeature.length+listFeature.get(index).facePose.length*4+bpImageName.length];
					byte[] pbFacePos=new byte[listFeature.get(index).facePose.length*4];
					int length1=listFeature.get(index).bpFeature.length;
					System.arraycopy(bpImageName,0,bpData,listFeature.get(index).facePose.length*4+length1,bpImageName.length);
					for(int j=0; j < listFeature.get(index).facePose.length; j++){
						byte[] pbPos=FileUtil.intToBytes2(listFeature.get(index).facePose[j]);
						System.arraycopy(pbPos,0,pbFacePos,pbPos.length*j,pbPos.length);
					}
					System.arraycopy(listFeature.get(index).bpFeature,0,bpData,0,listFeature.get(index).bpFeature.length);
					System.arraycopy(pbFacePos,0,bpData,listFeature.get(index).bpFeature.length,pbFacePos.length);

					// A database row is added only when the crop's record was saved, and it starts
					// with id "-1" and the default unnamed label.
					if(FileUtil.saveFeatureFile(strFeaturePath, bpData)){
						FaceItem item = new FaceItem();
						item.facePath = strSrcPath;
						item.faceThumbnailPath = strBmpPath;
						item.faceId = "-1";
						item.faceIsCompare = 0;
						item.faceName = "未命名";
						item.faceIsAction = 0;

						FaceDBHelper.instence(mContext).insertRecord(true, item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	//删除与照片相对应的特征文件
	private static int DeleteFeature(String strPicName){
		int  nResult=0;
		if(strPicName!=null && !strPicName.equals("")){
			// The record path is the picture path with its extension swapped for the feature
			// extension, in the picture's own folder. The result is 1 when such a file was found
			// and deleted, otherwise 0.
			int idx=strPicName.lastIndexOf(".");
			if(idx>0){
				String strPicPath=strPicName.substring(0,idx+1);
				strPicPath+=strFeatureFielType;
				File file=new File(strPicPath);
				if(file.exists()&& file.isFile()){
					file.delete();
					nResult++;
				}
			}
		}
		return nResult;
	}

	/**
	 * Filled by GetAllFeatures, which clears it first, then read by createAllFaceTemplet and
	 * emptied by clearListFeature.
	 */
	public static ArrayList<FeatureClass> allFeature = new ArrayList<FeatureClass>();
	//删除指定路径下所有照片对应特征文件
	public static int DeleteAllFeatures(String strPicDir){
		int  nResult=0;
		if(strPicDir!=null && !strPicDir.equals("")){
			File file=new File(strPicDir);
			File[] files=file.listFiles();
			if(files !=null){
				for(int i=0;i<files.length;i++){
					File f=files[i];
					// Only files directly in the folder are checked. Subfolders are not searched.
					if(f.isFile()){
						try {
							int idx=f.getPath().lastIndexOf(".");
							if(idx>0 && f.getPath().substring(idx+1).equals("hwDat")){
								File fileFeature=new File(f.getPath());
								if(fileFeature.exists()&& fileFeature.isFile()){
									fileFeature.delete();
									// The count goes up once delete() has been called, whatever it
									// returned.
									nResult++;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return nResult;
	}

	/**
	 * Shared by both searches and removeFaceToNew. GetListFeatures only appends, so each of them
	 * clears or replaces it first.
	 */
	public static final ArrayList<FeatureClass> listFeature = new ArrayList<FeatureClass>();
	//功能：获取特征文件信息，保存在listFeature链表中
	//入口参数：strPicDir：指定文件夹，获取该文件夹下所有特征文件的特征信息
	public static int GetListFeatures(String strPicDir){
		int  nResult=0;
		if(strPicDir!=null && !strPicDir.equals("")){
			File file=new File(strPicDir);
			File[] files=file.listFiles();
			if(files !=null){
				for(int i=0;i<files.length;i++){
					File f=files[i];
					if(f.isFile()){
						try {
							int idx=f.getPath().lastIndexOf(".");
							if(idx>0 && f.getPath().substring(idx+1).equals("hwDat")){
								// Each face in a record becomes its own entry, so a picture with
								// three faces adds three entries. The return value counts files
								// parsed, not faces.
								ArrayList<FeatureClass> objFeature = GetObjFromFeatureFile(f.getPath());
								if(objFeature != null){
									for(int j=0; j<objFeature.size(); j++){
										listFeature.add(objFeature.get(j));
									}
									nResult++;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return nResult;
	}

	public static int GetAllFeatures(String strFeatureDir){
		int  nResult=0;
		// Cleared before the argument check, so even an empty folder argument leaves allFeature
		// empty.
		allFeature.clear();
		if(TextUtils.isEmpty(strFeatureDir))
			return nResult;
		
		File file=new File(strFeatureDir);
		File[] files=file.listFiles();
		if(files !=null){
			for(int i=0;i<files.length;i++){
				File f=files[i];
				if(f.isFile()){
					try {
						int idx=f.getPath().lastIndexOf(".");
						if(idx>0 && f.getPath().substring(idx+1).equals("hwDat")){
							ArrayList<FeatureClass> objFeature = GetObjFromFeatureFile(f.getPath());
							if(objFeature != null){
								for(int j=0; j<objFeature.size(); j++){
									allFeature.add(objFeature.get(j));
								}
								nResult++;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return nResult;
	}
	//功能:检测图像中的人脸并提取特征，保存在pbFeature特征字节数组，返回耗时信息
	//入口参数:bmp:待处理图像
	private static String GetFeature(Bitmap bmp, byte[] pbFeature, int[] nfacePos, int[] iFaceCount){

		int nWidth01=bmp.getWidth();
		int nHeight01=bmp.getHeight();
		// The engine gets one gray byte per pixel, so the buffer is exactly width times height.
		byte[] referenceFeature=new byte[nWidth01*nHeight01];
		BitmapDataUtil.getGrayDataFromRgb32(bmp, nWidth01, nHeight01, referenceFeature);

		// detectNum goes in as the maximum face count and comes back as the number found. facePos
		// and eyePos hold five and six ints per face in that order.
		int detectNum[] = {iFaceMax};
		int facePos[] = new int[detectNum[0]*iFacePosSize];
		int eyePos[] = new int[detectNum[0]*iEyePosSize];
		//定位人脸和人眼
		long timeBegin = System.currentTimeMillis();
		int detectResult = FaceCoreHelper.HwDetectMultiFaceAndEyeEx(referenceFeature, nWidth01, nHeight01, facePos, eyePos, detectNum);
		long timeEnd = System.currentTimeMillis();
		long getDetectTime = timeEnd - timeBegin;
		// iFaceCount[0] must be 0 on entry, because it is used as the next free slot.
		// CreateFeatureFile passes a new array for that.
		if(detectResult ==1 && detectNum[0] > 0){
			timeBegin = System.currentTimeMillis();
			int nFeatureSize[]=new int[1];
			FaceCoreHelper.HwGetFeatureSize(nFeatureSize);
			for(int i = 0; i<detectNum[0] ; i++){

				int tempEyePos[] = new int[iEyePosSize];
				byte[] tempFeature = new byte[nFeatureSize[0]];
				System.arraycopy(eyePos, tempEyePos.length*i, tempEyePos,0, tempEyePos.length);
				int iResult = FaceCoreHelper.HwGetFaceFeatureEx(referenceFeature, nWidth01, nHeight01, tempEyePos, tempFeature);
				if(iResult==1){
					System.arraycopy(tempFeature,0,pbFeature,tempFeature.length*iFaceCount[0],tempFeature.length);
					System.arraycopy(facePos,iFacePosSize*i,facePos,iFacePosSize*iFaceCount[0],iFacePosSize);
					// Only successful extractions are counted, and each feature and its face
					// position are moved to the slot given by that count.
					iFaceCount[0]++;
				}                    
			}
			// All of facePos is copied, but only the first iFaceCount[0] blocks belong to
			// extracted faces.
			System.arraycopy(facePos, 0, nfacePos, 0, nfacePos.length);
			long getFeaturTime = System.currentTimeMillis()-timeBegin;
			String strTime = "定位耗时:"+ getDetectTime+";获取特征耗时:"+getFeaturTime;
			return strTime;
		}
		else
			return "定位耗时:"+getDetectTime;
	}

	//以人脸搜索
	public static int HWSearchPicsByFace(String strFeaturePic, String strFacePic, String strPicDir, String []strPicArray, int[] pnPicNum){
		// The query picture gets a record in strFeaturePic first, or reuses its existing one. If
		// that fails, the search fails without touching the outputs.
		int nResult=CreateFeatureFile(strFeaturePic, strFacePic);
		if(nResult==HW_OK){
			nResult=HW_FAIL;
			if(listFeature!=null)
				listFeature.clear();
			// The candidates are every face record in strPicDir, and each face is a separate
			// entry, so one picture can be returned more than once.
			GetListFeatures(strPicDir);

			String strFeaturePath=FileUtil.getFeaturePath(strFeaturePic, strFacePic);
			if(listFeature!=null && listFeature.size()>0 && pnPicNum!=null && strPicArray!=null){
				ArrayList<FeatureClass> objFeature = GetObjFromFeatureFile(strFeaturePath);
				if(objFeature != null){
					ArrayList<FeatureClass> tmpListFeature = new ArrayList<FeatureClass>();
					for(int index = 0; index<listFeature.size(); index++){
						// Only the first face of the query record is compared. Scores are stored
						// on the shared listFeature entries themselves.
						int iScore = HWCompareFeature(objFeature.get(0).bpFeature, listFeature.get(index).bpFeature);
						if(iScore>-1){
							FeatureClass objF=listFeature.get(index);
							objF.iScore=iScore;
							tmpListFeature.add(objF);
						}
					}
					// QuickSort leaves the highest score first, so walking from the end visits the
					// closest matches first.
					if(tmpListFeature.size()>0)
						QuickSort(tmpListFeature);
					// pnPicNum[0] is both the requested count on entry and the number returned on
					// exit. If the array is too short, the result is HW_FAIL and pnPicNum is left
					// as it was.
					if(strPicArray.length>=pnPicNum[0]){  
						int nListCount = 0;
						if(tmpListFeature.size()>pnPicNum[0])
							nListCount = pnPicNum[0];
						else
							nListCount = tmpListFeature.size();

						int nCount=0;
						// Example with limit 3, threshold 3800 and sorted scores 5000, 3900, 3700,
						// 2100: the walk takes 2100 and 3700, rejects the others, and sets
						// pnPicNum[0] to 2.
						for(int index = tmpListFeature.size()-1; index >= 0; index--){
							if(nCount<nListCount && tmpListFeature.get(index).iScore <= (int) iThreshold){
								String strSrcPath;
								// The folder is joined to the stored name with a slash unless it
								// already ends in one.
								if(strPicDir.lastIndexOf("/")+1!=strPicDir.length())
									strSrcPath=strPicDir+"/"+tmpListFeature.get(index).strFileName;
								else
									strSrcPath=strPicDir+tmpListFeature.get(index).strFileName;
								strPicArray[nCount]=strSrcPath;
								nCount++;
							}
						}
						pnPicNum[0]=nCount;
						nResult=HW_OK;
					}
				}
			}
		}
		return nResult;
	}

	//按相似度分值从大到小排序
	public static void QuickSort(ArrayList<FeatureClass> items){
		// Sorts by iScore from highest to lowest, in place. An empty list gives high = -1 and
		// returns at once.
		RecQuickSort(items,0,items.size()-1);
	}
	private static void RecQuickSort(ArrayList<FeatureClass> items,int low,int high){
		if(low<high){
			int i = Partition(items, low, high);
			RecQuickSort(items, low, i-1);
			RecQuickSort(items, i+1, high);
		}
	}

	/**
	 * Holds the first item as the pivot, then fills the gap from alternate ends. Items with scores
	 * at least the pivot's end up to its left, smaller ones to its right, and the pivot's final
	 * index is returned.
	 */
	private static int Partition(ArrayList<FeatureClass> items,int low,int high){
		int tmp = items.get(low).iScore;
		FeatureClass tmpstruct = items.get(low);
		while(low<high){
			while(low<high && items.get(high).iScore<=tmp){
				high--;
			}
			if(low<high){
				items.set(low, items.get(high));
			}
			while(low<high && items.get(low).iScore>=tmp){
				low++;
			}
			if(low<high){
				items.set(high, items.get(low));
				high--;
			}
		}
		items.set(low, tmpstruct);
		return low;
	};
	//功能：计算指定图像A和图像B之间的相似度
	//入口参数：FeatureA表示A图像的特征
	//入口参数：FeatureB表示B图像的特征
	//出口参数：返回值为-1表示特征解析出错；其他则表示相似度
	public static int HWCompareFeature(byte[] FeatureA , byte[] FeatureB){
		// Any argument whose length is not the engine's feature size gives -1, which both searches
		// use to drop the candidate.
		int iResult=-1;
		int nFeatureSize[]=new int[1];
		FaceCoreHelper.HwGetFeatureSize(nFeatureSize);
		if((FeatureA != null) &&(FeatureB != null) &&(FeatureA.length == nFeatureSize[0]) &&(FeatureB.length ==nFeatureSize[0])){
			int iScoreA[]=new int[1];
			FaceCoreHelper.HwCompareFeature(FeatureA, FeatureB,iScoreA);
			int iScoreB[]=new int[1] ;
			FaceCoreHelper.HwCompareSecondFeature(FeatureA, FeatureB, iScoreB);
			// The score is the sum of the two native scores, which is the scale iThreshold is
			// compared against.
			iResult=iScoreA[0]+iScoreB[0];
		}
		return iResult;
	}
	//获取特征文件信息，保存在FeatureClass对象
	//入口参数：特征文件路径
	//出口参数：返回链表ArrayList<FeatureClass>对象
	public static ArrayList<FeatureClass> GetObjFromFeatureFile(String strFeaturePath){
		ArrayList<FeatureClass> listFeatureClass = null;
		byte[] temp = FileUtil.getFileData(strFeaturePath);
		int nFeatureSize[]=new int[1];
		FaceCoreHelper.HwGetFeatureSize(nFeatureSize);

		// The file must hold more than one face block, that is at least one feature and its
		// positions plus a path tail. Otherwise null is returned.
		if((temp != null) && (nFeatureSize[0] >0) && (temp.length > nFeatureSize[0]+iFacePosSize*4)){
			listFeatureClass = new ArrayList<FeatureClass>();
			// The face count comes from whole blocks. This relies on the path tail being shorter
			// than one block, which CreateFeatureFile enforces.
			int  iFaceNum=(temp.length/(nFeatureSize[0]+iFacePosSize*4));
			for(int i = 0; i < iFaceNum; i++){
				FeatureClass objF = new FeatureClass();
				objF.bpFeature = new byte[nFeatureSize[0]];               
				objF.facePose = new int[iFacePosSize];
				System.arraycopy(temp, (nFeatureSize[0]+4*iFacePosSize)*i, objF.bpFeature, 0, nFeatureSize[0]);
				for(int j=0; j<iFacePosSize; j++){
					byte[] bpPos = new byte[4];
					// Face i's positions start at i*(featureSize+20)+featureSize, right after its
					// feature, with value j four bytes further on.
					System.arraycopy(temp, (nFeatureSize[0]+4*iFacePosSize)*i+(nFeatureSize[0]+bpPos.length*j), bpPos, 0, bpPos.length);
					objF.facePose[j] = FileUtil.byteToInt2(bpPos);
				}
				// Every face gets the same tail, which is the picture path stored when the record
				// was written.
				byte[] pbFileName = new byte[temp.length-(nFeatureSize[0]+4*iFacePosSize)*iFaceNum];
				System.arraycopy(temp, (nFeatureSize[0]+4*iFacePosSize)*iFaceNum, pbFileName, 0, pbFileName.length);
				objF.strFileName = new String(pbFileName);
				// strFileDir is the record's folder, taken up to its last slash.
				objF.strFileDir = strFeaturePath.substring(0, strFeaturePath.lastIndexOf("/"));
				listFeatureClass.add(objF);
			}
			return listFeatureClass;
		}
		else
			return listFeatureClass;
	}
	/**
	 * Sets the shared match threshold from the first element when it is above -1. The return value
	 * stays HW_FAIL either way.
	 */
	public static int HWFaceRule(float[] pfFaceRule){
		int nResult = HW_FAIL;
		if(pfFaceRule!=null){
			if(pfFaceRule[0]>-1){
				iThreshold=pfFaceRule[0];
			}

		}
		return nResult;
	}

	public static int HWAnalyzeOnePic(String strFeaturePic, String strPicPath){
		// Builds a record for one picture without the folder scan or callback, and returns
		// CreateFeatureFile's result unchanged.
		int nResult = CreateFeatureFile(strFeaturePic, strPicPath);
		return nResult;
	}
	//以图片搜索图片
	public static int HWSearchPicsByPic(String strPicPath, String strFeatureDir, String []strPicArray,int[] pnPicNum){
		// Unlike the face search, this one never creates the query's record. It must already exist
		// in strFeatureDir, or GetObjFromFeatureFile returns null and the result is HW_FAIL.
		int nResult = HW_FAIL;
		if(listFeature!=null)
			listFeature.clear();
		// The query's own folder also holds the candidates, and the names returned are the stored
		// paths with nothing added.
		GetListFeatures(strFeatureDir);
		String strFeaturePath=FileUtil.getFeaturePath(strFeatureDir, strPicPath);
		if(listFeature!=null && listFeature.size()>0 && pnPicNum!=null && strPicArray!=null){
			ArrayList<FeatureClass> objFeature = GetObjFromFeatureFile(strFeaturePath);
			if(objFeature != null){
				ArrayList<FeatureClass> tmpListFeature = new ArrayList<FeatureClass>();
				for(int index = 0; index<listFeature.size(); index++){
					int iScore = HWCompareFeature(objFeature.get(0).bpFeature, listFeature.get(index).bpFeature);
					if(iScore>-1){
						FeatureClass objF=listFeature.get(index);
						objF.iScore=iScore;
						tmpListFeature.add(objF);
					}
				}
				if(tmpListFeature.size()>0)
					QuickSort(tmpListFeature);
				if(strPicArray.length>=pnPicNum[0]){
					int nListCount = 0;
					if(tmpListFeature.size()>pnPicNum[0])
						nListCount = pnPicNum[0];
					else
						nListCount = tmpListFeature.size();

					int nCount=0;
					for(int index = tmpListFeature.size()-1; index >=0; index--){
						// The same ascending walk and threshold as in HWSearchPicsByFace, stopping
						// at pnPicNum[0] results.
						if(nCount<nListCount && tmpListFeature.get(index).iScore <= (int) iThreshold){
							strPicArray[nCount]=tmpListFeature.get(index).strFileName;
							nCount++;
						}
					}
					pnPicNum[0]=nCount;
					nResult = HW_OK;
				}
			}
		}
		return nResult;
	}

	public static int removeFaceToNew(String strPicPath, String strFeatureDir, String strFaceDir){
		int count = 0;
		ArrayList<Integer> listFeatureIndex = new ArrayList<Integer>();
		if(TextUtils.isEmpty(strPicPath)||TextUtils.isEmpty(strFeatureDir)||TextUtils.isEmpty(strFaceDir))
			return count;

		// Reads the picture's record and turns only its first face into a new thumbnail and
		// database row.
		String strFeaturePath=FileUtil.getFeaturePath(strFeatureDir, strPicPath);
		ArrayList<FeatureClass> list=GetObjFromFeatureFile(strFeaturePath);
		if(list==null)
			return count;
		listFeature.clear();
		listFeature.addAll(list);
		// One index and a one-element label array form a single class, so CreateFileClusterTemplet
		// handles exactly the first face of listFeature.
		listFeatureIndex.add(0);
		short[] pnClass=new short[1];
		CreateFileClusterTemplet(pnClass,listFeatureIndex,listFeature, strFeatureDir, strFaceDir);

		// listFeatureIndex always holds one entry here, so 1 is returned whenever the record was
		// read, whether or not the crop was saved.
		count = listFeatureIndex.size();
		return count;
	}
}
