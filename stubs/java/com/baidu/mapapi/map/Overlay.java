package com.baidu.mapapi.map;

/** Stand-in: the Baidu map SDK's overlay on a map. */
public abstract class Overlay {
}
