// Stand-in: Umeng social share SDK. Finishes an SSO login from the activity result it started.
package com.umeng.socialize.sso;

import android.app.Activity;
import android.content.Intent;

public class UMSsoHandler {

    /** True when the login's result came back OK. */
    public boolean authorizeCallBack(int requestCode, int resultCode, Intent data) {
        // Ignores requestCode and data; the SDK's handler passes them on to the platform's login
        // to finish it.
        return resultCode == Activity.RESULT_OK;
    }
}
