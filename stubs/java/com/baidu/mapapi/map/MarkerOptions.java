package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Stand-in: the Baidu map SDK's marker description: position, image, title. */
public class MarkerOptions extends OverlayOptions {
    LatLng position;
    BitmapDescriptor icon;
    boolean perspective;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions perspective(boolean perspective) {
        this.perspective = perspective;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    @Override
    Overlay newOverlay(BaiduMap map) {
        Marker marker = new Marker(map, position, icon);
        marker.setTitle(title);
        return marker;
    }
}
