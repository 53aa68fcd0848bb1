/*
 * Stand-in: the payment SDK's cashier activity, which the SDK ships as <package>.wxapi.WXPayEntryActivity
 * and CHGetPayCfg starts by name (extras "result" = the pay-mode reply, "appId", "bill"). Nothing
 * here can take money, so it always answers unpaid: 20505 (left without paying), or 20483 when the
 * bill is not a JSON object. Only a test's own call to answerNextWith makes the next start answer
 * another code, e.g. 20481 (paid).
 */
package com.syvovio.smartalbum.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class WXPayEntryActivity extends Activity {
    private static final int RESULT_UNPAID = 20505;
    private static final int RESULT_DATA_ERROR = 20483;
    private static Integer nextResult;

    /** For tests: the next start answers this result code once. */
    public static synchronized void answerNextWith(int resultCode) {
        nextResult = resultCode;
    }

    private static synchronized Integer takeNext() {
        Integer r = nextResult;
        nextResult = null;
        return r;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int code = RESULT_UNPAID;
        Intent data = new Intent();
        try {
            JSONObject bill = new JSONObject(getIntent().getStringExtra("bill"));
            data.putExtra("order_no", bill.optString("order_no"));
        } catch (Exception e) {
            code = RESULT_DATA_ERROR;
        }
        Integer forced = takeNext();
        setResult(forced != null ? forced : code, data);
        finish();
    }
}
