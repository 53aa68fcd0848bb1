// Stand-in: Umeng social share SDK. Instead of posting through Umeng, a share is handed to the
// platform's own app as an ACTION_SEND intent (text, with the image URL as an extra); status 200
// when that app is installed, 40000 when it isn't. A delivered share counts as a platform login
// (OauthHelper), which deleteOauth removes.
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.OauthHelper;

public class UMSocialService {

    public static final int STATUS_OK = 200;
    public static final int STATUS_FAILED = 40000;

    private final SocializeEntity entity = new SocializeEntity();
    private final SocializeConfig config = new SocializeConfig();
    private String shareContent;
    private UMImage shareImage;

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    public void setShareMedia(UMImage image) {
        shareImage = image;
    }

    public void postShare(Context context, SHARE_MEDIA platform,
            SocializeListeners.SnsPostListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        int status = STATUS_FAILED;
        try {
            context.getPackageManager().getPackageInfo(platform.getPackageName(), 0);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(platform.getPackageName());
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareContent);
            if (shareImage != null) {
                intent.putExtra("image_url", shareImage.toUrl());
            }
            intent.putExtra("platform", platform.name());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            OauthHelper.setAuthenticated(context, platform, true);
            status = STATUS_OK;
        } catch (PackageManager.NameNotFoundException e) {
            status = STATUS_FAILED;
        }
        // Both callbacks run on the caller's thread before postShare returns, and 200 means only
        // that the platform's app was started; the SDK calls onComplete once the share itself has
        // ended.
        if (listener != null) {
            listener.onComplete(platform, status, entity);
        }
    }

    public void deleteOauth(Context context, SHARE_MEDIA platform,
            SocializeListeners.SocializeClientListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        boolean had = OauthHelper.isAuthenticated(context, platform);
        OauthHelper.setAuthenticated(context, platform, false);
        if (listener != null) {
            listener.onComplete(had ? STATUS_OK : STATUS_FAILED, entity);
        }
    }
}
