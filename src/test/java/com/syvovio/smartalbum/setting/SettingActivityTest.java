/*
 * Tests the settings screen against the replacement server. It covers switches kept in
 * "preference_setting" and restored on a new screen, removal of the SINA authorisation and
 * recommending the app, cache size and clearing, and an update found, downloaded and refused on a
 * wrong MD5. Asynchronous steps are awaited with idleUntil, which alternates short sleeps with
 * main-looper idles. Dialogs are looked up by type among all shown dialogs, because the latest
 * dialog may not be the one wanted.
 */
package com.syvovio.smartalbum.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.widget.DownloadDialog;
import com.syvovio.smartalbum.widget.UpdateDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.OauthHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import stubserver.CoreApi;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() {
        ReplacementServer.start();
        ReplacementServer.reset();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds; it returns quietly on timeout and
        // leaves the failure to the assertion that follows.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the first dialog of the type in the order getShownDialogs gives, or null when none
     * was shown.
     */
    private static <T extends Dialog> T dialog(Class<T> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d)) {
                return type.cast(d);
            }
        }
        return null;
    }

    private static int shownRes(SettingActivity a, int id) {
        // Compares switch images by the resource id their drawable was made from, not by bitmap.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchesAreKeptAndPushOffTurnsSoundOff() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.layout_message).performClick();
        // Only push and music are tapped; sound ends off as well, which is the push-off rule this
        // test checks.
        a.findViewById(R.id.layout_music).performClick();
        SharedPreferences sp = a.getSharedPreferences("preference_setting", Context.MODE_PRIVATE);
        // Each default is the opposite of the expected value, so a missing key fails the check
        // instead of passing.
        assertFalse(sp.getBoolean("push_message", true));
        assertFalse(sp.getBoolean("message_sound", true));
        assertTrue(sp.getBoolean("play_music", false));

        // A fresh screen has to rebuild its switch images from the stored values alone.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(R.drawable.switch_off_img, shownRes(again, R.id.img_message));
        assertEquals(R.drawable.switch_off_img, shownRes(again, R.id.img_sound));
        assertEquals(R.drawable.switch_on_img, shownRes(again, R.id.img_music));
    }

    @Test
    public void sinaLoginIsDeletedAndTheAppRecommended() {
        Application app = RuntimeEnvironment.getApplication();
        // Authorised and installed before the screen is built, so it starts with a removable login
        // and a SINA target for recommending.
        OauthHelper.setAuthenticated(app, SHARE_MEDIA.SINA, true);
        PackageInfo sina = new PackageInfo();
        sina.packageName = SHARE_MEDIA.SINA.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(sina);
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();

        a.findViewById(R.id.layout_deleteauth).performClick();
        assertEquals(a.getString(R.string.setting_deleteauth_success), SettingPagesTest.lastToast());
        // The first tap removes the authorisation; the second finds none and shows a different
        // toast.
        a.findViewById(R.id.layout_deleteauth).performClick();
        assertEquals(a.getString(R.string.setting_deleteauth_none), SettingPagesTest.lastToast());

        a.findViewById(R.id.layout_recommend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_sina).performClick();
        Intent shared = shadowOf(a).getNextStartedActivity();
        // The share intent is addressed to the installed package and carries the recommend text.
        assertEquals(sina.packageName, shared.getPackage());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.recommend_content)));
    }

    @Test
    public void clearCacheShowsTheSizeAndEmptiesTheFolders() throws Exception {
        File template = new File(ConstData.TEMPLATE_DIR, "t.png");
        File saved = new File(ConstData.SAVE_DIR, "s.jpg");
        for (File f : new File[] {template, saved}) {
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Two files of 1536 bytes make 3072 bytes, shown as 3072 / 1024 = 3.0K.
                out.write(new byte[1536]);
            }
        }
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView tvCache = a.findViewById(R.id.tv_cache);
        assertEquals("3.0K", tvCache.getText().toString());

        a.findViewById(R.id.layout_clearcache).performClick();
        // Clearing finishes asynchronously, so the label is polled until it reads 0B.
        idleUntil(() -> "0B".equals(tvCache.getText().toString()));
        assertEquals("0B", tvCache.getText().toString());
        assertFalse(saved.exists());
        // The save folder is emptied but kept, while the template folder is removed entirely.
        assertTrue(new File(ConstData.SAVE_DIR).isDirectory());
        assertFalse(new File(ConstData.TEMPLATE_DIR).exists());
        assertEquals(a.getString(R.string.setting_clear_done),
                SettingPagesTest.lastToast());
    }

    @Test
    public void updateIsFoundDownloadedAndAWrongMd5Refused() throws Exception {
        // Mounted storage and a connected Wi-Fi network are set up before the check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        // The installer published has 5000 bytes, but the recorded MD5 is that of a 10-byte array,
        // so the downloaded file can never match it.
        CoreApi.publish("Phone", 2, "2.0", "optional", "修复若干问题", new byte[5000])
                .put("installerMd5", CoreApi.md5(new byte[10]));

        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.layout_update).performClick();
        idleUntil(() -> dialog(UpdateDialog.class) != null);
        UpdateDialog found = dialog(UpdateDialog.class);
        assertEquals(a.getString(R.string.update_tip, "2.0"),
                ((TextView) found.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("修复若干问题", ((TextView) found.findViewById(R.id.tv_tip)).getText().toString());

        found.findViewById(R.id.btn_confirm).performClick();
        // Waits until the download dialog has been shown and has closed again.
        idleUntil(() -> dialog(DownloadDialog.class) != null && !dialog(DownloadDialog.class).isShowing());
        DownloadDialog download = dialog(DownloadDialog.class);
        assertFalse(download.isShowing());
        // Progress above 90 shows the download ran through before the checksum refused the file.
        assertTrue(((ProgressBar) download.findViewById(R.id.pb_download)).getProgress() > 90);
        // A refused download leaves no installer, starts no install screen and clears the
        // downloading flag.
        assertFalse(new File(ConstData.SAVE_DIR, "Phone_2.0.apk").exists());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(SettingActivity.downloadingFlag);
    }
}
