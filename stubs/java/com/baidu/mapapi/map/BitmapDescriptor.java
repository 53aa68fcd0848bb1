package com.baidu.mapapi.map;

import android.graphics.Bitmap;

/** Stand-in: the Baidu map SDK's marker image. */
public class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
