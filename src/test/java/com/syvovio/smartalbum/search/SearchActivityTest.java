/*
 * Checks that the search screen's hot labels come from stored stories and lead to a result list.
 * Three stories are stored, and three label views are expected with "海", the label of two stories,
 * first. Tapping it starts StorySearchListActivity titled with the label. Its results hold both
 * stories with that label, the harbour story ahead of the sea story.
 */
package com.syvovio.smartalbum.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.storysquare.StorySearchListActivity;
import com.syvovio.smartalbum.storysquare.StoryTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoryTestSupport.RecordingWebView.class)
public class SearchActivityTest {

    @Before
    public void setUp() {
        ReplacementServer.start();
        ReplacementServer.reset();
    }

    @Test
    public void aHotLabelListsTheStoriesWithIt() {
        StoryTestSupport.story("1", "9", "sea", "waves", "海", "夏天");
        StoryTestSupport.story("2", "9", "hills", "green", "山");
        StoryTestSupport.story("3", "8", "harbour", "boats", "海");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ViewGroup labels = search.findViewById(R.id.layout_labels);
        // Labels arrive over the network, so the screen is polled until all three views are added.
        StoryTestSupport.waitFor(() -> labels.getChildCount() == 3);
        TextView hottest = (TextView) labels.getChildAt(0);
        assertEquals("海", hottest.getText().toString());

        hottest.performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(StorySearchListActivity.class.getName(), next.getComponent().getClassName());
        // Built with the intent the tap started, so the result screen gets the label through that
        // intent's extras.
        StorySearchListActivity results = Robolectric.buildActivity(StorySearchListActivity.class, next).setup().get();
        assertEquals("海", ((TextView) results.findViewById(R.id.center_text)).getText().toString());
        JSONArray list = StoryTestSupport.searchResults(results);
        assertEquals(2, list.size());
        // Story "3" is expected ahead of story "1" in the results.
        assertEquals("harbour", list.getJSONObject(0).getString("title"));
        assertEquals("sea", list.getJSONObject(1).getString("title"));
    }
}
