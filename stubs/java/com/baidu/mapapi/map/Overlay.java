package com.baidu.mapapi.map;

/** Stand-in: the Baidu map SDK's overlay on a map. */
public abstract class Overlay {
    final BaiduMap map;

    Overlay(BaiduMap map) {
        this.map = map;
    }
}
