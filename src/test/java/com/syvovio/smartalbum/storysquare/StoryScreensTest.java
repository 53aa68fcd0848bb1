/*
 * Robolectric checks for three storysquare screens, each built directly and judged by the text its
 * views show. StoryActivity is expected to show its title and ten rows. A StoryItemAdapter row
 * shows the story's title. DisplayImageActivity takes its list from the static mImageUrls and its
 * starting index from the POSITION extra.
 */
package com.syvovio.smartalbum.storysquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The screens the manifest lists that nothing in the app starts. */
@RunWith(RobolectricTestRunner.class)
public class StoryScreensTest {

    @Test
    public void storyActivityShowsItsBricks() {
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        assertEquals("我的故事", ((TextView) activity.findViewById(R.id.story_title)).getText().toString());
        // The list holds ten rows.
        assertEquals(10, ((ListView) activity.findViewById(R.id.content_list)).getAdapter().getCount());
    }

    @Test
    public void storyListRowsShowTheirTitles() {
        Story story = new Story();
        story.setTitle("海边");
        View row = new StoryItemAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(story)).getView(0, null, null);
        assertEquals("海边", ((TextView) row.findViewById(R.id.story_title)).getText().toString());
    }

    @Test
    public void displayImageActivityStartsAtTheImageGiven() {
        // mImageUrls is static, so it must be set before the activity is built.
        DisplayImageActivity.mImageUrls = Arrays.asList("http://images.example/s/1.jpg", "http://images.example/s/2.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayImageActivity.class);
        intent.putExtra(DisplayImageActivity.POSITION, 1);
        DisplayImageActivity activity = Robolectric.buildActivity(DisplayImageActivity.class, intent).setup().get();
        // Index 1 shows as "2" because the counter is 1-based, and the total of 2 is the list's
        // size.
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_index)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_count)).getText().toString());
        // The back button in the top bar finishes the screen.
        activity.findViewById(R.id.layout_top_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
