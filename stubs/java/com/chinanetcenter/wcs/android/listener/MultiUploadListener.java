/*
 * Stand-in: the WCS upload SDK's listener for FileUploader.upload with a list of files
 * (com.chinanetcenter.wcs.android), which no registry serves.
 */
package com.chinanetcenter.wcs.android.listener;

import com.chinanetcenter.wcs.android.entity.MultiOperationMessage;

import org.json.JSONObject;

import java.util.ArrayList;

public abstract class MultiUploadListener {

    /** Bytes of the current file sent so far, of its request's total. */
    public abstract void onProgress(int bytesWritten, int totalSize);

    /** One file done: the upload host's HTTP status and its JSON reply (never null). */
    public abstract void onFinished(int statusCode, JSONObject jsonObject);

    /** All files done: the last status, how many succeeded and failed, one message per file. */
    public void onFinished(int statusCode, int successNum, int failNum,
            ArrayList<MultiOperationMessage> operationMessages) {
    }
}
