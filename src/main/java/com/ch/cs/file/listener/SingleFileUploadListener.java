package com.ch.cs.file.listener;

import com.chinanetcenter.wcs.android.listener.FileUploaderListener;

/**
 * 文件上传监听，继承自 {@code FileUploaderListener}
 */
public abstract class SingleFileUploadListener extends FileUploaderListener {
}
