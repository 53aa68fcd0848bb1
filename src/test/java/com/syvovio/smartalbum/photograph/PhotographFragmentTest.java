/*
 * Checks that location requests made by the photograph page reach the app's location listener and
 * resolve to a place. Fine location is granted and a GPS fix is simulated before the fragment is
 * attached; then its location label is tapped. The listener's log lines under tag
 * MyLocationListener are counted as fixes, one from the page's start and one from the tap, and the
 * second must name province, city and district.
 */
package com.syvovio.smartalbum.photograph;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;

import com.syvovio.smartalbum.image.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PhotographFragmentTest {

    /**
     * Collects the message of each log entry under that tag in the order logged; the list is empty
     * when nothing was logged.
     */
    static List<String> fixes() {
        List<String> fixes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyLocationListener")) {
            fixes.add(item.msg);
        }
        return fixes;
    }

    @Test
    public void locationRequestsReachTheAppsListenerWithTheirPlace() throws Exception {
        ReplacementServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the fragment starts, so its start-up request is not
        // refused.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.47);
        here.setLongitude(104.68);
        here.setTime(System.currentTimeMillis());
        // The simulated fix becomes the location manager's latest and is delivered to listeners
        // registered for it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PhotographFragment page = new PhotographFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // the page's start asks for one fix; the label asks for another
        page.tvLocation.performClick();
        // Read right after the tap, before the fixes are awaited, so it shows the label's state
        // before the place arrives.
        assertEquals("0", page.tvLocation.getText().toString());
        TestMedia.waitFor(() -> fixes().size() == 2);
        // Index 1 is the second fix, the one asked for by the tap.
        assertEquals("LocationInfo====>Province=四川省;City=绵阳市;District=涪城区", fixes().get(1));
    }
}
