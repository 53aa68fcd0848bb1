package com.baidu.mapapi.model;

/** Stand-in: the Baidu map SDK's geographic point (degrees). */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
