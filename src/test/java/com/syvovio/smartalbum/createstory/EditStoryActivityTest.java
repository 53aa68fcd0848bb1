/*
 * Checks the story editor on an existing story: it loads the stored title, takes a new title, adds
 * a picture after the stored picture through the image picker, and publishes the change back to
 * the same story id. StoryFixture.story seeds one text brick and one picture, so the list rows are
 * header, text and picture. After publishing, the stored content must keep the old picture's URL
 * and add an uploaded one.
 */
package com.syvovio.smartalbum.createstory;

import static com.syvovio.smartalbum.createstory.StoryFixture.picture;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubserver.StoryOwnerApi;

@RunWith(RobolectricTestRunner.class)
public class EditStoryActivityTest {

    @Before
    public void setUp() throws Exception {
        StoryFixture.signedIn();
        // Upload results from earlier tests would otherwise stand in for the new picture's upload.
        MyApp.get().mUploadMap.clear();
    }

    @Test
    public void editChangesTheStoredStoryAndUploadsTheAddedPicture() throws Exception {
        String id = StoryFixture.story(StoryFixture.USER, "旧标题");
        EditStoryActivity act = Robolectric.buildActivity(EditStoryActivity.class,
                new Intent().putExtra("storyId", id)).setup().get();
        // The story is fetched from the server, so the test waits for the stored title rather than
        // just for the view.
        waitFor(() -> act.findViewById(R.id.story_title_tv) != null
                && "旧标题".equals(((TextView) act.findViewById(R.id.story_title_tv)).getText().toString()));

        // Clicking the title opens the text panel with the title as its target.
        act.findViewById(R.id.story_title_tv).performClick();
        ((EditText) act.findViewById(R.id.story_text_edt)).setText("新标题");
        act.findViewById(R.id.submit_btn).performClick();
        // the picture's row (header, text, picture): add a picture after it
        ListView bricks = act.findViewById(R.id.storybrick_lv);
        bricks.performItemClick(null, 0, 0); // the header holds no brick
        // Row 2 is the stored picture, and add_ll in its dialog inserts after it.
        bricks.performItemClick(null, 2, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_ll).performClick();
        Intent pick = shadowOf(act).peekNextStartedActivityForResult().intent;
        // Set before the result is delivered, because the editor reads the chosen pictures from
        // MyApp when it receives the result.
        MyApp.get().selectImages = Arrays.asList(picture("new.jpg", Color.YELLOW));
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, null);

        act.findViewById(R.id.publish_btn).performClick();
        waitFor(act::isFinishing);
        JSONObject story = StoryOwnerApi.story(id);
        assertEquals("新标题", story.getString("title"));
        JSONArray content = story.getJSONArray("content");
        assertEquals(3, content.size());
        // The old picture keeps its URL at index 1, while the new one at index 2 is uploaded under
        // a path with the member's phone number (PHONE).
        assertEquals("http://upload.example/1/c.jpg", content.getJSONObject(1).getString("data"));
        assertTrue(content.getJSONObject(2).getString("data").startsWith("http://images.example/13800000007/"));
        // The picture count goes from the seeded 1 to 2.
        assertEquals(2, story.getIntValue("figure_num"));
    }
}
