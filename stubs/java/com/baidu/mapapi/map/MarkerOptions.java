package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Stand-in: the Baidu map SDK's marker description: position, image, title. */
public class MarkerOptions extends OverlayOptions {
    LatLng position;
    BitmapDescriptor icon;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** The map is never tilted, so there is no perspective to draw. */
    public MarkerOptions perspective(boolean perspective) {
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
    Overlay newOverlay() {
        Marker marker = new Marker(position, icon);
        marker.setTitle(title);
        return marker;
    }
}
