/*
 * Tests the image picker's three tabs: folder, date and map. Each test adds pictures through
 * TestMedia, and open builds the picker with a maximum and waits for its grid adapter. The shared
 * helpers lay views out at 480 by 800 so grid and calendar children exist, tap cells by adapter
 * position, and confirm by checking for RESULT_OK. Selections are read from MyApp.selectImages,
 * the list the sender and push screens also read. tap, confirm and layout are package-visible and
 * are reused by BrowseImageActivityTest.
 */
package com.syvovio.smartalbum.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.footprint.GeoUtil;
import com.syvovio.smartalbum.widget.ChoiceDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SelectImageActivityTest {

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        TestMedia.install();
    }

    /**
     * Uses the same four pictures as ImageSetTest, so the same ordering applies: Camera holds c2,
     * c1, c3 and Trip holds t1.
     */
    private void fourPictures() throws Exception {
        TestMedia.add("DCIM/Camera", "c1.jpg", 300, TestMedia.at(2015, 3, 2, 10), null, null);
        TestMedia.add("DCIM/Camera", "c2.jpg", 300, TestMedia.at(2015, 3, 2, 15), null, null);
        TestMedia.add("DCIM/Camera", "c3.jpg", 300, TestMedia.at(2015, 2, 10, 12), null, null);
        TestMedia.add("Pictures/Trip", "t1.jpg", 300, TestMedia.at(2015, 3, 5, 12), null, null);
    }

    /** Opens the picker as its callers do and waits for its scan to fill the grid. */
    private SelectImageActivity open(int max) throws Exception {
        // The maximum travels in the MAX_SELECT_NUM extra, as the push screen sends it.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SelectImageActivity.class)
                .putExtra(SelectImageActivity.MAX_SELECT_NUM, max);
        SelectImageActivity a = Robolectric.buildActivity(SelectImageActivity.class, i).setup().get();
        GridView grid = a.findViewById(R.id.gv_images);
        // The grid gets its adapter only after the picker's scan, so the test polls for it instead
        // of assuming it exists after setup.
        TestMedia.waitFor(() -> grid.getAdapter() != null);
        return a;
    }

    static void layout(View v) {
        // A GridView creates no children until it is measured and laid out. EXACTLY 480 by 800
        // gives every test the same cells.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    static View cell(GridView grid, int position) {
        layout(grid);
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible position.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    static void tap(GridView grid, int... positions) {
        for (int p : positions) {
            // The click goes to the thumbnail inside the cell, not to the cell itself.
            cell(grid, p).findViewById(R.id.image_thumb).performClick();
        }
    }

    static void confirm(Activity a) {
        a.findViewById(R.id.btn_confirm).performClick();
        assertTrue(a.isFinishing());
        // Confirming must finish the picker with RESULT_OK, which is what the callers' result
        // handling depends on.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void folderTabPicksUpToTheMaximum() throws Exception {
        fourPictures();
        SelectImageActivity a = open(2);
        GridView grid = a.findViewById(R.id.gv_images);
        // the Camera folder comes first; a third pick is refused
        tap(grid, 0, 1, 2);
        assertEquals(Arrays.asList("c2.jpg", "c1.jpg"), ImageSetTest.names(MyApp.get().selectImages));
        assertEquals("确定(2)", ((Button) a.findViewById(R.id.btn_confirm)).getText().toString());

        a.findViewById(R.id.layout_folder).performClick();
        ListView folders = popup().getContentView().findViewById(R.id.listview);
        // Folder entries read name(count) in the same order as the folder groups.
        assertEquals("Camera(3)", folders.getAdapter().getItem(0));
        assertEquals("Trip(1)", folders.getAdapter().getItem(1));
        // Position 1 is Trip, so the grid drops to t1 alone. Tapping t1 at the maximum leaves the
        // selection at two.
        folders.performItemClick(null, 1, 1);
        assertEquals(1, grid.getAdapter().getCount());
        tap(grid, 0);
        assertEquals(2, MyApp.get().selectImages.size());

        // Back with a selection asks first
        a.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChoiceDialog);
        assertFalse(a.isFinishing());
        confirm(a);
        assertEquals(Arrays.asList("c2.jpg", "c1.jpg"), ImageSetTest.names(MyApp.get().selectImages));
    }

    @Test
    public void dateTabJumpsToADayOfTheCalendar() throws Exception {
        fourPictures();
        // With a maximum of 0, both taps below still register.
        SelectImageActivity a = open(0);
        GridView grid = a.findViewById(R.id.gv_images);
        a.findViewById(R.id.layout_date).performClick();
        PopupWindow pop = popup();
        assertTrue(pop.isShowing());
        // The calendar opens on the month of the newest picture, March 2015.
        assertEquals("2015年3月", ((TextView) pop.getContentView().findViewById(R.id.tv_month)).getText().toString());
        GridView calendar = pop.getContentView().findViewById(R.id.gridview);
        layout(calendar);
        int day5 = -1;
        for (int p = 0; p < calendar.getChildCount(); p++) {
            TextView tv = calendar.getChildAt(p).findViewById(R.id.tv_interval);
            // A cell labelled 5 counts only when its adapter item is not -1. If several match, the
            // last match wins.
            if ("5".equals(tv.getText().toString()) && (Integer) calendar.getAdapter().getItem(p) != -1) {
                day5 = p;
            }
        }
        calendar.performItemClick(calendar.getChildAt(day5), day5, day5);
        // Choosing a day closes the popup.
        assertFalse(pop.isShowing());
        // the grid now holds every picture, newest first
        assertEquals(4, grid.getAdapter().getCount());
        // The grid is newest first, so position 0 is t1 and position 3 is c3.
        tap(grid, 0, 3);
        confirm(a);
        assertEquals(Arrays.asList("t1.jpg", "c3.jpg"), ImageSetTest.names(MyApp.get().selectImages));
    }

    @Test
    public void cityMarkerListsThatCitysPictures() throws Exception {
        TestMedia.add("DCIM/Camera", "cd1.jpg", 300, TestMedia.at(2015, 5, 1, 12), "30.64", "104.04");
        TestMedia.add("DCIM/Camera", "cd2.jpg", 300, TestMedia.at(2015, 5, 2, 12), "30.66", "104.06");
        // my.jpg is a third Sichuan point away from the two Chengdu ones, so the wait below for
        // three names includes it alongside Chengdu and Beijing.
        TestMedia.add("DCIM/Camera", "my.jpg", 300, TestMedia.at(2015, 4, 20, 12), "31.46", "104.68");
        TestMedia.add("DCIM/Camera", "bj.jpg", 300, TestMedia.at(2015, 4, 10, 12), "39.93", "116.42");
        // the splash's scan asks for the places
        TestMedia.scan();
        TestMedia.waitFor(() -> GeoUtil.getInstance().getGeoNameList(2, null, null).size() == 3);

        SelectImageActivity a = open(0);
        a.findViewById(R.id.layout_geo).performClick();
        MapView map = a.findViewById(R.id.mapview);
        TestMedia.waitFor(() -> a.findViewById(R.id.layout_map).getVisibility() == View.VISIBLE);
        // the province marker sits at Sichuan's newest picture; a tap zooms in to the cities
        tapMarker(map, 30.66, 104.06);
        // The first tap zooms to level 9, and the city markers are only tapped after that zoom is
        // reached.
        TestMedia.waitFor(() -> map.getMap().getMapStatus().zoom == 9);
        tapMarker(map, 30.66, 104.06);

        GridView grid = a.findViewById(R.id.gv_images);
        assertEquals(View.GONE, a.findViewById(R.id.layout_map).getVisibility());
        // After the city tap, the map is hidden and the grid holds the two Chengdu pictures,
        // newest first.
        assertEquals(2, grid.getAdapter().getCount());
        tap(grid, 0, 1);
        confirm(a);
        assertEquals(Arrays.asList("cd2.jpg", "cd1.jpg"), ImageSetTest.names(MyApp.get().selectImages));
    }

    private static void tapMarker(MapView map, double lat, double lng) {
        // Projects the coordinate to screen pixels, then sends a down and an up event 5 pixels
        // above that point, as a single tap.
        Point p = map.getMap().getProjection().toScreenLocation(new LatLng(lat, lng));
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
    }
}
