package com.baidu.mapapi.map;

/** Stand-in: the Baidu map SDK's gesture and control switches. */
public class UiSettings {
    boolean overlookingGestures = true;
    boolean compass = true;

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlookingGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }
}
