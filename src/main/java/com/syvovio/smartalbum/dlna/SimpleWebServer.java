package com.syvovio.smartalbum.dlna;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;

/**
 * Serves the pictures on the phone's external storage to the renderer: the request path is the
 * file's absolute path with each segment URL-encoded (FileUtils.getUrlFromFilePath), answered with
 * an image MIME type taken from the extension. Paths outside external storage are not found.
 */
public class SimpleWebServer extends AbstractNanoHttp {
	private static final String TAG = "SimpleWebServer";
	private final boolean quiet;

	/**
	 * quiet: no log line per request.
	 */
	public SimpleWebServer(int port, boolean quiet) {
		super(port);
		this.quiet = quiet;
	}

	@Override
	public Response serve(String method, String uri) {
		int query = uri.indexOf('?');
		if (query >= 0) {
			uri = uri.substring(0, query);
		}
		StringBuilder path = new StringBuilder();
		try {
			for (String segment : uri.split("/")) {
				if (segment.length() > 0) {
					path.append('/').append(URLDecoder.decode(segment, "UTF-8"));
				}
			}
		} catch (Exception e) {
			return new Response("400 Bad Request", "text/plain", null, 0);
		}
		File file = new File(path.toString());
		if (!quiet) {
			Log.v(TAG, method + " " + file);
		}
		try {
			if (!file.isFile() || !file.getCanonicalPath().startsWith(
					Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator)) {
				return new Response("404 Not Found", "text/plain", null, 0);
			}
			return new Response("200 OK", mimeType(file.getName()), "HEAD".equals(method) ? null
					: new FileInputStream(file), file.length());
		} catch (IOException e) {
			return new Response("403 Forbidden", "text/plain", null, 0);
		}
	}

	private static String mimeType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("jpg") || ext.equals("jpeg")) {
			return "image/jpeg";
		} else if (ext.equals("png") || ext.equals("gif") || ext.equals("bmp") || ext.equals("webp")) {
			return "image/" + ext;
		}
		return "image/*";
	}
}
