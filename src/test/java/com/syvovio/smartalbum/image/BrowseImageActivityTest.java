/*
 * Deletes a picture from the folder browser and checks every place it was stored. Two pictures go
 * into FASTPASS_DIR, and only one has coordinates. After a scan, the test waits for that picture's
 * geo row so it exists before the deletion. It then enters select mode, picks the first cell,
 * confirms in the dialog, and checks the file, the geo row, the album list and the media scanner.
 */
package com.syvovio.smartalbum.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.footprint.GeoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Arrays;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseImageActivityTest {

    @Test
    public void deletingAPictureRemovesItsFileAndPlace() throws Exception {
        // The stub server and the TestMedia setup come before any picture is added or scanned, as
        // in the other image tests.
        ReplacementServer.start();
        TestMedia.install();
        File kept = TestMedia.add(ConstData.FASTPASS_DIR, "p1.jpg", 300, TestMedia.at(2015, 6, 1, 12), null, null);
        // Only p2 carries coordinates, so only p2 gets a geo record to be removed later.
        File gone = TestMedia.add(ConstData.FASTPASS_DIR, "p2.jpg", 300, TestMedia.at(2015, 6, 2, 12), "30.65", "104.07");
        TestMedia.scan();
        TestMedia.waitFor(() -> GeoUtil.getInstance().hasGeoRecord(gone.getPath()));

        Intent i = new Intent(RuntimeEnvironment.getApplication(), BrowseImageActivity.class)
                .putExtra(BrowseImageActivity.GROUPNAME, "快传记录")
                .putExtra(BrowseImageActivity.GROUPPATH, ConstData.FASTPASS_DIR);
        BrowseImageActivity a = Robolectric.buildActivity(BrowseImageActivity.class, i).setup().get();
        GridView grid = a.findViewById(R.id.gv_images);
        assertEquals(2, grid.getAdapter().getCount());

        TextView option = a.findViewById(R.id.right_text);
        option.performClick();
        // Tapping the option text switches the screen into select mode, and the same control then
        // shows the cancel label.
        assertEquals("取消", option.getText().toString());
        // Grid position 0 is p2, the newer picture. That is why the deleted file is gone while
        // kept survives.
        SelectImageActivityTest.tap(grid, 0);
        a.findViewById(R.id.layout_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();

        // Waits for the grid to shrink and the loading dialog to close, because the file, geo and
        // album checks below need the deletion finished.
        TestMedia.waitFor(() -> grid.getAdapter().getCount() == 1 && !a.mLoadingDialog.isShowing());
        assertFalse(gone.exists());
        assertTrue(kept.exists());
        assertFalse(GeoUtil.getInstance().hasGeoRecord(gone.getPath()));
        assertEquals(Arrays.asList("p1.jpg"), ImageSetTest.names(MyApp.get().allImages));
        // The deleted path is also handed to the media scanner, so the system's index drops it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(gone.getPath()));
    }
}
