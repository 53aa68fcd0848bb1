/*
 * Checks the collections screen against server data. Two stories collected by the signed-in user
 * are listed with the second one created first, and tapping a row starts a screen with that
 * story's id. Tapping the right title text and then select-all marks both, and the delete label
 * counts them. Deleting removes both from the server, empties the list and shows the empty-data
 * image.
 */
package com.syvovio.smartalbum.owner;

import static com.syvovio.smartalbum.createstory.StoryFixture.story;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.createstory.StoryFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StoryOwnerApi;

@RunWith(RobolectricTestRunner.class)
public class MyCollectionActivityTest {

    @Before
    public void setUp() throws Exception {
        StoryFixture.signedIn();
    }

    @Test
    public void collectionsAreListedOpenedAndDeletedTogether() throws Exception {
        String older = story("8", "山");
        String newer = story("8", "河");
        StoryOwnerApi.collect(StoryFixture.USER, older);
        StoryOwnerApi.collect(StoryFixture.USER, newer);
        MyCollectionActivity act = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
        ListView list = act.findViewById(R.id.collection_lv);
        // Collections arrive over the network, so the adapter is polled until both rows are in.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("河", ((StoryCollectItem) list.getAdapter().getItem(0)).getTitle());

        // A null view with position 0 and id 0 is enough for the click to reach the item listener
        // for the first row.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(newer, open.getStringExtra("storyId"));

        act.findViewById(R.id.right_text).performClick();
        act.findViewById(R.id.select_all_tv).performClick();
        TextView delete = act.findViewById(R.id.delete_tv);
        assertEquals("删除(2)", delete.getText().toString());
        delete.performClick();
        // Both the server side and the adapter are awaited, so neither the delete request nor the
        // list refresh is missed.
        waitFor(() -> StoryOwnerApi.collected(StoryFixture.USER).isEmpty() && list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, act.findViewById(R.id.datanull_iv).getVisibility());
    }
}
