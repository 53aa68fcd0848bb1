/*
 * Robolectric tests drive the story editor from picked pictures to a stored story or a saved
 * draft. Pictures go into MyApp.selectImages before CreateStoryActivity is built. Text is typed
 * through the editor's shared text panel, labels come back from a separately built
 * AddLableActivity whose result is handed to the editor, and a track is chosen from the music
 * dialog. Publishing is checked against what StoryOwnerApi holds for StoryFixture.USER, and
 * leaving is checked by reopening the draft from MyStoryActivity. waitFor polls until asynchronous
 * work has landed.
 */
package com.syvovio.smartalbum.createstory;

import static com.syvovio.smartalbum.createstory.StoryFixture.picture;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.owner.MyStoryActivity;
import com.syvovio.smartalbum.storysquare.StoryWebActivity;
import com.syvovio.smartalbum.tools.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;

import java.util.Arrays;
import java.util.List;

import stubserver.StoryOwnerApi;

@RunWith(RobolectricTestRunner.class)
public class CreateStoryTest {

    @Before
    public void setUp() throws Exception {
        // Every test runs as the fixture's user, whose stories StoryOwnerApi.byAuthor later
        // returns.
        StoryFixture.signedIn();
        new SharedPref(MyApp.get(), "story_data").putString("story", "");
        // Uploads left in the shared map by an earlier test would otherwise mix into this test's
        // story.
        MyApp.get().mUploadMap.clear();
    }

