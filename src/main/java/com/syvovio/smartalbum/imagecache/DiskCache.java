/*
 * Byte cache on disk: addDataToCache writes one file per key, then trims the folder by deleting
 * the least recently modified files until the total fits, and getStreamFromDiskCache opens the
 * file if it exists. Keys are hashed, so any string works as a key.
 */
package com.syvovio.smartalbum.imagecache;

import android.content.Context;

import com.syvovio.smartalbum.tools.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Files under the app's cache folder "cache&lt;type&gt;", one per key, named by the key's MD5.
 * maxSizeMb limits the folder: the oldest files go first; 0 means no limit.
 */
public class DiskCache {

    private File mDir;
    private long mMaxBytes;

    public DiskCache(Context context, int type, int maxSizeMb) {
        mDir = new File(context.getCacheDir(), "cache" + type);
        mDir.mkdirs();
        // The long factor avoids int overflow; 50 gives 52,428,800 bytes.
        mMaxBytes = maxSizeMb * 1024L * 1024L;
    }

    private File getFile(String key) {
        return new File(mDir, FileUtils.getMd5ByString(key));
    }

    /**
     * With replace false an existing entry stays as it is.
     */
    public synchronized void addDataToCache(String key, byte[] data, boolean replace) {
        File file = getFile(key);
        // Null data is ignored.
        if (data == null || (!replace && file.exists())) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write removes the partial file, so it is never read as an entry.
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after every write, even a failed one.
        trim();
    }

    /**
     * The caller closes the stream. Null when the key isn't cached.
     */
    public InputStream getStreamFromDiskCache(String key) {
        File file = getFile(key);
        try {
            return file.exists() ? new FileInputStream(file) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private void trim() {
        File[] files = mDir.listFiles();
        if (mMaxBytes <= 0 || files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        // Oldest modification comes first; reads do not touch files, so the order follows write
        // time.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // With a 50 MB limit and 53 MB in total, deleting the two oldest files of 2 MB each brings
        // it to 49 MB; a single entry larger than the limit is deleted too.
        for (int i = 0; i < files.length && total > mMaxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
