package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in: the Baidu map SDK's initializer. It keeps the application context; a MapView can only
 * be made after it ran, as with the SDK.
 */
public class SDKInitializer {
    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    /** The context given to initialize, or null before it ran. */
    public static Context getContext() {
        return sContext;
    }
}
