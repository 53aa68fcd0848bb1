/*
 * Robolectric tests for three settings screens. The feedback form must refuse empty text, then
 * send trimmed text and a phone number to the replacement server. The Mianyang contact row must
 * start a dial intent. The licence screen must load its page from the APK's assets. Every test
 * starts the replacement server and resets it first, so what the server recorded comes only from
 * that test.
 */
package com.syvovio.smartalbum.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import stubserver.CoreApi;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SettingPagesTest {

    @Before
    public void setUp() {
        // The server is started and then reset before each test, so the one-feedback count
        // asserted below sees nothing left over from earlier tests.
        ReplacementServer.start();
        ReplacementServer.reset();
    }

    /**
     * Reads the text from the tv_toast view inside the toast's custom layout. This only works for
     * toasts built from that layout, and it throws if no toast has been shown yet.
     */
    static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    @Test
    public void feedbackReachesTheServerAndEmptyTextIsRefused() throws Exception {
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Sending with both fields empty must produce only the "legal" tip toast, not a request.
        a.findViewById(R.id.layout_top_right).performClick();
        assertEquals(a.getString(R.string.feedback_tip_legal), lastToast());

        ((EditText) a.findViewById(R.id.edt_content)).setText("  相册加载太慢  ");
        ((EditText) a.findViewById(R.id.edt_phone)).setText("13800000000");
        // The content has surrounding spaces here, and the server is later expected to receive it
        // trimmed.
        a.findViewById(R.id.layout_top_right).performClick();
        // The request runs off the main thread, so the loop sleeps in real time and then idles the
        // main looper to deliver the reply. It polls up to 100 × 50 ms, about 5 s, and stops early
        // once the activity is finishing after a successful send.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(a.getString(R.string.feedback_tip_success), lastToast());
        // The feedbacks the replacement server received, in arrival order.
        List<JSONObject> got = CoreApi.feedbacks();
        assertEquals(1, got.size());
        // The two spaces on each side were stripped before sending.
        assertEquals("相册加载太慢", got.get(0).getString("content"));
        assertEquals("13800000000", got.get(0).getString("phone"));
    }

    @Test
    public void contactRowDialsItsNumber() {
        ContactActivity a = Robolectric.buildActivity(ContactActivity.class).setup().get();
        a.findViewById(R.id.layout_phone_mianyang).performClick();
        // This consumes the intent the shadow recorded. ACTION_DIAL only opens the dialer with the
        // number filled in; it does not place the call.
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + a.getString(R.string.contact_phone_number_mianyang), dial.getDataString());
    }

    @Test
    public void licencePageComesFromAssets() throws Exception {
        SoftLicenseActivity a = Robolectric.buildActivity(SoftLicenseActivity.class).setup().get();
        WebView web = a.findViewById(R.id.softlincence_webview);
        // Robolectric does not render the page; the shadow only remembers the last URL passed to
        // loadUrl.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/license.html", url);
        try (InputStream in = a.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // With "\A" (start of input) as the delimiter, Scanner returns the whole stream as a
            // single token.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("软件许可协议"));
        }
    }
}