    @Test
    public void storyFromPickedImagesIsStoredWithBricksLabelsAndMusicAndOpensInDetail() throws Exception {
        // Two distinct pictures become the two picture bricks, which the content size of 3 and
        // figure_num of 2 check further down.
        MyApp.get().selectImages = Arrays.asList(picture("a.jpg", Color.RED), picture("b.jpg", Color.GREEN));
        CreateStoryActivity act = Robolectric.buildActivity(CreateStoryActivity.class).setup().get();
        // The title view existing is the sign that the editor has finished setting up its layout.
        waitFor(() -> act.findViewById(R.id.story_title_tv) != null);

        // The panel is opened through the title view, and align 0 leaves its alignment untouched.
        write(act, R.id.story_title_tv, "海边的一天", 0);
        ListView bricks = act.findViewById(R.id.storybrick_lv);
        bricks.performItemClick(null, 0, 0); // the header holds no brick
        // the slot before the first picture (row 1 after the header): a centred text brick
        bricks.performItemClick(null, 1, 1);
        write(act, 0, "第一天\n阳光", R.id.mid_ib);

        // labels: AddLableActivity as the editor starts it
        act.findViewById(R.id.add_lable_btn).performClick();
        // The intent the editor started is reused, so the result below is matched to the request
        // the editor made.
        Intent forLabels = shadowOf(act).peekNextStartedActivityForResult().intent;
        AddLableActivity labels = Robolectric.buildActivity(AddLableActivity.class, forLabels).setup().get();
        ((EditText) labels.findViewById(R.id.lable_edt)).setText("海边 ");
        labels.findViewById(R.id.right_text).performClick();
        // The label screen's own result intent is delivered as if it had finished on top of the
        // editor. The trailing space typed above is dropped, since only "海边" is stored.
        shadowOf(act).receiveResult(forLabels, Activity.RESULT_OK, shadowOf(labels).getResultIntent());

        // music: the list comes from the server; the second track is picked
        act.findViewById(R.id.music_rl).performClick();
        // The dialog's list is filled from the server, so the test polls until all four rows are
        // there.
        waitFor(() -> musicList() != null && musicList().getCount() == 4);
        musicList().performItemClick(null, 2, 2);

        act.findViewById(R.id.publish_btn).performClick();
        // The editor finishes only after publishing completes, so the stored story can be read
        // right after.
        waitFor(act::isFinishing);

        List<JSONObject> stored = StoryOwnerApi.byAuthor(StoryFixture.USER, true);
        assertEquals(1, stored.size());
        JSONObject story = stored.get(0);
        assertEquals("海边的一天", story.getString("title"));
        assertEquals(Arrays.asList("海边"), story.getJSONArray("keywords").toJavaList(String.class));
        assertEquals("旅途", story.getJSONObject("music").getString("title"));
        JSONArray content = story.getJSONArray("content");
        // The content keeps brick order: the centred text brick first, then the two pictures.
        assertEquals(3, content.size());
        assertEquals("第一天\n阳光", content.getJSONObject(0).getString("data"));
        assertEquals(1, content.getJSONObject(0).getIntValue("format")); // Gravity.CENTER_HORIZONTAL
        // Type "1" marks a picture brick.
        assertEquals("1", content.getJSONObject(1).getString("type"));
        // The second picture's data is the URL its upload received.
        assertTrue(content.getJSONObject(2).getString("data").startsWith("http://upload.example/"));
        // The cover is the data of the first picture brick.
        assertEquals(content.getJSONObject(1).getString("data"), story.getString("face_figure"));
        assertEquals(2, story.getIntValue("figure_num"));

        // After publishing, the editor opens the new story's detail screen by its stored id.
        Intent detail = shadowOf(act).getNextStartedActivity();
        assertEquals(StoryWebActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(story.getString("id"), detail.getStringExtra("storyId"));
        // Publishing clears the draft, so My Stories has nothing to offer afterwards.
        assertEquals("", new SharedPref(act, "story_data").getString("story", ""));
    }

    @Test
    public void leftStoryIsKeptAsDraftAndOfferedAgainFromMyStories() throws Exception {
        // the music player, never played, is idle: stopping it there is an error
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
        MyApp.get().selectImages = Arrays.asList(picture("c.jpg", Color.BLUE));
        ActivityController<CreateStoryActivity> first = Robolectric.buildActivity(CreateStoryActivity.class).setup();
        waitFor(() -> first.get().findViewById(R.id.story_title_tv) != null);
        write(first.get(), R.id.story_title_tv, "未完成", 0);
        // Back asks whether to leave, and confirming keeps the unfinished story as a draft.
        first.get().findViewById(R.id.layout_top_back).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(first.get().isFinishing());
        // Driving the editor through pause, stop and destroy runs its whole exit path, player
        // handling included.
        first.pause().stop().destroy();

        // With nothing picked, the reopened editor's title can only come from the saved draft.
        MyApp.get().selectImages = null;
        ActivityController<MyStoryActivity> myStories = Robolectric.buildActivity(MyStoryActivity.class).setup();
        MyStoryActivity mine = myStories.get();
        // Because a draft exists, the create button offers it in a dialog instead of starting a
        // new story.
        mine.findViewById(R.id.create_btn).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(mine.getString(R.string.story_edit_notice), ((TextView) offer.findViewById(R.id.tv_title)).getText().toString());
        offer.findViewById(R.id.btn_confirm).performClick();
        Intent resume = shadowOf(mine).getNextStartedActivity();
        // The intent My Stories started is used as is, so whatever it carries reaches the editor.
        CreateStoryActivity again = Robolectric.buildActivity(CreateStoryActivity.class, resume).setup().get();
        waitFor(() -> again.findViewById(R.id.story_title_tv) != null);
        assertEquals("未完成", ((TextView) again.findViewById(R.id.story_title_tv)).getText().toString());
        // The reopened draft can be published at once.
        assertTrue(again.findViewById(R.id.publish_btn).isEnabled());
        myStories.pause().stop().destroy();
    }

    /** Opens the text panel through view (0: it is open already), types, aligns, confirms. */
    private static void write(Activity act, int view, String text, int align) {
        if (view != 0) {
            act.findViewById(view).performClick();
        }
        ((EditText) act.findViewById(R.id.story_text_edt)).setText(text);
        // An align of 0 keeps the panel's current alignment.
        if (align != 0) {
            act.findViewById(align).performClick();
        }
        act.findViewById(R.id.submit_btn).performClick();
    }

    private static ListView musicList() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Until the latest dialog is showing, this returns null, so the waitFor condition above
        // stays false instead of failing.
        return d == null || !d.isShowing() ? null : (ListView) d.findViewById(R.id.music_lv);
    }
}
