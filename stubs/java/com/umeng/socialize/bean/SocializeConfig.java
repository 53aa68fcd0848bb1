// Stand-in: Umeng social share SDK. The service's configuration. Its SSO handlers finish logins
// that the SDK started in the platform's app for a result; the stand-in starts none, so there is
// never a handler for a request code.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

    /** The handler of the SSO login started with this request code, or null. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        // Null for every request code; the SDK returns the SSO handler registered for that code.
        return null;
    }
}
