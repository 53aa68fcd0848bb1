// Stand-in: Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which no registry serves.
// Only the members the app calls. Nothing is sent anywhere: sessions, pages and events are
// written to the log (tag "MobclickAgent") so a run shows what would have been reported.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "session resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "session pause " + context.getClass().getName());
    }

    public static void onPageStart(String page) {
        Log.d(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.d(TAG, "page end " + page);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.d(TAG, "event " + eventId + " " + map);
    }

    public static void onKillProcess(Context context) {
        // Only writes to the log; the SDK saves the statistics not yet sent before the process is
        // killed.
        Log.d(TAG, "kill process");
    }
}
