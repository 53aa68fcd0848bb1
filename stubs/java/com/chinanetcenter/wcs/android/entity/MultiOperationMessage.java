/*
 * Stand-in: the WCS upload SDK's per-file result of a multi-file upload
 * (com.chinanetcenter.wcs.android), which no registry serves.
 */
package com.chinanetcenter.wcs.android.entity;

import org.json.JSONObject;

import java.io.File;

public class MultiOperationMessage {

    private final File file;
    private final int statusCode;
    private final JSONObject response;

    public MultiOperationMessage(File file, int statusCode, JSONObject response) {
        this.file = file;
        this.statusCode = statusCode;
        this.response = response;
    }

    @Override
    public String toString() {
        return "file=" + file + ", statusCode=" + statusCode + ", response=" + response;
    }
}
