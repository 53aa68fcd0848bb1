/*
 * Prepares pictures for the face engine. getSmallBitmap decodes a picture at a power-of-two
 * reduction and reports the factor, so positions found in it can be scaled back to full size.
 * getGrayDataFromRgb32 turns such a bitmap into one grey byte per pixel.
 */
package com.gardanex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers of the face engine: a downsampled copy of a picture to search in, and its grey
 * levels.
 */
public class BitmapDataUtil {
	/** 处理图像的最小尺寸: pictures are halved while the longer side stays at least this long */
	private static final int MIN_SIZE = 1000;

	/**
	 * Decodes strPath as ARGB_8888, halved as long as its longer side stays >= 1000 pixels;
	 * scale[0] is set to the factor (original / returned size). Null if it can't be decoded.
	 */
	public static Bitmap getSmallBitmap(String strPath, int[] scale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass reads only the size. A file that can't be opened or decoded leaves no
		// positive size and ends here.
		decode(strPath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int width = options.outWidth;
		int longer = Math.max(width, options.outHeight);
		int sample = 1;
		// Example: 4000 x 3000 gives sample 2, then 4 (4000 / 4 = 1000 still counts), and stops
		// before 8, so the result is about 1000 x 750.
		while (longer / (sample * 2) >= MIN_SIZE)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bmp = decode(strPath, options);
		if (bmp == null)
			return null;
		// Taken from the width actually decoded: 4000 / 1000 gives 4. It is never below 1.
		scale[0] = Math.max(1, Math.round((float) width / bmp.getWidth()));
		return bmp;
	}

	private static Bitmap decode(String strPath, BitmapFactory.Options options) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(strPath));
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the grey level (0.299 R + 0.587 G + 0.114 B) of each of the nWidth x nHeight pixels
	 * of bmp, row by row, into pbGray.
	 */
	public static void getGrayDataFromRgb32(Bitmap bmp, int nWidth, int nHeight, byte[] pbGray) {
		int[] pixels = new int[nWidth * nHeight];
		bmp.getPixels(pixels, 0, nWidth, 0, 0, nWidth, nHeight);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			// Integer weights over 1000 keep the sum in range. White gives 255, stored as -1 in
			// the signed byte but with the same 8 bits.
			int gray = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
			pbGray[i] = (byte) gray;
		}
	}
}
