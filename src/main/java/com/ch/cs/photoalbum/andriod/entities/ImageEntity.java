/*
 * Serializable holder for one image's name, MD5 and local path, which ClientThread reads to build
 * its requests: uploads send the name and MD5, and download-token requests send only the MD5.
 */
package com.ch.cs.photoalbum.andriod.entities;

import java.io.Serializable;

public class ImageEntity implements Serializable {

	private static final long serialVersionUID = -4364874579902330371L;
	/**
	 * 图片名
	 */
	private String imgName;
	/**
	 * 图片MD5
	 */
	private String imgMD5;
	/**
	 * 上传图片存放路径
	 */
	private String filePath;
	
	
	
	/**
	 * Leaves filePath null, the same result as passing null to the three-argument form.
	 */
	public ImageEntity(String imgName, String imgMD5) {
		super();
		this.imgName = imgName;
		this.imgMD5 = imgMD5;
	}

	public ImageEntity(String imgName, String imgMD5, String filePath) {
		super();
		this.imgName = imgName;
		this.imgMD5 = imgMD5;
		this.filePath = filePath;
	}

	public String getImgName() {
		return imgName;
	}

	public void setImgName(String imgName) {
		this.imgName = imgName;
	}

	public String getImgMD5() {
		return imgMD5;
	}

	public void setImgMD5(String imgMD5) {
		this.imgMD5 = imgMD5;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	
	
}
