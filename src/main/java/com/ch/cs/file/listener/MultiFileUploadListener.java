package com.ch.cs.file.listener;

import com.chinanetcenter.wcs.android.listener.MultiUploadListener;

/**
 * 上传多个文件监听，继承自 {@code MultiUploadListener}
 */
public abstract class MultiFileUploadListener extends MultiUploadListener {
}
