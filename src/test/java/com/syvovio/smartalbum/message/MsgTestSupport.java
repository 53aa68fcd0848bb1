/*
 * Helpers that drive a WebView shadowed by StoryTestSupport.RecordingWebView. pageFinished fires
 * the page-load callback once a URL has been loaded, script waits for the latest recorded script
 * that calls a given function, and arg pulls out the JSON object passed first; tests use them in
 * that order.
 */
package com.syvovio.smartalbum.message;

import static com.syvovio.smartalbum.storysquare.StoryTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.storysquare.StoryTestSupport;

import java.util.ArrayList;

/** For the message, chat and coupon tests (run with StoryTestSupport.RecordingWebView): a page's scripts. */
public final class MsgTestSupport {

    private MsgTestSupport() {
    }

    /** The page finished loading, as the WebView reports it. */
    public static void pageFinished(WebView web) {
        // onPageFinished needs the loaded URL, so this waits until the page has one.
        waitFor(() -> web.getUrl() != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    /** The latest script given to the page that calls fn (waits for one). */
    public static String script(WebView web, String fn) {
        String[] found = new String[1];
        waitFor(() -> {
            // Iterates over a copy, so scripts recorded meanwhile do not disturb the loop.
            for (String s : new ArrayList<>(StoryTestSupport.scripts(web))) {
                if (s.startsWith(fn + "(")) {
                    // Keeps overwriting, so the last matching script wins.
                    found[0] = s;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The object a call like "moreList({...})" or "loadDataItems({...},'useable')" passes first. */
    public static JSONObject arg(String call) {
        // Everything between the first '(' and the last ')'. For loadDataItems({"a":1},'useable')
        // that is {"a":1},'useable', and the replace below strips the trailing quoted word,
        // leaving {"a":1}.
        String inner = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
        return JSON.parseObject(inner.replaceAll(",'\\w+'$", ""));
    }
}
