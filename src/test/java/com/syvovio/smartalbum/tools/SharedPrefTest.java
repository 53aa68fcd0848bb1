/*
 * Checks that SharedPref values written through one instance can be read through a new instance
 * for the same file name without an explicit commit. A different file name sees none of them.
 */
package com.syvovio.smartalbum.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefTest {

    @Test
    public void putsSurviveANewInstanceWithoutCommit() {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPref sp = new SharedPref(ctx, "preference_setting");
        // String, boolean and int values are written, and no commit or apply is called here.
        sp.putString("version_name", "1.2");
        sp.putBoolean("play_music", true);
        sp.putInt("count", 7);

        SharedPref again = new SharedPref(ctx, "preference_setting");
        assertEquals("1.2", again.getString("version_name", ""));
        assertTrue(again.getBoolean("play_music", false));
        assertEquals(7, again.getInt("count", 0));
        // "preference_user" is a separate file, so it falls back to the default false.
        assertFalse(new SharedPref(ctx, "preference_user").getBoolean("play_music", false));
    }
}
