/*
 * Stores text in a DiskCache under a key and reads it back whole. saveFileData encodes the string
 * with the platform default charset, and getDataFromDisk decodes it the same way after draining
 * the cached stream in 1024-byte chunks. A missing entry or a read error yields an empty string,
 * never null.
 */
package com.syvovio.smartalbum.imagecache;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataLoader {

    private DiskCache mDiskCache;

    public DataLoader(Context context) {
        mDiskCache = new DiskCache(context, 2, 0);
    }
    
    public void saveFileData(String key, String data) {
        // A null string writes nothing, so any entry already stored under the key stays as it was.
        if (data != null) {
            mDiskCache.addDataToCache(key, data.getBytes(), true);
        }
    }

    public String getDataFromDisk(String key) {
        InputStream stream = mDiskCache.getStreamFromDiskCache(key);
        String result = "";
        if (stream == null) {
            return result;
        }
        ByteArrayOutputStream outputBuf = new ByteArrayOutputStream();
        int BUF_SIZE = 1024;
        byte [] buffer = new byte[BUF_SIZE];
        int len = 0;
        try {
            while ((len=stream.read(buffer,0,BUF_SIZE)) != -1) {
                outputBuf.write(buffer, 0, len);
            }
            // Decoding uses the default charset, as getBytes did in saveFileData, so text saved
            // and read on the same device round-trips.
            result = new String(outputBuf.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            result = "";
        } finally {
            try {
                stream.close();
                outputBuf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
