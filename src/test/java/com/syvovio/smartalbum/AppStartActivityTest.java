/*
 * Robolectric tests of the startup flow against a stub server. They cover the launch screen's
 * choice between the welcome pages and the main screen, the welcome screen's start button, and the
 * main screen's tabs. nextScreen waits for the activity a screen starts by repeatedly running the
 * main looper and sleeping, because that activity may be started some time after setup.
 */
package com.syvovio.smartalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.storysquare.SquareFragment;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.user.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.CoreApi;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartActivityTest {

    @Before
    public void setUp() {
        // Start and then reset run before every test, so one test's stub settings do not reach the
        // next.
        ReplacementServer.start();
        ReplacementServer.reset();
    }

    private static Intent nextScreen(Activity activity) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds, before giving up and returning null.
        for (int i = 0; i < 200; i++) {
            // Running queued main-looper tasks lets posted callbacks start the next activity.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void aNewVersionOpensTheWelcomePagesThenTheSameVersionOpensMain() throws Exception {
        // A 36x64 blue PNG is served as the launch image, and its MD5 is expected to be saved in
        // the preferences.
        byte[] image = CoreApi.png(36, 64, java.awt.Color.BLUE);
        CoreApi.setLaunchImage(image);
        Intent next = nextScreen(Robolectric.buildActivity(AppStartActivity.class).setup().get());
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The welcome intent carries action=true on the first run of this version.
        assertTrue(next.getBooleanExtra("action", false));
        SharedPref pref = new SharedPref(RuntimeEnvironment.getApplication(), "preference_setting");
        assertEquals(CoreApi.md5(image), pref.getString("loading_md5", ""));
        // The image itself is written to loading.png in the app's files directory.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "loading.png").length() > 0);

        // A second launch with the stored state goes straight to MainActivity.
        Intent main = nextScreen(Robolectric.buildActivity(AppStartActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void welcomeGoesOnToMainOnlyForANewVersion() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent().putExtra("action", true)).setup().get();
        welcome.findViewById(R.id.start_Button).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // When the screen is opened without the extra, the start button only finishes it.
        WelcomeActivity fromSettings = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        fromSettings.findViewById(R.id.start_Button).performClick();
        assertEquals(null, shadowOf(fromSettings).getNextStartedActivity());
        assertTrue(fromSettings.isFinishing());
    }

    @Test
    public void tabsSwitchAndCreateAsksForALogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets fragment transactions commit before the fragment array is checked.
        shadowOf(Looper.getMainLooper()).idle();
        int selected = main.getResources().getColor(R.color.text_selected);
        assertTrue(main.fragmentArray.get(MainActivity.INDEX_SQUARE) instanceof SquareFragment);
        assertFalse(main.fragmentArray.get(MainActivity.INDEX_SQUARE).isHidden());

        // Clicking the owner tab shows OwnerFragment, hides the square fragment, and colors the
        // owner label as selected.
        main.findViewById(R.id.layout_owner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OwnerFragment owner = (OwnerFragment) main.fragmentArray.get(MainActivity.INDEX_OWNER);
        assertNotNull(owner.getView());
        assertFalse(owner.isHidden());
        assertTrue(main.fragmentArray.get(MainActivity.INDEX_SQUARE).isHidden());
        assertEquals(selected, ((TextView) main.findViewById(R.id.tv_owner)).getCurrentTextColor());

        // Create opens LoginActivity with login_type set to MainActivity's TAG.
        main.findViewById(R.id.layout_create).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(main.TAG, login.getStringExtra("login_type"));
    }
}
