/*
 * Lists the current user's praise or comment items, chosen by mType, in a WebView page, fetched
 * from the server page by page. When the bundled page finishes loading, paging state is reset and
 * loadCommentItems requests items older than mEarliestTime. updateStoryDetails makes sure each
 * item's story is in the static sMapStory cache, fetching missing ones. Both paths post
 * MSG_REFRESH, whose jsRefreshWeb sends items with cached stories to the page's moreList and keeps
 * the rest pending. Deletions go to the server and to the local MsgDBHelper table.
 */
package com.syvovio.smartalbum.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.service.StoryHttpService;
import com.syvovio.smartalbum.storysquare.BaseStoryWebFragment;
import com.syvovio.smartalbum.storysquare.JsonResult;
import com.syvovio.smartalbum.storysquare.MyTextHttpResponseHandler;
import com.syvovio.smartalbum.storysquare.MyWebView;
import com.syvovio.smartalbum.storysquare.Story;
import com.syvovio.smartalbum.storysquare.StoryWebActivity;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.MyToast;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * 获取用户自己的点赞和评论信息
 */
public class StoryCommentFrag extends BaseStoryWebFragment {

    /**
     * Items received but not yet sent to the page because their story is not cached; older
     * leftovers sit at the front.
     */
    List<DynamicInfo> mDynamicArray;
    /**
     * Story details by story id, static so it is shared by all instances until clearStoryCache; a
     * failed or empty fetch stores null, which counts as not cached.
     */
    private static HashMap<String, Story> sMapStory = new HashMap<String, Story>();
    private static final int MSG_REFRESH = 23;
    private StoryHttpService storyHttpService;
    /**
     * Running total of items received, lowered by deletions; showError shows the empty view only
     * while it is zero or below.
     */
    private int mItemNum = 0;
    public static final int TYPE_PRAISE = 0;
    public static final int TYPE_COMMENT = 1;
    private int mType = TYPE_COMMENT;

    /**
     * Paging cursor sent with each request: 0 for the first page, then the crtime of the last item
     * jsRefreshWeb walked.
     */
    private long mEarliestTime = 0;
    /**
     * Starts at -1 so the first request with cursor 0 passes the guard in loadCommentItems, which
     * skips a request whose cursor has not moved.
     */
    private long mLastRequestTime = -1;
    private RefreshInterface mRefreshIntf = null;
    /**
     * Set when the server returns no data or an empty list; onScrollBottom then stops requesting.
     */
    private boolean mNoMoreData = false;

    public interface RefreshInterface {
        void toggleCheck(boolean isShow);
    }

    /**
     * Several MSG_REFRESH messages can arrive for one batch; later runs find already-sent items
     * removed from mDynamicArray.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MSG_REFRESH == msg.what) {
                jsRefreshWeb();
            }
        }
    };

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    });

    public StoryCommentFrag(String tag, Context context, int type, RefreshInterface intf) {
        super(tag, context);
        if (type == TYPE_PRAISE)
            mType = TYPE_PRAISE;
        mRefreshIntf = intf;
    }

    /**
     * Used when the framework re-creates the fragment; mType then comes from saved state in
     * onCreate, while tag, context and the callback stay unset.
     */
    public StoryCommentFrag() {
    }

    public void openUrl(String url) {
        super.openUrl(url);
    }

    public void loadUrl(String url) {
        web.loadUrl(url);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setJavaScriptObject(this, "StoryCommentFrag");
        openUrl("file:///android_asset/story/msg_list_dynamic.html");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storyHttpService = new StoryHttpService();
        // The default argument keeps the current mType when the key is missing.
        if (savedInstanceState != null)
            mType = savedInstanceState.getInt("type", mType);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", mType);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Each finished load of the list page starts over: cursor 0, count 0, paging allowed, and
        // mLastRequestTime -1 so the first request goes through.
        if (url.endsWith("msg_list_dynamic.html")) {
            mEarliestTime = 0;
            mItemNum = 0;
            mNoMoreData = false;
            mLastRequestTime = -1;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
            loadCommentItems();
        }
    }

