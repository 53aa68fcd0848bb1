package com.baidu.mapapi.map;

/** Stand-in: the Baidu map SDK's description of an overlay, which BaiduMap.addOverlay makes. */
public abstract class OverlayOptions {
    abstract Overlay newOverlay();
}
