package com.baidu.mapapi.map;

/** Stand-in: the Baidu map SDK's factory of camera changes. */
public class MapStatusUpdateFactory {

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
