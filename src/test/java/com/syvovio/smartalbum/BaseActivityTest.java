/*
 * Checks BaseActivity's loading dialog through a small subclass that exposes startDialog and
 * stopDialog. A tip resource shows a non-cancelable LoadingDialog with that text, and stopDialog
 * hides it. A later start with an empty tip reuses the same dialog and shows no tip view.
 */
package com.syvovio.smartalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.syvovio.smartalbum.widget.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A screen like the app's: it waits on work between startDialog and stopDialog. */
    public static class WorkScreen extends BaseActivity {
        void begin(int tip) {
            startDialog(tip, false);
        }

        void beginSilently() {
            // The empty tip with true is the silent variant, after which the test expects no
            // tv_tip view.
            startDialog("", true);
        }

        void end() {
            stopDialog();
        }
    }

    @Test
    public void loadingDialogShowsWithItsTipAndHides() {
        WorkScreen screen = Robolectric.buildActivity(WorkScreen.class).setup().get();
        screen.begin(R.string.update_query_ing);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog);
        assertTrue(dialog.isShowing());
        // begin passes false, and the dialog it shows cannot be cancelled.
        assertFalse(org.robolectric.Shadows.shadowOf(dialog).isCancelable());
        assertEquals(screen.getString(R.string.update_query_ing),
                ((TextView) dialog.findViewById(R.id.tv_tip)).getText().toString());
        screen.end();
        assertFalse(dialog.isShowing());

        // The same dialog comes back, without a tip.
        screen.beginSilently();
        // assertSame shows that the activity keeps a single dialog instance across start and stop
        // rounds.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertNull(dialog.findViewById(R.id.tv_tip));
        screen.end();
        assertFalse(dialog.isShowing());
    }
}
