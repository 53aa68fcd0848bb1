/*
 * Stand-in: the WCS upload SDK's listener for FileUploader.upload with a list of files
 * (com.chinanetcenter.wcs.android), which no registry serves.
 */
package com.chinanetcenter.wcs.android.listener;

import org.json.JSONObject;

public abstract class MultiUploadListener {

    /** Bytes of the current file sent so far, of its request's total. */
    public abstract void onProgress(int bytesWritten, int totalSize);

    /** One file done: the upload host's HTTP status and its JSON reply (never null). */
    public abstract void onFinished(int statusCode, JSONObject jsonObject);
}
