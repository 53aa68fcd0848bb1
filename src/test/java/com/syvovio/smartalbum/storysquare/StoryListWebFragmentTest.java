/*
 * Tests for the story list page of the first category. The fragment pushes data into its web page
 * as scripts such as moreStorys(...), addAd(...), setStoryStatus(...) and handlerRespond(...), and
 * RecordingWebView records them for the tests to read. Page events are simulated by calling the
 * fragment's methods directly: page rendered, scrolled to bottom, ad tapped, like and collect. The
 * server state (StoryApi.STORIES) is checked after each change.
 */
package com.syvovio.smartalbum.storysquare;

import static com.syvovio.smartalbum.storysquare.StoryTestSupport.arg;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.inner;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.script;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.scripts;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.story;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.AdWebActivity;
import com.syvovio.smartalbum.user.TestUsers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;
import stubserver.StoryApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoryTestSupport.RecordingWebView.class)
public class StoryListWebFragmentTest {

    @Before
    public void setUp() {
        ReplacementServer.start();
        ReplacementServer.reset();
    }

    @Test
    public void aPageOfStoriesThenTheNextAndTheAds() {
        // Twelve stories go into category 1 by author 9. The single story in category 2 must not
        // appear in any batch.
        for (int i = 1; i <= 12; i++) {
            story("1", "9", "story " + i, "text " + i);
        }
        story("2", "9", "elsewhere", "another category");
        StoryListWebFragment list = StoryTestSupport.firstCategoryPage();

        // The first batch holds 10 stories, newest first, so "story 12" comes first.
        JSONObject first = arg(script(list.web, "moreStorys("));
        assertEquals(10, first.getJSONArray("list").size());
        assertEquals("story 12", first.getJSONArray("list").getJSONObject(0).getString("title"));
        assertTrue(first.getBooleanValue("hasAd"));
        // the page rendered the batch: the featured category's first page gets its ads
        list.loadMoreDataResult();
        assertTrue(script(list.web, "addAd(").contains("http://www.photos.example/ad/album.html"));

        // Reaching the bottom asks for the next page. The wait ends when a second moreStorys
        // script has been run.
        list.onScrollBottom();
        waitFor(() -> scripts(list.web).stream().filter(s -> s.startsWith("moreStorys(")).count() == 2);
        // reduce((a, b) -> b) keeps the last matching script, which is the second batch.
        JSONObject second = arg(scripts(list.web).stream().filter(s -> s.startsWith("moreStorys(")).reduce((a, b) -> b).get());
        // The second batch holds the 2 stories left over from 12; index 1 is the oldest, "story
        // 1". Ads are only sent with the first page, so hasAd is false.
        assertEquals(2, second.getJSONArray("list").size());
        assertEquals("story 1", second.getJSONArray("list").getJSONObject(1).getString("title"));
        assertEquals(false, second.getBooleanValue("hasAd"));

        // the ad opens in the ad screen; a link to a story's page opens the story
        list.showAd("广告", "http://www.photos.example/ad/album.html");
        // peek waits without consuming the intent. The get that follows removes it, so the next
        // wait sees only the second start.
        waitFor(() -> shadowOf(list.getActivity()).peekNextStartedActivity() != null);
        Intent ad = shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(AdWebActivity.class.getName(), ad.getComponent().getClassName());
        // A URL to story_detail.html is opened in StoryWebActivity instead of the ad screen, with
        // storyId taken from the query ("3").
        list.showAd("广告", "http://www.photos.example/story/story_detail.html?storyId=3&authorId=9");
        waitFor(() -> shadowOf(list.getActivity()).peekNextStartedActivity() != null);
        Intent detail = shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(StoryWebActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3", detail.getStringExtra("storyId"));
    }

    @Test
    public void likeAndCollectChangeTheCountsAndThePage() throws Exception {
        // A signed-in user is needed for like and collect to reach the server.
        TestUsers.signIn(RuntimeEnvironment.getApplication(), "13800000001");
        String id = story("1", "9", "sea", "waves").getString("id");
        StoryListWebFragment list = StoryTestSupport.firstCategoryPage();
        // setStoryStatus passes a JSON array with one entry per story. Before any like, this
        // story's isPraise is 0.
        JSONObject status = JSON.parseArray(inner(script(list.web, "setStoryStatus("))).getJSONObject(0);
        assertEquals(id, status.getString("storyId"));
        assertEquals(0, status.getIntValue("isPraise"));

        // Each action is followed by a wait for the exact handlerRespond script (id in double
        // quotes, action in single quotes), so the server count is read only after the page was
        // told.
        list.likeStory(id, "1", "9");
        script(list.web, "handlerRespond(\"" + id + "\",'like',true)");
        list.collectStory(id, "9");
        script(list.web, "handlerRespond(\"" + id + "\",'collect',true)");
        assertEquals(1, StoryApi.STORIES.get(id).getIntValue("praise_num"));
        assertEquals(1, StoryApi.STORIES.get(id).getIntValue("collect_num"));

        // liked before: the server keeps its count, the page is told so
        list.likeStory(id, "1", "9");
        // A second like by the same user gets a toast instead of a count change.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("你已经点赞过了", StoryTestSupport.toast());
        assertEquals(1, StoryApi.STORIES.get(id).getIntValue("praise_num"));

        // Cancelling like and collect each take the count back from 1 to 0.
        list.cancelLikeStory(id);
        script(list.web, "handlerRespond(\"" + id + "\",'like',false)");
        list.cancelCollectStory(id);
        script(list.web, "handlerRespond(\"" + id + "\",'collect',false)");
        assertEquals(0, StoryApi.STORIES.get(id).getIntValue("praise_num"));
        assertEquals(0, StoryApi.STORIES.get(id).getIntValue("collect_num"));
    }
}
