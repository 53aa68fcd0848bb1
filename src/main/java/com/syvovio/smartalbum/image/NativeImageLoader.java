/*
 * Loads local image files as downsampled Bitmaps and keeps decoded results in one shared in-memory
 * LRU cache. A caller passes a thumbnail path and a source path. A cached bitmap for either path
 * is returned at once. Otherwise a pool thread decodes the thumbnail, falls back to the source,
 * and hands the result to the callback through a Handler. Decoding reads the image bounds first
 * and picks a sample size from the requested view size.
 */
package com.syvovio.smartalbum.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeImageLoader {
	/**
	 * Keys are file paths (thumbnail or source); values are the decoded, possibly downsampled
	 * bitmaps.
	 */
	private LruCache<String, Bitmap> mMemoryCache; // lruCache
	private ExecutorService mImageThreadPool = null;

	private NativeImageLoader() {
		mImageThreadPool = Executors.newFixedThreadPool(10);
		// Capacity is counted in kilobytes because sizeOf returns KB, so 10 * 1024 is about 10 MB
		// of pixels; e.g. a 1000x1000 ARGB_8888 bitmap costs 4,000,000 / 1024 = 3906 units, so
		// only two of them fit at once.
		mMemoryCache = new LruCache<String, Bitmap>(10 * 1024) {
			@SuppressLint("NewApi")
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	private static NativeImageLoader mInstance = null;

	/**
	 * Lazily creates the single shared instance, so every caller shares one cache and one pool of
	 * 10 decode threads.
	 */
	public static NativeImageLoader getInstance() {
		if (mInstance == null) {
			mInstance = new NativeImageLoader();
		}
		return mInstance;
	}

	/**
	 * Overload without a target size: the null Point makes both dimensions 0, so computeScale
	 * returns 1 and the image decodes at full size.
	 */
	public Bitmap loadNativeImage(final String thumbPath,
			final String sourcePath, final NativeImageCallBack mCallBack) {
		return this.loadNativeImage(thumbPath, sourcePath, null, mCallBack);
	}

	public void clearCache() {
		mMemoryCache.evictAll();
	}

	// 此方法来加载本地图片，这里的mCallBack是回调接口
	public Bitmap loadNativeImage(final String thumbPath,
			final String sourcePath, final Point mPoint,
			final NativeImageCallBack mCallBack) {
		// A Handler built without a Looper binds to the calling thread's Looper, so the callback
		// runs on the caller's thread and this method must be called from a thread that has one;
		// the callback always gets sourcePath, even when the thumbnail was decoded, and a null
		// bitmap when both decodes fail.
		Handler mHander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (mCallBack != null) {
					mCallBack.onImageLoader((Bitmap) msg.obj, sourcePath);
				}
			}

		};
		// 先获取内存中的Bitmap
		Bitmap bitmap = null;
		// The thumbnail key is checked before the source key, matching the order in which the
		// background task tries to decode.
		bitmap = getBitmapFromMemCache(thumbPath);
		if (bitmap == null) {
			bitmap = getBitmapFromMemCache(sourcePath);
		}
		// 若该Bitmap不在内存缓存中，则启用线程去加载本地的图片，并将Bitmap加入到mMemoryCache中
		if (bitmap == null) {
			mImageThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					Bitmap mBitmap = null;
					if (!TextUtils.isEmpty(thumbPath)) {
						mBitmap = decodeThumbBitmapForFile(
								thumbPath,
								mPoint == null ? 0 : mPoint.x,
								mPoint == null ? 0 : mPoint.y);
						if (mBitmap != null) {
							addBitmapToMemoryCache(thumbPath, mBitmap);
						}
					}
					// Reached when the thumbnail path is empty or failed to decode; the source
					// bitmap is then cached under sourcePath.
					if (mBitmap == null) {
						mBitmap = decodeThumbBitmapForFile(
								sourcePath,
								mPoint == null ? 0 : mPoint.x,
								mPoint == null ? 0 : mPoint.y);
						if (mBitmap != null) {
							addBitmapToMemoryCache(sourcePath, mBitmap);
						}
					}
					Message msg = mHander.obtainMessage();
					msg.obj = mBitmap;
					mHander.sendMessage(msg);
				}
			});
		}
		return bitmap;
	}
	
	/**
	 * Same decode order as loadNativeImage, but it never reads or writes the cache and always
	 * queues a task, so the callback fires on every call and nothing is returned directly.
	 */
	public void loadNativeImageNoCache(final String thumbPath,
			final String sourcePath, final Point mPoint,
			final NativeImageCallBack mCallBack) {
		Handler mHander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (mCallBack != null) {
					mCallBack.onImageLoader((Bitmap) msg.obj, sourcePath);
				}
			}

		};
		mImageThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap mBitmap = null;
				if (!TextUtils.isEmpty(thumbPath)) {
					mBitmap = decodeThumbBitmapForFile(
							thumbPath,
							mPoint == null ? 0 : mPoint.x,
							mPoint == null ? 0 : mPoint.y);
				}
				if (mBitmap == null) {
					mBitmap = decodeThumbBitmapForFile(
							sourcePath,
							mPoint == null ? 0 : mPoint.x,
							mPoint == null ? 0 : mPoint.y);
				}
				Message msg = mHander.obtainMessage();
				msg.obj = mBitmap;
				mHander.sendMessage(msg);
			}
		});
	}

	/**
	 * 往内存缓存中添加Bitmap
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// The first bitmap stored under a key wins; a later decode for the same key is dropped
		// rather than replacing it.
		if (getBitmapFromMemCache(key) == null) {
			if (bitmap != null)
				mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * 根据key来获取内存中的图片
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		// A null or empty path returns null without touching the cache, which also keeps null keys
		// away from LruCache, which rejects them.
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		return mMemoryCache.get(key);
	}

	private Bitmap decodeThumbBitmapForFile(String path, int viewWidth,
			int viewHeight) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass decodes no pixels and only fills outWidth/outHeight, which computeScale
		// needs before the real decode.
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		options.inInputShareable = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = computeScale(options, viewWidth, viewHeight);
		// Second pass decodes the pixels with the chosen sample size; any error opening or
		// decoding the file is printed and null is returned.
		options.inJustDecodeBounds = false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			if (fis != null) {
				bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null,
						options);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Returns 1 when either view dimension is 0; otherwise the smaller rounded ratio, e.g. a
	 * 4000x3000 image for a 1000x300 view gives round(4.0)=4 and round(10.0)=10, so 4, keeping the
	 * width at or above the view width.
	 */
	private int computeScale(BitmapFactory.Options options, int viewWidth,
			int viewHeight) {
		int inSampleSize = 1;
		if (viewWidth == 0 || viewHeight == 0) {
			return inSampleSize;
		}
		int bitmapWidth = options.outWidth;
		int bitmapHeight = options.outHeight;

		// 假如Bitmap的宽度或高度大于我们设定图片的View的宽高，则计算缩放比例
		if (bitmapWidth > viewWidth || bitmapHeight > viewHeight) {
			int widthScale = Math.round((float) bitmapWidth / (float) viewWidth);
			int heightScale = Math
					.round((float) bitmapHeight / (float) viewHeight);
			inSampleSize = widthScale < heightScale ? widthScale : heightScale;
		}
		return inSampleSize;
	}

	/**
	 * 加载本地图片的回调接口
	 */
	public interface NativeImageCallBack {
		/**
		 * 当子线程加载完了本地的图片，将Bitmap和图片路径回调在此方法中
		 */
		public void onImageLoader(Bitmap bitmap, String path);
	}
}
