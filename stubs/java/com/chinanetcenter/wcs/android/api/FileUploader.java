/*
 * Stand-in: the WCS upload SDK's FileUploader (com.chinanetcenter.wcs.android), which no registry
 * serves. Posts each file with its upload token as multipart/form-data ("token", "file") to the
 * upload host through android-async-http, one file after the other, and reports to the listener
 * on the caller's looper: progress and onFinished(status, reply) per file. The app sets no upload
 * host, so the default one is used; stubs/hosts maps it to the server replacement.
 */
package com.chinanetcenter.wcs.android.api;

import com.chinanetcenter.wcs.android.listener.MultiUploadListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class FileUploader {

    private static final String UPLOAD_URL = "http://upload.example/file/upload";

    /** Call on a thread with a looper (the app calls it on the main thread). */
    public static void upload(String token, ArrayList<File> files, MultiUploadListener listener) {
        new Batch(token, new ArrayList<File>(files), listener).next(0);
    }

    private static final class Batch {
        final AsyncHttpClient client = new AsyncHttpClient();
        final String token;
        final ArrayList<File> files;
        final MultiUploadListener listener;

        Batch(String token, ArrayList<File> files, MultiUploadListener listener) {
            this.token = token;
            this.files = files;
            this.listener = listener;
        }

        void next(final int i) {
            if (i >= files.size()) {
                return;
            }
            final File file = files.get(i);
            RequestParams params = new RequestParams();
            params.put("token", token);
            try {
                params.put("file", file);
            } catch (FileNotFoundException e) {
                done(i, 400, reply(null, "file not found: " + file));
                return;
            }
            client.post(UPLOAD_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onProgress(int bytesWritten, int totalSize) {
                    listener.onProgress(bytesWritten, totalSize);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                    done(i, statusCode, reply(body, null));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                    done(i, statusCode, reply(body, String.valueOf(error)));
                }
            });
        }

        void done(int i, int status, JSONObject reply) {
            listener.onFinished(status, reply);
            next(i + 1);
        }

        /** The reply body as JSON; a body that isn't JSON, or none, becomes {"message": ...}. */
        static JSONObject reply(byte[] body, String error) {
            String text = body == null ? "" : new String(body);
            try {
                return new JSONObject(text);
            } catch (Exception e) {
                JSONObject json = new JSONObject();
                try {
                    json.put("message", error != null ? error : text);
                } catch (Exception ignored) {
                }
                return json;
            }
        }
    }
}
