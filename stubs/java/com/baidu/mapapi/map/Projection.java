package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in: the Baidu map SDK's projection between points and the map view's pixels (Web
 * Mercator; the world is 256 * density * 2^(zoom - 2) pixels wide, so zoom 5 shows China whole).
 */
public class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng point) {
        MapStatus s = map.getMapStatus();
        double size = 256 * map.density * Math.pow(2, s.zoom - 2);
        double x = (worldX(point) - worldX(s.target)) * size + map.width / 2.0;
        double y = (worldY(point) - worldY(s.target)) * size + map.height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    private static double worldX(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double worldY(LatLng p) {
        double lat = Math.toRadians(Math.max(-85, Math.min(85, p.latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }
}
