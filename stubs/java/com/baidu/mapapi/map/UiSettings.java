package com.baidu.mapapi.map;

/** Stand-in: the Baidu map SDK's gesture and control switches. */
public class UiSettings {
    /** The map view has taps only: no tilt gesture, no compass. */
    public void setOverlookingGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
