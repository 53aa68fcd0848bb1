package com.gardanex.faceRec;

/**
 * 人脸引擎回调接口
 */
public interface IResultCallback {
	/**
	 * @param nResultType 1: HWAnalyzePics is scanning the picture strResult
	 * @param strResult the picture's path
	 */
	void resultCallback(int nResultType, String strResult);
}
