// Stand-in: Umeng social share SDK (com.umeng.socialize), which no registry serves. The share
// platforms the app names; each knows the package of the platform's own app.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"),
    WEIXIN_CIRCLE("com.tencent.mm"),
    QQ("com.tencent.mobileqq"),
    SINA("com.sina.weibo");

    private final String packageName;

    SHARE_MEDIA(String packageName) {
        this.packageName = packageName;
    }

    /** The package of the platform's app that a share is handed to. */
    public String getPackageName() {
        return packageName;
    }
}
