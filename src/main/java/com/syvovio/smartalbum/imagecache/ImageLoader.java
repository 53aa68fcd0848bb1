/*
 * DisplayImage records the url wanted for a view and shows a memory hit at once; otherwise it
 * hands loadBitmap to a pool of five threads, which tries the disk cache first, then HTTP, and
 * saves fresh bytes to disk. decode subsamples to the requested size, and the result is cached in
 * memory and posted to the main thread. There it is set only if the view still wants that url.
 */
package com.syvovio.smartalbum.imagecache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads network images into ImageViews off the main thread, with a memory cache (decoded bitmaps)
 * and a disk cache (the downloaded bytes). A view shows the last url asked for it.
 */
public class ImageLoader {

    private static final int DISK_CACHE_TYPE = 1;
    private static final int DISK_CACHE_MB = 50;

    private LruCache<String, Bitmap> mMemoryCache;
    private DiskCache mDiskCache;
    /**
     * At most five downloads or decodes run at once; further calls wait in the queue.
     */
    private ExecutorService mThreadPool = Executors.newFixedThreadPool(5);
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let views that are gone be collected without being removed.
     */
    private Map<ImageView, String> mViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());
    // Longest side a bitmap is decoded to when a call gives no size.
    private int mRequiredSize;

    public ImageLoader(Context context, int requiredSize) {
        mRequiredSize = requiredSize;
        mDiskCache = new DiskCache(context, DISK_CACHE_TYPE, DISK_CACHE_MB);
        // sizeOf counts kilobytes, so 10 * 1024 caps the cache at 10 MB of bitmaps.
        mMemoryCache = new LruCache<String, Bitmap>(10 * 1024) {
            @SuppressLint("NewApi")
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Empties the memory cache; downloaded files stay on disk.
     */
    public void clearCache() {
        mMemoryCache.evictAll();
    }

    /**
     * @param memoryCache keep the decoded bitmap in memory
     * @param diskCache read and keep the downloaded bytes on disk
     * @param size longest side to decode to (0: the loader's size)
     */
    public void DisplayImage(final String url, final ImageView imageView,
            final boolean memoryCache, final boolean diskCache, final int size) {
        // The url is recorded before the cache check, so a slower load for the view's previous url
        // is not applied.
        mViews.put(imageView, url);
        Bitmap bitmap = memoryCache ? mMemoryCache.get(url) : null;
        if (bitmap != null) {
            // A hit touches the view on the calling thread, so call this on the main thread.
            imageView.setImageBitmap(bitmap);
            return;
        }
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // A size of 0 or less uses the loader's default.
                final Bitmap bmp = loadBitmap(url, diskCache, size > 0 ? size : mRequiredSize);
                if (bmp != null && memoryCache) {
                    mMemoryCache.put(url, bmp);
                }
                // A null result changes nothing, and the view keeps its current image.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been given another url meanwhile (recycled rows).
                        if (bmp != null && url.equals(mViews.get(imageView))) {
                            imageView.setImageBitmap(bmp);
                        }
                    }
                });
            }
        });
    }

    private Bitmap loadBitmap(String url, boolean diskCache, int size) {
        byte[] data = null;
        // An unreadable cache file yields null data and falls through to the download.
        if (diskCache) {
            InputStream in = mDiskCache.getStreamFromDiskCache(url);
            if (in != null) {
                data = readAll(in);
            }
        }
        if (data == null) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // Any status other than 200 leaves data null, so nothing is cached or shown.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    data = readAll(conn.getInputStream());
                }
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (data != null && diskCache) {
                // Replace is true, so the download overwrites any existing entry, as when that
                // entry could not be read.
                mDiskCache.addDataToCache(url, data, true);
            }
        }
        return data == null ? null : decode(data, size);
    }

    private static Bitmap decode(byte[] data, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int scale = 1;
        // Doubles the scale while the longer side still reaches size at the next step: 4000x3000
        // with size 1000 gives scale 4, about 1000x750; size 0 decodes at full size.
        while (size > 0 && Math.max(options.outWidth, options.outHeight) / (scale * 2) >= size) {
            scale *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Always closes the stream; a read error returns null rather than partial bytes.
     */
    private static byte[] readAll(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
