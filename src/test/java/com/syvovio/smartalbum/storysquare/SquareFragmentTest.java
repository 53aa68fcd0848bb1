/*
 * Tests for SquareFragment hosted in a bare FragmentActivity. The categories the replacement
 * server returns become ViewPager pages and tab labels, and they are saved to SharedPref under
 * "category"/"cates". An empty category list instead gives one page, titled "无", that shows the
 * bundled 404 page. The RecordingWebView shadow is installed for the page web views.
 */
package com.syvovio.smartalbum.storysquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.tools.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import com.alibaba.fastjson.JSONArray;

import stubserver.ReplacementServer;
import stubserver.StoryApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoryTestSupport.RecordingWebView.class)
public class SquareFragmentTest {

    @Before
    public void setUp() {
        ReplacementServer.start();
        ReplacementServer.reset();
    }

    /**
     * commitNow attaches the fragment synchronously, so its view exists as soon as this returns.
     */
    private static SquareFragment showSquare() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SquareFragment square = new SquareFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, square).commitNow();
        return square;
    }

    @Test
    public void categoriesBecomeTabs() {
        SquareFragment square = showSquare();
        ViewPager pager = square.getView().findViewById(R.id.pager);
        // Categories arrive asynchronously. waitFor keeps running the main looper until the
        // adapter holds the three pages of the server's default data.
        StoryTestSupport.waitFor(() -> pager.getAdapter().getCount() == 3);
        // The tabs view's first child is the strip that holds one TextView per tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) square.getView().findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals("精选故事", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("家庭", ((TextView) tabs.getChildAt(2)).getText().toString());
        // kept for the next start
        assertTrue(new SharedPref(square.getActivity(), "category").getString("cates", "").contains("旅行"));
    }

    @Test
    public void noCategoryShowsThe404Page() {
        // The category list is replaced after the reset in setUp, so this test's server answers
        // with no categories at all.
        StoryApi.plates = new JSONArray();
        SquareFragment square = showSquare();
        // Waits until StoryErrorWebFragment's static handler is set, which happens only once the
        // error page fragment has been created.
        StoryTestSupport.waitFor(() -> StoryErrorWebFragment.handler != null);
        ViewPager pager = square.getView().findViewById(R.id.pager);
        // getItem(0) returns the adapter's fragment for the only page, cast to the error page
        // type.
        StoryErrorWebFragment error = (StoryErrorWebFragment) ((SquarePagerAdapter<?>) pager.getAdapter()).getItem(0);
        // The web view is created later than the fragment, so this waits until it exists and has
        // loaded the 404 asset.
        StoryTestSupport.waitFor(() -> error.web != null
                && "file:///android_asset/story/404.html".equals(((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(error.web)).getLastLoadedUrl()));
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("无", pager.getAdapter().getPageTitle(0));
    }
}
