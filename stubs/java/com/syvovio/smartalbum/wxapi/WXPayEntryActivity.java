/*
 * Stand-in: the payment SDK's cashier activity, which the SDK ships as <package>.wxapi.WXPayEntryActivity
 * and CHGetPayCfg starts by name (extras "result" = the pay-mode reply, "appId", "bill"). Nothing
 * here can take money, so it always answers unpaid: 20505 (left without paying). Only a test's own
 * call to answerNextWith makes the next start answer another code, e.g. 20481 (paid).
 */
package com.syvovio.smartalbum.wxapi;

import android.app.Activity;
import android.os.Bundle;

public class WXPayEntryActivity extends Activity {
    private static final int RESULT_UNPAID = 20505;
    private static Integer nextResult;

    /** For tests: the next start answers this result code once. */
    public static synchronized void answerNextWith(int resultCode) {
        nextResult = resultCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (WXPayEntryActivity.class) {
            setResult(nextResult != null ? nextResult : RESULT_UNPAID);
            nextResult = null;
        }
        finish();
    }
}
