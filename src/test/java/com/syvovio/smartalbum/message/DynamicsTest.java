/*
 * Checks the dynamics screen end to end. A friend likes and comments on the signed-in user's story
 * through StoryHttpService, then MsgDynamicActivity opens on the likes tab, and each tab's WebView
 * receives the server's records through a moreList(...) script. The test also checks that opening
 * the tab clears the unread type-41 count, and that deleting a like from the page removes its
 * pushed message row and, after polling, the like on the server. The replies list is shared by the
 * handler and praisesOf, so each use must clear it or count entries before reading.
 */
package com.syvovio.smartalbum.message;

import static com.syvovio.smartalbum.message.MsgTestSupport.arg;
import static com.syvovio.smartalbum.message.MsgTestSupport.pageFinished;
import static com.syvovio.smartalbum.message.MsgTestSupport.script;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.service.StoryHttpService;
import com.syvovio.smartalbum.storysquare.SquarePagerAdapter;
import com.syvovio.smartalbum.storysquare.StoryTestSupport;
import com.syvovio.smartalbum.user.TestUsers;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.ReplacementServer;
import stubserver.UserApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoryTestSupport.RecordingWebView.class)
public class DynamicsTest {

    /**
     * Collects each reply body, or "failed", in arrival order.
     */
    private final List<String> replies = new ArrayList<>();
    /**
     * One handler serves every request in the test, so replies grows by one per answer.
     */
    private final TextHttpResponseHandler reply = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int status, Header[] headers, String body) {
            replies.add(body);
        }

        @Override
        public void onFailure(int status, Header[] headers, String body, Throwable t) {
            replies.add("failed");
        }
    };

    /** What the story server answers findStoryPraiseHandler for the author. */
    private String praisesOf(StoryHttpService service, Context app, String author) throws Exception {
        // Cleared so that get(0) is this call's answer and not an older one.
        replies.clear();
        service.getStoryPraise(app, author, 0, reply);
        waitFor(() -> !replies.isEmpty());
        return replies.get(0);
    }

    /** A like and a comment on my story list under their tabs; deleting the like removes it. */
    @Test
    public void dynamicsListWhatTheStoryServerHolds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ReplacementServer.start();
        ReplacementServer.reset();
        // The app's own signed-in member, who receives the like and comment.
        String me = TestUsers.signIn(app, "13800138000").getString("member_id");
        // The friend exists only on the stub server; the app stays signed in as me.
        String friend = UserApi.signedIn("13900139000", "abc123").getString("member_id");
        // Set so the like's member_name can be checked against this nickname.
        UserApi.account("13900139000").nickname = "小明";
        String story = StoryTestSupport.story("1", me, "海边的一天", "浪花").getString("id");
        StoryHttpService service = new StoryHttpService();
        service.likeStory(app, story, "1", friend, me, reply);
        service.addStoryComment(app, story, friend, "真好看", "1", me, reply);
        // Waits for both answers; success and failure both add an entry, so this only proves both
        // requests returned.
        waitFor(() -> replies.size() == 2);

        // An unread type-41 row stored before the screen opens, so the count check below proves
        // the screen marked it read.
        MessageInfo unread = new MessageInfo();
        unread.setType("41");
        unread.setReceiver(me);
        new MsgDBHelper(app).insert(unread);
        MsgDynamicActivity dynamics = Robolectric.buildActivity(MsgDynamicActivity.class,
                new Intent().putExtra("MSG_TYPE", "41")).setup().get();
        // opening on the likes tab reads their pushes
        assertEquals(0, new MsgDBHelper(app).getUnreadCountById(me, "41"));
        // Tab 0 holds the likes and tab 1 the comments.
        SquarePagerAdapter<?> tabs = (SquarePagerAdapter<?>) ((ViewPager) dynamics.findViewById(R.id.pager)).getAdapter();
        StoryCommentFrag praises = (StoryCommentFrag) tabs.getItem(0);
        WebView praiseWeb = praises.getView().findViewById(R.id.web_view);
        // Fires the page-load callback, after which the fragment sends its list script.
        pageFinished(praiseWeb);
        // The first record in the list passed to the page's moreList call.
        JSONObject like = arg(script(praiseWeb, "moreList")).getJSONArray("list").getJSONObject(0);
        assertEquals("小明", like.getString("member_name"));
        assertEquals("海边的一天", like.getString("storyTitle"));
        // Four-digit year, two-digit month and day joined by slashes, two spaces, then hours and
        // minutes.
        assertTrue(like.getString("date").matches("\\d{4}/\\d{2}/\\d{2}  \\d{2}:\\d{2}"));
        WebView commentWeb = ((StoryCommentFrag) tabs.getItem(1)).getView().findViewById(R.id.web_view);
        pageFinished(commentWeb);
        JSONObject comment = arg(script(commentWeb, "moreList")).getJSONArray("list").getJSONObject(0);
        assertEquals("真好看", comment.getString("content"));

        // the like's push row goes with it; the page's delete sends the checked [{id}]
        MessageInfo pushed = new MessageInfo();
        pushed.setType("41");
        pushed.setReceiver(me);
        // The content holds the like's id, which ties this push row to that like.
        pushed.setContent(like.getString("id"));
        new MsgDBHelper(app).insert(pushed);
        // The page's delete passes a JSON array of objects, each with the checked id.
        praises.deleteMessage(1, "[{\"id\":\"" + like.getString("id") + "\"}]");
        // The push row for the deleted like no longer counts as unread.
        assertEquals(0, new MsgDBHelper(app).getUnreadCountById(me, "41"));
        String left = "";
        // Up to 50 polls, 20 ms apart, until the server's reply shows an empty data array, since
        // the delete reaches the server asynchronously.
        for (int i = 0; i < 50 && !left.contains("\"data\":[]"); i++) {
            Thread.sleep(20);
            left = praisesOf(service, app, me);
        }
        assertEquals("[]", JSONObject.parseObject(left).getString("data"));
    }
}
