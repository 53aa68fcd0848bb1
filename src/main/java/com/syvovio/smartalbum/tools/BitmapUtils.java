/*
 * Loads image files into bitmaps within a pixel budget, turns them upright and shrinks them.
 * GetBitmap(path, maxPixels) reads the size first, then decodes with a power-of-two sample size
 * from computeSampleSize. processBitmap adds a rotation taken from the EXIF orientation, and
 * getThumbnail adds a centered crop. A missing file or a null path gives null.
 */
package com.syvovio.smartalbum.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 图片解码、旋转、压缩工具类。解码失败时返回null。
 */
public class BitmapUtils {

	/** processBitmap(String)默认的最大像素数 */
	private static final int DEFAULT_MAX_PIXELS = 1920 * 1080;

	/**
	 * 按原尺寸解码图片文件
	 */
	public static Bitmap GetBitmap(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 解码目录dir下的图片文件name
	 */
	public static Bitmap GetBitmap(File dir, String name) {
		return GetBitmap(new File(dir, name).getAbsolutePath());
	}

	/**
	 * 解码图片文件，按2的幂缩小到不超过maxPixels个像素
	 */
	public static Bitmap GetBitmap(String path, int maxPixels) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight without allocating pixels, so the real
		// decode can be sampled down.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = computeSampleSize(opts.outWidth, opts.outHeight, maxPixels);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 解码图片(不超过默认像素数)并按EXIF方向摆正
	 */
	public static Bitmap processBitmap(String path) {
		return processBitmap(path, DEFAULT_MAX_PIXELS);
	}

	/**
	 * 解码图片(不超过maxPixels个像素)并按EXIF方向摆正
	 */
	public static Bitmap processBitmap(String path, int maxPixels) {
		Bitmap bmp = GetBitmap(path, maxPixels);
		if (bmp == null) {
			return null;
		}
		int degree = readPictureDegree(path);
		if (degree == 0) {
			return bmp;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// A rotation by 90 or 270 swaps width and height. The source is recycled only when a new
		// bitmap came back, so the returned bitmap is never recycled.
		Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		if (rotated != bmp) {
			bmp.recycle();
		}
		return rotated;
	}

	/**
	 * 以JPEG质量percent(0~100)压缩后重新解码
	 */
	public static Bitmap compressBitmapToPercent(Bitmap bmp, int percent) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, percent, baos);
		byte[] data = baos.toByteArray();
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * 等比缩小，使短边不超过minSize；已经更小的图片原样复制
	 */
	public static Bitmap compressBitmapToMinSize(Bitmap bmp, int minSize) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int shortSide = Math.min(w, h);
		if (shortSide <= minSize) {
			// A copy is returned even when no scaling is needed, so the caller always gets a
			// separate bitmap. A null config falls back to ARGB_8888.
			return bmp.copy(bmp.getConfig() == null ? Bitmap.Config.ARGB_8888 : bmp.getConfig(), false);
		}
		// Example: 4000x3000 with minSize 1000 gives a scale of 1/3 and a 1333x1000 result.
		float scale = (float) minSize / shortSide;
		return Bitmap.createScaledBitmap(bmp, Math.round(w * scale), Math.round(h * scale), true);
	}

	/**
	 * 取图片的居中裁剪缩略图
	 */
	public static Bitmap getThumbnail(String path, int width, int height) {
		// The decode is limited to four times the thumbnail's pixel count. For a 200x200 thumbnail
		// that budget is 160000, and a 4000x3000 file samples at 16 to about 250x187 before the
		// crop.
		Bitmap bmp = GetBitmap(path, width * height * 4);
		if (bmp == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(bmp, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	private static int computeSampleSize(int width, int height, int maxPixels) {
		int sample = 1;
		if (maxPixels <= 0) {
			return sample;
		}
		// The sample size doubles until the sampled pixel count fits. Against the default
		// 1920x1080 budget, 4000x3000 tries 1 (12,000,000) and 2 (3,000,000), then stops at 4
		// (750,000). The long cast keeps the product from overflowing int.
		while ((long) (width / sample) * (height / sample) > maxPixels) {
			sample *= 2;
		}
		return sample;
	}

	private static int readPictureDegree(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Mirrored or transposed orientations fall to default and are not rotated. An
			// unreadable EXIF block also counts as upright.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}
}
