/*
 * Web fragment that shows a bundled 404 page from assets once its activity exists, then calls
 * showDataError when that page finishes loading. A pull-to-refresh is forwarded to
 * SquareFragment's handler as message 1. The spinner stops later, when any message reaches this
 * fragment's static handler.
 */
package com.syvovio.smartalbum.storysquare;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class StoryErrorWebFragment extends BaseStoryWebFragment {


    /**
     * Static so that other classes can post to it. Every onCreate replaces it, so it always
     * targets the most recently created instance.
     */
    public static Handler handler;

    public StoryErrorWebFragment() {
        setFragmentName("无", getActivity());
    }

    public StoryErrorWebFragment(String fragmentName, Context context) {
        super(fragmentName, context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new MyHandler(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads from the app's assets folder, so no network is needed.
        openUrl("file:///android_asset/story/404.html");
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        showDataError();
    }

    @Override
    public void onRefresh() {
        SquareFragment.handler.sendEmptyMessage(1);
    }

    /**
     * Holds the fragment weakly so a queued message does not keep it alive, and messages that
     * arrive after it is collected are dropped. Every message stops the refresh spinner, whatever
     * its what value.
     */
    private static class MyHandler extends Handler {
        WeakReference<StoryErrorWebFragment> handlerReference;

        MyHandler(StoryErrorWebFragment fragment) {
            handlerReference = new WeakReference<StoryErrorWebFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            StoryErrorWebFragment fragment = handlerReference.get();
            if (fragment != null) {
                fragment.refreshLayout.setRefreshing(false);
            }
        }
    }

}
