package com.syvovio.smartalbum.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.syvovio.smartalbum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingPagesTest {

    @Test
    public void contactRowDialsItsNumber() {
        ContactActivity a = Robolectric.buildActivity(ContactActivity.class).setup().get();
        a.findViewById(R.id.layout_phone_mianyang).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + a.getString(R.string.contact_phone_number_mianyang), dial.getDataString());
    }

    @Test
    public void licencePageComesFromAssets() throws Exception {
        SoftLicenseActivity a = Robolectric.buildActivity(SoftLicenseActivity.class).setup().get();
        WebView web = a.findViewById(R.id.softlincence_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/license.html", url);
        try (InputStream in = a.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("软件许可协议"));
        }
    }
}
