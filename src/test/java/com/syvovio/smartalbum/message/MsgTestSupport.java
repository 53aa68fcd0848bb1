package com.syvovio.smartalbum.message;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** For the message, chat and coupon tests: waiting, and the scripts a page was given. */
public final class MsgTestSupport {

    /** ShadowWebView keeping every script run in the page. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        final List<String> run = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            run.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private MsgTestSupport() {
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The page finished loading, as the WebView reports it. */
    public static void pageFinished(WebView web) {
        waitFor(() -> web.getUrl() != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    /** The first script given to the page that calls fn (waits for it). */
    public static String script(WebView web, String fn) {
        String[] found = new String[1];
        waitFor(() -> {
            for (String s : new ArrayList<>(((Scripts) Shadow.extract(web)).run)) {
                if (s.startsWith(fn + "(")) {
                    found[0] = s;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The object a call like "moreList({...})" or "loadDataItems({...},'useable')" passes first. */
    public static JSONObject arg(String call) {
        String inner = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
        return JSON.parseObject(inner.replaceAll(",'\\w+'$", ""));
    }
}
