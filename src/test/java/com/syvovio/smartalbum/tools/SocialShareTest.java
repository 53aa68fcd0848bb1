package com.syvovio.smartalbum.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.widget.MenuDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialShareTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    @Test
    public void couponShareIsTextOnlyAndWeixinNeedsItsApp() {
        SocialShare.initShare(activity, 2);
        SocialShare.setShareInfo(null, "邀请码 AB12", "邀请码 AB12", null);
        SocialShare.selectSharePlatform();
        MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, menu.findViewById(R.id.layout_circle).getVisibility());
        menu.findViewById(R.id.layout_weixin).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.share_weixin_notinstall), lastToast());

        install("com.tencent.mm");
        assertTrue(SocialShare.isInstallWeixin());
        SocialShare.selectSharePlatform();
        ((MenuDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.layout_weixin).performClick();
        assertEquals("邀请码 AB12", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
