/*
 * Hosts the "me" fragment in a bare FragmentActivity and checks its counters against the server.
 * The user's two own stories show as "2", and one collected story by author "8" shows as "1". The
 * nickname is expected to equal the fixture's phone, and tapping the story row starts
 * MyStoryActivity.
 */
package com.syvovio.smartalbum.owner;

import static com.syvovio.smartalbum.storysquare.StoryTestSupport.waitFor;
import static com.syvovio.smartalbum.createstory.StoryFixture.story;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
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
public class OwnerFragmentTest {

    @Before
    public void setUp() throws Exception {
        StoryFixture.signedIn();
    }

    @Test
    public void meTabShowsTheCountsTheServerHoldsAndOpensMyStories() throws Exception {
        story(StoryFixture.USER, "一");
        story(StoryFixture.USER, "二");
        // A story by author "8" adds only to the collected count, not to the user's own story
        // count.
        StoryOwnerApi.collect(StoryFixture.USER, story("8", "三"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views can be found straight away.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new OwnerFragment()).commitNow();
        TextView stories = host.findViewById(R.id.tv_story_count);
        TextView collected = host.findViewById(R.id.tv_collect_count);
        // The counts come over the network, so both texts are awaited together.
        waitFor(() -> "2".equals(stories.getText().toString()) && "1".equals(collected.getText().toString()));
        assertEquals(StoryFixture.PHONE, ((TextView) host.findViewById(R.id.tv_nickname)).getText().toString());

        host.findViewById(R.id.layout_story).performClick();
        assertEquals(MyStoryActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
