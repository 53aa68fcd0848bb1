package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Stand-in: the Baidu map SDK's marker on a map; its image is anchored at its bottom centre. */
public class Marker extends Overlay {
    final LatLng position;
    final BitmapDescriptor icon;
    private String title;

    Marker(LatLng position, BitmapDescriptor icon) {
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
