/*
 * Serializable value object carrying one row of either AllFaces or AllImages between FaceDBHelper,
 * the recognition code and callers.
 */
package com.syvovio.smartalbum.face;

import java.io.Serializable;

public class FaceItem implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Text form of the row's _id, used by updateRecord to pick the row to change.
	 */
	public String dbId;
	public String faceId;// 人脸父id(AllFaces表中的id集合)
	public String faceName;
	public String facePath;
	public String faceThumbnailPath;
	public int faceIsCompare;// 是否已检索(0-未检索。1-已检索)
	public int faceIsAction;// 是否已修正(0-未修正。1-已修正)
	
	@Override
	public String toString() {
		return "FaceItem [dbId=" + dbId + ", faceId=" + faceId + ", faceName="
				+ faceName + ", facePath=" + facePath + ", faceThumbnailPath="
				+ faceThumbnailPath + ", faceIsCompare=" + faceIsCompare
				+ ", faceIsAction=" + faceIsAction + "]";
	}
}
