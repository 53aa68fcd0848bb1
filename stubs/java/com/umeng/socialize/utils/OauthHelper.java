// Stand-in: Umeng social share SDK. Whether the app holds a platform login; the stand-in keeps
// that in the preferences file "umeng_socialize" (set by a share through the platform's app,
// cleared by UMSocialService.deleteOauth).
package com.umeng.socialize.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class OauthHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("umeng_socialize", Context.MODE_PRIVATE);
    }

    public static boolean isAuthenticated(Context context, SHARE_MEDIA media) {
        return prefs(context).getBoolean("oauth_" + media.name(), false);
    }

    public static void setAuthenticated(Context context, SHARE_MEDIA media, boolean value) {
        prefs(context).edit().putBoolean("oauth_" + media.name(), value).commit();
    }
}
