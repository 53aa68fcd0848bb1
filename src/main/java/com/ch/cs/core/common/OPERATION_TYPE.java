package com.ch.cs.core.common;

/**
 * 操作类型定义
 * 
 */

public class OPERATION_TYPE {

	/**
	 * 上传单张
	 */
	public static final int UPLOAD_SINGLE = 0x1100;

	/**
	 * 检索所有
	 */
	public static final int GET_INFOS_ALL = 0x1200;

	/**
	 * 下载单张
	 */
	public static final int DOWNLOAD_SINGLE = 0x1300;

	/**
	 * 删除
	 */
	public static final int DELETE = 0x0020;



}
