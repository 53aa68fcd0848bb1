/*
 * Handles the face engine's file work: listing a folder's pictures by extension, date and size,
 * naming a feature file per picture, and storing or reading that file whole. It also cuts face
 * rectangles out of pictures and packs ints as four big-endian bytes for feature records. Failures
 * come back as null or false, except in cutImage when the destination can't be opened.
 */
package com.gardanex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers of the face engine and the image screens: picture listings of one folder, the
 * feature files (.hwDat) kept per picture, face crops, and the int/byte packing of feature records.
 */
public class FileUtil {
	private static final String FEATURE_TYPE = ".hwDat";
	/**
	 * Names are compared in lower case, so "A.JPG" counts as a picture.
	 */
	private static final String[] PICTURE_TYPES = { ".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp" };
	/** FaceRecogUtil hands its context over; these helpers work on paths only and keep none. */
	public static void setContext(Context context) {
	}

	/** 是否为图片文件(按扩展名) */
	private static boolean isPicture(String name) {
		String lower = name.toLowerCase();
		for (String type : PICTURE_TYPES) {
			if (lower.endsWith(type))
				return true;
		}
		return false;
	}

	/**
	 * The pictures directly inside strDir (no subfolders), as absolute paths, e.g. "/sd/DCIM/a.jpg"
	 * for "/sd/DCIM/". These are the paths the media store holds for the same files.
	 */
	public static List<String> getPictures(String strDir) {
		// With lastTime 0 and minSize -1, every picture qualifies, even an empty one, unless its
		// modification time reads as 0.
		return getPictures(strDir, 0, -1);
	}

	/**
	 * The pictures directly inside strDir modified after lastTime (ms) and larger than minSize
	 * bytes; strDir may end with "/" or not.
	 */
	public static ArrayList<String> getPictures(String strDir, long lastTime, long minSize) {
		ArrayList<String> list = new ArrayList<String>();
		if (TextUtils.isEmpty(strDir))
			return list;
		// listFiles gives null for a missing folder or a path that isn't a directory, and that
		// ends as an empty list.
		File[] files = new File(strDir).listFiles();
		if (files == null)
			return list;
		for (File f : files) {
			if (f.isFile() && isPicture(f.getName()) && f.lastModified() > lastTime && f.length() > minSize)
				list.add(f.getAbsolutePath());
		}
		return list;
	}

	/** 文件名(含扩展名) */
	public static String getFileName(String strPath) {
		if (strPath == null)
			return null;
		// A path without "/" gives -1 + 1 = 0, so the whole string comes back.
		return strPath.substring(strPath.lastIndexOf("/") + 1);
	}

	/**
	 * The feature file of a picture in strDir: the picture's name and an MD5 of its full path, so
	 * pictures of the same name in two folders keep apart, e.g. "a.jpg" gives "a_<md5>.hwDat".
	 */
	public static String getFeaturePath(String strDir, String strImagePath) {
		if (!strDir.endsWith("/"))
			strDir += "/";
		String name = getFileName(strImagePath);
		int idx = name.lastIndexOf(".");
		// idx > 0 keeps a leading-dot name such as ".nomedia" whole instead of emptying it.
		if (idx > 0)
			name = name.substring(0, idx);
		// The MD5 is taken of the path as given, so the same file reached by another spelling of
		// its path gets a different feature file.
		return strDir + name + "_" + md5(strImagePath) + FEATURE_TYPE;
	}

	/** 人脸截图路径: 人脸目录 + 原图文件名 */
	public static String getFacePath(String strFaceDir, String strImagePath) {
		if (!strFaceDir.endsWith("/"))
			strFaceDir += "/";
		return strFaceDir + getFileName(strImagePath);
	}

	public static boolean fileExists(String strPath) {
		return !TextUtils.isEmpty(strPath) && new File(strPath).exists();
	}

	/** 保存特征文件，成功返回true */
	public static boolean saveFeatureFile(String strPath, byte[] data) {
		if (TextUtils.isEmpty(strPath) || data == null)
			return false;
		File file = new File(strPath);
		File parent = file.getParentFile();
		// Missing folders are made first. If that fails, opening the stream below throws and false
		// is returned.
		if (parent != null && !parent.exists())
			parent.mkdirs();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(fos);
		}
	}

	/** 读取整个文件，失败返回null */
	public static byte[] getFileData(String strPath) {
		if (!fileExists(strPath))
			return null;
		File file = new File(strPath);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// The file is sized once, up front; the int cast needs it to stay under 2 GB.
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			while (off < data.length) {
				// read can return fewer bytes than asked, so this loops. A file shortened in the
				// meantime hits -1 and gives null.
				int n = fis.read(data, off, data.length - off);
				if (n < 0)
					return null;
				off += n;
			}
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(fis);
		}
	}

	/** int转4字节(高位在前) */
	public static byte[] intToBytes2(int value) {
		byte[] b = new byte[4];
		// Unsigned shifts, most significant byte first: 0x01020304 gives {1, 2, 3, 4}.
		b[0] = (byte) (value >>> 24);
		b[1] = (byte) (value >>> 16);
		b[2] = (byte) (value >>> 8);
		b[3] = (byte) value;
		return b;
	}

	/** 4字节(高位在前)转int */
	public static int byteToInt2(byte[] b) {
		// Each byte is masked with 0xff so a negative byte doesn't spread its sign: {0xFF, 0, 0,
		// 0} gives 0xFF000000, i.e. -16777216. b needs at least 4 entries.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	/**
	 * Cuts the rectangle (x, y, w, h) of the picture strSrc (in its full-size pixels, clipped to
	 * the picture) into strDst, as JPEG or PNG after strDst's extension.
	 */
	public static boolean cutImage(String strSrc, String strDst, int x, int y, int w, int h) throws IOException {
		Bitmap src = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(strSrc);
			src = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
		} finally {
			close(in);
		}
		if (src == null)
			return false;
		Rect r = new Rect(x, y, x + w, y + h);
		// intersect clips the rectangle in place: x = -10, w = 50 on a 100-pixel-wide picture
		// leaves left 0, right 40. No overlap at all returns false.
		if (!r.intersect(0, 0, src.getWidth(), src.getHeight())) {
			src.recycle();
			return false;
		}
		Bitmap part = Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height());
		File dst = new File(strDst);
		if (dst.getParentFile() != null)
			dst.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(dst);
		try {
			Bitmap.CompressFormat format = strDst.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG;
			// Quality 90 applies to JPEG; PNG ignores it.
			return part.compress(format, 90, fos);
		} finally {
			close(fos);
			// createBitmap can hand back src itself when the rectangle covers the whole picture,
			// so part is recycled only when it is a separate bitmap.
			if (part != src)
				part.recycle();
			src.recycle();
		}
	}

	private static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			// Without MD5, the hash code in hex still gives a per-path suffix, though it is
			// shorter and two paths are more likely to match.
			return Integer.toHexString(text.hashCode());
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