    @Override
    public void onScrollBottom() {
        if (mNoMoreData)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        loadCommentItems();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
    }

    @Override
    protected void onVisible() {
    }

    @Override
    protected void onInvisible() {
    }

    /**
     * Bridge calls come off the UI thread; the spinner is stopped through the handler after 100
     * ms.
     */
    @JavascriptInterface
    public void loadMoreDataResult() {
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 100
        );
    }

    @JavascriptInterface
    public void onRedirect(String storyId) {
        if (storyId != null && !storyId.isEmpty()) {
            Intent in = new Intent(getActivity(), StoryWebActivity.class);
            in.putExtra("storyId", storyId);
            in.putExtra("authorId", UserUtils.getInstance().getUserID());
            startActivity(in);
        }
    }

    @JavascriptInterface
    public void deleteMessage(final int num, String json) {

        if (num <= 0) {
            MyToast.show(mContext, "请选择要删除的消息");
            return;
        }
        // The server result is only logged; local rows and the count change whether or not the
        // server delete succeeds.
        TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("CT", " --- delete praise onFailure");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("CT", " ---- delete praise  success");
            }
        };
        try {
            // delete data from server

            if (mType == TYPE_PRAISE) {
                storyHttpService.deletePraise(mContext, json, responseHandler);
            } else {
                storyHttpService.deleteComment(mContext, json, responseHandler);
            }

            // delete msg from data base;
            MsgDBHelper helper = new MsgDBHelper(mContext);
            JSONArray jsonArray = JSONObject.parseArray(json);
            for (int i = 0; i < jsonArray.size(); i++) {
                String tmp = jsonArray.get(i).toString();
                helper.deleteByStoryID(JSONObject.parseObject(tmp).getString("id"));
            }
            mItemNum -= num;
            if (mItemNum <= 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadCommentItems();
                    }
                });
            }
        } catch (IOException e) {
            Log.e("CT", " delete praise Ex :" + e.getMessage());
        }
    }

    public void setRefreshEnabled(boolean able) {
        refreshLayout.setEnabled(able);
    }

    /**
     * Requests one page for the current user older than mEarliestTime and passes the response's
     * "data" string to updateStoryDetails. Without a user id it shows the error view. The spinner
     * is stopped 300 ms after a success response, even if processing it failed.
     */
    private void loadCommentItems() {
        /*
         * 数据请求
         */
        TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(responseString);
                    String jsonTxt = jsonObject.getString("data");
                    updateStoryDetails(jsonTxt);
                } catch (Exception e) {
                    showError();
                    Log.e("CT", " Search result success Ex : " + e.getMessage());
                } finally {
                    StoryCommentFrag.this.handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setRefreshing(false);
                                }
                            }, 300
                    );
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showError();
                Log.e("CT", " prase/comment  onFailure : " + responseString);
            }
        };
        String authorId = UserUtils.getInstance().getUserID();
        if (authorId == null || authorId.isEmpty()) {
            showError();
            return;
        }
        // Skips the request when the cursor equals the last one, e.g. a second scroll before
        // jsRefreshWeb has moved mEarliestTime.
        if (mLastRequestTime != mEarliestTime)
            try {
                mLastRequestTime = mEarliestTime;
                if (mType == TYPE_PRAISE)
                    storyHttpService.getStoryPraise(mContext, authorId, mEarliestTime, responseHandler);
                else {
                    storyHttpService.getStoryCommentByAuthor(mContext, authorId, mEarliestTime, responseHandler);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * Replaces mDynamicArray with the new batch, schedules a story fetch or a refresh for each new
     * item, then prepends the earlier leftovers so they reach the page first. Null or empty text
     * ends paging and shows the error view.
     */
    private void updateStoryDetails(String jsonTxt) throws IOException {
        if (jsonTxt == null || jsonTxt.isEmpty()) {
            mNoMoreData = true;
            showError();
            return;
        }
        List<DynamicInfo> pending = mDynamicArray;
        mDynamicArray = JSONArray.parseArray(jsonTxt, DynamicInfo.class);
        if (0 == mDynamicArray.size()) {
            mNoMoreData = true;
            loadMoreDataResult();
        }

        mItemNum += mDynamicArray.size();
        if (0 == mItemNum) {
            showError();
        } else {
            for (int i = 0; i < mDynamicArray.size(); i++) {
                String storyId = mDynamicArray.get(i).getStoryId();
                Story value = sMapStory.get(storyId);
                if (value == null) {
                    getStoryData(storyId);
                } else {
                    // The story is already cached, so only a delayed refresh is needed; a fetched
                    // story posts its own refresh once stored.
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 100);
                }
            }
        }
        if (pending != null)
            mDynamicArray.addAll(0, pending);
    }

    /**
     * Sends each item whose story is cached, removing it and stepping i back so the next item is
     * not skipped. mEarliestTime becomes the crtime of the last item walked: for [A, B, C] with
     * only B uncached, A and C are sent, B stays pending, and the cursor is C's crtime.
     */
    private void jsRefreshWeb() {
        if (mDynamicArray.size() == 0)
            return;

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mDynamicArray.size(); i++) {
            DynamicInfo item = mDynamicArray.get(i);
            item.setDate(getDate(item.getCrtime()));
            if (getStoryInfo(item)) {
                jsonArray.add(item);
                mDynamicArray.remove(i);
                i--;
            }
            mEarliestTime = item.getCrtime();
        }

        if (jsonArray.size() != 0) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", jsonArray);
            web.invokeJsFunc("moreList(" + jsonObject + ")");
        }
    }

    public int getItemNum() {
        return mItemNum;
    }

    /**
     * Copies title, cover and the story's toString text into the item; returns false, leaving it
     * unsent, when the cached story is missing or null.
     */
    private boolean getStoryInfo(DynamicInfo item) {
        boolean ret = false;
        try {
            String storyId = item.getStoryId();
            Story story = sMapStory.get(storyId);
            if (story == null) {
                Log.e("CT", "story obj is null ");
            } else {
                item.setStoryTitle(story.getTitle());
                item.setStoryCover(story.getCover());
                item.setStoryContent(story.toString());
                ret = true;
            }
        } catch (Exception e) {
            Log.e("CT", "getStoryInfo Ex : " + e.getMessage());
        }
        return ret;
    }

    /**
     * The spinner is always stopped; the empty view and the host's toggleCheck(false) happen only
     * when no items are counted.
     */
    @Override
    public void showError() {
        if (mItemNum <= 0) {
            super.showError();
            if (mRefreshIntf != null)
                mRefreshIntf.toggleCheck(false);
        }
        loadMoreDataResult();
    }

    /**
     * Reads crtime's decimal digits as yyyyMMddHHmm and returns yyyy/MM/dd  HH:mm; fewer than 12
     * digits makes substring throw.
     */
    private String getDate(long date) {
        String time = date + "";

        String year = time.substring(0, 4);
        String month = time.substring(4, 6);
        String dd = time.substring(6, 8);
        String hh = time.substring(8, 10);
        String mm = time.substring(10, 12);
        return year + "/" + month + "/" + dd + "  " + hh + ":" + mm;
    }

    /**
     * Caches null on a failure or null data, so the item stays pending and a later batch with the
     * same id fetches the story again.
     */
    private void getStoryData(final String storyId) throws IOException {
        storyHttpService.getStoryDetail(mContext, storyId, UserUtils.getInstance().getUserID(),
                new MyTextHttpResponseHandler(web) {

                    @Override
                    protected void onDataNull(MyWebView web, JsonResult jsonResult) {
                        sMapStory.put(storyId, null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        sMapStory.put(storyId, null);
                    }

                    @Override
                    protected void onDataRecieve(MyWebView web, JsonResult jsonResult) {
                        Story story = JSON.parseObject(jsonResult.getData(), Story.class);
                        sMapStory.put(storyId, story);

                        // The 200 ms refresh lets jsRefreshWeb send the items that were waiting on
                        // this story.
                        mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 200);
                    }
                });
    }

    /**
     * After clearing, later batches fetch every story again.
     */
    public static void clearStoryCache() {
        if (sMapStory != null) {
            sMapStory.clear();
        }
    }
}
