package com.baidu.location;

/** Stand-in: the Baidu location SDK's listener; called on the main thread with each fix. */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
