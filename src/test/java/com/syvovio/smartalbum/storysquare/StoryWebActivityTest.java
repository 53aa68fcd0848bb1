/*
 * Robolectric tests of the story detail screen, whose WebView is replaced by
 * StoryTestSupport.RecordingWebView through @Config so that loaded URLs and evaluated scripts can
 * be inspected. Each test starts and resets ReplacementServer. Stories and comments are seeded
 * through StoryApi and read back from StoryApi.STORIES and COMMENTS. open builds the screen with
 * storyId and authorId, waits for the detail page URL, then calls onPageFinished itself, since the
 * story is only requested after the page has loaded. Page updates are checked with script, which
 * finds an evaluated script, and arg, which reads its argument as JSON.
 */
package com.syvovio.smartalbum.storysquare;

import static com.syvovio.smartalbum.storysquare.StoryTestSupport.arg;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.script;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.story;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.user.TestUsers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ReplacementServer;
import stubserver.StoryApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoryTestSupport.RecordingWebView.class)
public class StoryWebActivityTest {

    @Before
    public void setUp() {
        ReplacementServer.start();
        // Reset after start, so each test sees only the stories and comments it seeds.
        ReplacementServer.reset();
    }

    /** The detail screen of a story, its page loaded. */
    private static StoryWebActivity open(String storyId, String authorId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryWebActivity.class);
        intent.putExtra("storyId", storyId);
        intent.putExtra("authorId", authorId);
        StoryWebActivity activity = Robolectric.buildActivity(StoryWebActivity.class, intent).setup().get();
        // The page load is asynchronous, so the test polls for the last URL the recording view was
        // given.
        waitFor(() -> "file:///android_asset/story/story_detail.html".equals(shadowOf(activity.web).getLastLoadedUrl()));
        // Nothing reports the page as finished here, so the callback is called by hand to make the
        // screen request the story.
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, activity.web.getUrl());
        return activity;
    }

    @Test
    public void detailWithCommentsLikeImagesAndAPostedComment() throws Exception {
        String me = TestUsers.signIn(RuntimeEnvironment.getApplication(), "13800000002").getString("member_id");
        String id = story("2", "9", "hills", "green<br>hills", "山").getString("id");
        JSONObject old = new JSONObject();
        old.put("storyId", id);
        old.put("userId", "9");
        old.put("content", "first");
        // One earlier comment makes "first" the comment the page receives first.
        StoryApi.addComment(old);
        StoryWebActivity activity = open(id, "9");

        JSONObject shown = arg(script(activity.web, "setStory("));
        assertEquals("hills", shown.getString("title"));
        // Opening the detail counts one read.
        assertEquals(1, shown.getIntValue("read_num"));
        // the page rendered the story and asks for the comments
        activity.loadMoreDataResult();
        assertEquals("first", arg(script(activity.web, "moreComments(")).getJSONArray("list").getJSONObject(0).getString("content"));

        activity.findViewById(R.id.comment_handler).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.comment_layout).getVisibility());
        ((EditText) activity.findViewById(R.id.comment_text)).setText("好看 & 绿");
        activity.findViewById(R.id.post_comment).performClick();
        // A freshly posted comment is pushed with a trailing true, which tells it apart from the
        // first page of comments.
        String fresh = script(activity.web, s -> s.startsWith("moreComments(") && s.endsWith(",true)"));
        assertEquals("好看 & 绿", arg(fresh).getJSONArray("list").getJSONObject(0).getString("content"));
        // The new comment follows the seeded one at index 0.
        assertEquals(me, StoryApi.COMMENTS.get(id).get(1).getString("userId"));
        assertEquals(2, StoryApi.STORIES.get(id).getIntValue("comment_num"));

        activity.findViewById(R.id.like_handler).performClick();
        // The like must be answered on the page with handlerRespond for this story.
        script(activity.web, "handlerRespond(\"" + id + "\",\"like\",true)");
        // The count is raised on the server asynchronously, hence the wait.
        waitFor(() -> StoryApi.STORIES.get(id).getIntValue("praise_num") == 1);

        // the second picture of the story, browsed in the dialog
        activity.browseImage(1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView current = ShadowDialog.getLatestDialog().findViewById(R.id.current_tv);
        TextView total = ShadowDialog.getLatestDialog().findViewById(R.id.total_tv);
        // Index 1 is shown as the second of the story's two pictures.
        assertEquals("2/2", current.getText() + "/" + total.getText());

        // share: the platform menu
        activity.findViewById(R.id.share_handler).performClick();
        // The share menu is a dialog holding the platform buttons.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.layout_sina) != null);
    }

    @Test
    public void likeAndCollectBeforeTheStoryHasLoadedDoNothing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryWebActivity.class)
                .putExtra("storyId", "1").putExtra("authorId", "9");
        // the page has not finished loading, so the story's detail has not been asked for
        StoryWebActivity activity = Robolectric.buildActivity(StoryWebActivity.class, intent).setup().get();
        activity.findViewById(R.id.like_handler).performClick();
        activity.findViewById(R.id.collect_handler).performClick();
        // With no story loaded, both clicks change nothing, and the screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageDialogsLeftWithBackAnswerThePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryWebActivity.class)
                .putExtra("storyId", "1").putExtra("authorId", "9");
        StoryWebActivity activity = Robolectric.buildActivity(StoryWebActivity.class, intent).setup().get();
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        // The receiver does nothing, and the results are read through their shadows.
        JsResult alert = new JsResult(r -> { });
        chrome.onJsAlert(activity.web, "", "提示", alert);
        // Back on the alert's dialog.
        ShadowDialog.getLatestDialog().onBackPressed();
        JsResult confirm = new JsResult(r -> { });
        chrome.onJsConfirm(activity.web, "", "删除？", confirm);
        // Back on the confirm's dialog.
        ShadowDialog.getLatestDialog().onBackPressed();
        // Posted work runs before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alert).wasCancelled());
        // Leaving either dialog with back counts as cancelling its page result.
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void aDeletedStoryClosesWithItsMessage() {
        StoryWebActivity activity = open("404", "9");
        // The screen closes on its own once the answer for id "404" arrives, and the check waits
        // for that.
        waitFor(activity::isFinishing);
        // The closing toast carries the deleted-or-not-approved message.
        assertEquals("该故事已删除或未通过审核", StoryTestSupport.toast());
    }
}
