/*
 * Helpers shared by the story screen tests. RecordingWebView replaces the WebView shadow and keeps
 * every script passed to evaluateJavascript. script() and scripts() search that record, and
 * inner() and arg() turn a recorded call into its JSON argument. waitFor runs the main looper and
 * sleeps in real time, so replies from the replacement server's threads get delivered.
 * firstCategoryPage and searchResults bring a page to the point where it has finished loading, and
 * story() adds a story to the server. A test must install RecordingWebView through @Config, or
 * scripts() fails its cast.
 */
package com.syvovio.smartalbum.storysquare;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;

import org.robolectric.Robolectric;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StoryApi;

/** For the story screens' tests: the scripts a web view ran, waiting, stories. */
public final class StoryTestSupport {

    /** ShadowWebView keeping every script run in the page, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every script in the order it was run, kept for the web view's lifetime; nothing ever
         * removes entries.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before delegating, so the base shadow still handles the call
            // as usual.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private StoryTestSupport() {
    }

    public static List<String> scripts(WebView web) {
        // Throws ClassCastException if the test class did not install RecordingWebView as the
        // WebView shadow.
        return ((RecordingWebView) Shadow.extract(web)).scripts;
    }

    /** The first script run in the page that starts with prefix (waits for it). */
    static String script(WebView web, String prefix) {
        return script(web, s -> s.startsWith(prefix));
    }

    static String script(WebView web, Predicate<String> which) {
        // A one-element array, because a lambda can only capture effectively final locals but must
        // hand the match back.
        String[] found = new String[1];
        waitFor(() -> {
            // Iterates over a copy, so a script recorded during the loop cannot break the
            // iteration. The earliest matching script wins.
            for (String s : new ArrayList<>(scripts(web))) {
                if (which.test(s)) {
                    found[0] = s;
                    return true;
                }
            }
            return false;
        });
        // This is never null here, because waitFor throws when it times out.
        return found[0];
    }

    /** What a call like "moreStorys({...})" passes. */
    static String inner(String call) {
        // Takes everything between the first '(' and the last ')', so parentheses inside the JSON
        // do not matter. For example, "moreStorys({\"a\":1})" gives "{\"a\":1}".
        return call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
    }

    /** The object a call passes first (moreComments' flag left out). */
    static JSONObject arg(String call) {
        // A trailing ",true" or ",false" is removed before parsing. For example,
        // "moreComments({...},true)" gives "{...}".
        return JSON.parseObject(inner(call).replaceAll(",(true|false)$", ""));
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier done) {
        // The deadline is 10 000 ms of wall-clock time from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The condition is checked after each looper pass, so a condition that already holds
            // returns after one 20 ms idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A real sleep gives the server and network threads time to post their replies to
                // the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure rather than a checked exception.
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the last toast shown (MyToast's layout). */
    public static String toast() {
        // Like the toast reader in the settings tests, this needs the custom layout and at least
        // one toast shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /** The square with its first category page loaded into a story_list.html that finished loading. */
    static StoryListWebFragment firstCategoryPage() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SquareFragment square = new SquareFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, square).commitNow();
        ViewPager pager = square.getView().findViewById(R.id.pager);
        // The server's default data has three categories.
        waitFor(() -> pager.getAdapter().getCount() == 3);
        StoryListWebFragment list = (StoryListWebFragment) ((SquarePagerAdapter<?>) pager.getAdapter()).getItem(0);
        // The page's web view is created after the fragment, so this waits until it exists and has
        // loaded story_list.html.
        waitFor(() -> list.web != null && "file:///android_asset/story/story_list.html".equals(shadowOf(list.web).getLastLoadedUrl()));
        // Robolectric never finishes loading pages by itself, so the page's own WebViewClient is
        // told by hand. The tests then wait for the moreStorys script that follows this call.
        shadowOf(list.web).getWebViewClient().onPageFinished(list.web, list.web.getUrl());
        return list;
    }

    /** The stories StorySearchFragment hands its page, once that page finished loading. */
    public static JSONArray searchResults(StorySearchListActivity activity) {
        StorySearchFragment search = (StorySearchFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.search_fragment);
        // The same steps as firstCategoryPage, applied to the search fragment's web view.
        waitFor(() -> "file:///android_asset/story/story_list.html".equals(shadowOf(search.web).getLastLoadedUrl()));
        shadowOf(search.web).getWebViewClient().onPageFinished(search.web, search.web.getUrl());
        return arg(script(search.web, "moreStorys(")).getJSONArray("list");
    }

    /** A story on the server replacement, as the create request stores it. */
    public static JSONObject story(String plateId, String author, String title, String text, String... labels) {
        // Uses the field names the create request sends: authorId, plate_id, title, keywords and
        // content.
        JSONObject p = new JSONObject();
        p.put("authorId", author);
        p.put("plate_id", plateId);
        p.put("title", title);
        p.put("keywords", labels);
        // Content is one text block followed by two image blocks. toJSONString quotes and escapes
        // the text, so a value like "green<br>hills" embeds safely. The two images are why the
        // image browser shows a total of 2.
        p.put("content", JSON.parseArray("[{\"type\":\"0\",\"data\":" + JSON.toJSONString(text) + ",\"format\":3},"
                + "{\"type\":\"1\",\"data\":\"http://images.example/s/1.jpg\",\"format\":3},"
                + "{\"type\":\"1\",\"data\":\"http://images.example/s/2.jpg\",\"format\":3}]"));
        // Returns the stored story, including the "id" the server assigned.
        return StoryApi.create(p);
    }
}
