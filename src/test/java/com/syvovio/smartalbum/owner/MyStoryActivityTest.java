/*
 * Exercises the own-stories screen, whose WebView scripts are kept by RecordingWebView so last can
 * find the newest call of a given function. Two stories by the signed-in user are listed through
 * moreStorysMe, and setUserInfo reports two works. A saved draft makes the create button show its
 * own dialog, which is dismissed before the delete so the latest-dialog lookup can tell the two
 * apart. Confirming the delete prompt removes that story on the server, clears the web cache and
 * reloads the page's own asset, while the other story stays.
 */
package com.syvovio.smartalbum.owner;

import static com.syvovio.smartalbum.createstory.StoryFixture.story;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.createstory.StoryFixture;
import com.syvovio.smartalbum.storysquare.MyWebView;
import com.syvovio.smartalbum.storysquare.StoryTestSupport;
import com.syvovio.smartalbum.tools.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.StoryOwnerApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoryTestSupport.RecordingWebView.class)
public class MyStoryActivityTest {

    @Before
    public void setUp() throws Exception {
        StoryFixture.signedIn();
    }

    @Test
    public void ownStoriesAreListedAndADeleteAsksThenRemovesTheStory() throws Exception {
        String kept = story(StoryFixture.USER, "留下");
        String gone = story(StoryFixture.USER, "删掉");
        // a draft: the create button offers it, which must not take over the delete prompt
        new SharedPref(org.robolectric.RuntimeEnvironment.getApplication(), "story_data")
                .putString("story", "{\"title\":\"草稿\"}");
        ActivityController<MyStoryActivity> screen = Robolectric.buildActivity(MyStoryActivity.class).setup();
        MyStoryActivity act = screen.get();
        MyWebView web = act.findViewById(R.id.web_view);
        // The page's load is finished by hand with its asset URL, which is what starts the
        // screen's list and user-info scripts.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/story/my_story.html");
        // List and user info come from separate scripts, so both are awaited before either is
        // checked.
        waitFor(() -> last(web, "moreStorysMe") != null && last(web, "setUserInfo") != null);
        assertTrue(last(web, "moreStorysMe").contains("删掉"));
        // A works count of 2 matches the two stories made for this user above.
        assertTrue(last(web, "setUserInfo").contains("\"worksNum\":2"));

        act.findViewById(R.id.create_btn).performClick();
        ShadowDialog.getLatestDialog().dismiss();

        // Called directly as the page's bridge would call it; the "1" is passed on as it stands.
        act.deleteStory(gone, "1");
        // After the dismiss the draft dialog stays the latest until a new one is shown, so waiting
        // for a showing latest dialog is what makes ask the delete prompt.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否删除故事？", ((TextView) ask.findViewById(R.id.tv_title)).getText().toString());
        // The story still exists before the confirm tap, so its removal below comes from
        // confirming.
        assertNotNull(StoryOwnerApi.story(gone));
        ask.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> StoryOwnerApi.story(gone) == null && shadowOf(web).wasClearCacheCalled());
        assertNotNull(StoryOwnerApi.story(kept));
        // The reload after deleting points at the same asset page as the first load.
        assertEquals("file:///android_asset/story/my_story.html", shadowOf(web).getLastLoadedUrl());
        // a destroyed screen stays a story listener (nothing removes it) but no longer scripts its page
        screen.pause().stop().destroy();
    }

    /** The last script run in the page that calls function, or null. */
    private static String last(MyWebView web, String function) {
        // Scripts are held in the order they ran, so the scan runs backwards; matching on the name
        // plus "(" keeps a longer function name from matching, and an empty list yields null.
        List<String> scripts = StoryTestSupport.scripts(web);
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).startsWith(function + "(")) {
                return scripts.get(i);
            }
        }
        return null;
    }
}
