package com.baidu.mapapi.map;

/** Stand-in: the Baidu map SDK's camera change: the status a map moves to. */
public class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
