/*
 * Hosts a local HTML story list in a WebView and fills it page by page with search results for a
 * keyword taken from the activity's intent. Loading begins when the page finishes, which resets
 * the paging counters and asks the server for page 1. Later pages are requested when the view is
 * scrolled to the bottom, and each page is passed to the page's JavaScript through moreStorys.
 * JavaScript calls back through the bridge methods to open details, run a new search, and like or
 * collect stories, and these calls are posted to the main thread. The fragment also registers with
 * the StoryStatusUtils singleton so that like, collect and comment changes made elsewhere are
 * mirrored in the page.
 */
package com.syvovio.smartalbum.storysquare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.owner.MyStoryActivity;
import com.syvovio.smartalbum.service.StoryHttpService;
import com.syvovio.smartalbum.user.LoginActivity;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.MyToast;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;

public class StorySearchFragment extends BaseStoryWebFragment implements StoryStatusUtils.StoryChangeLinstener {

    /**
     * Starts empty and is replaced by the "KEY" intent extra, or by a keyword sent from the page
     * through showSearchResult.
     */
    private String mSearchKey = "";
    /**
     * Next page number to request, starting at 1 and raised only after a non-empty page arrives.
     */
    private int mSearchPageIndex = 1;
    /**
     * Page number of the request last sent. getStorys sends nothing while this equals
     * mSearchPageIndex, so one page is never asked for twice at the same time.
     */
    private int mLastPostIndex = 0;
    /**
     * Count of stories shown so far. Error view is shown only while this is zero.
     */
    private int mTotalNum = 0;
    private boolean mNoMoreData = false;

    private StoryHttpService storyHttpService;

    // Used only to post work from the JavaScript bridge thread to the main thread
    private Handler handler = new Handler(new Handler.Callback() {
        // Returning false leaves every message unhandled. Only post() is used, and posted
        // runnables run without this callback.
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    public StorySearchFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        storyHttpService = new StoryHttpService();
        // Paired with the removal in onDestroy, so the singleton stops holding this fragment once
        // it is gone.
        StoryStatusUtils.getInstance().addStoryHandlerLinstener(this);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Exposes the @JavascriptInterface methods below to the page under this name, so the
        // page's script must use it.
        this.setJavaScriptObject(this, "StoryListWebFragment");

        mSearchKey = getActivity().getIntent().getStringExtra("KEY");
        this.setUrl("file:///android_asset/story/story_list.html");
    }

    @JavascriptInterface
    public void showStoryDetail(final String storyId, final String authorId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread because the bridge method is called on a different
                // thread.
                final Intent intent = new Intent(mContext, StoryWebActivity.class);
                intent.putExtra("storyId", storyId);
                intent.putExtra("authorId", authorId);
                startActivityForResult(intent, 1);
            }
        });
    }

    @JavascriptInterface
    public void showSearchResult(final String keywords){
        // Empty or null keywords are ignored, so the current search and title stay as they are.
        if (keywords == null || keywords.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                mSearchKey = keywords;
                onRefresh();
                Activity ac = getActivity();
                // Title is only updated when the host is the search result activity, so the
                // fragment can sit in other activities without failing the cast.
                if (ac instanceof  StorySearchListActivity){
                    ((StorySearchListActivity) ac).updateTitle(mSearchKey);
                }
            }
        });
    }

    @JavascriptInterface
    public void loadMoreDataResult() {
        //加载更多结束，隐藏loading
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Spinner is stopped here as well as in the response handlers, so the page can end
                // the loading state itself.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Visibility work runs on start only if the fragment is currently marked as visible to the
        // user.
        if (getUserVisibleHint()){
            onVisible();
        }
    }

    @Override
    protected void onVisible() {
        super.onVisible();
    }

    @Override
    protected void onInvisible() {
    }

    private void getStorys() throws IOException {
        // Example: page 1 sends with mLastPostIndex=1, and on success the page index becomes 2. A
        // scroll while page 2 is loading finds 2==2 and does nothing. If page 2 then fails,
        // onFailure drops mLastPostIndex back to 1, so the next scroll retries page 2.
        if (mLastPostIndex != mSearchPageIndex) {
            refreshLayout.setRefreshing(true);
            mLastPostIndex = mSearchPageIndex;
            storyHttpService.searchStorys(mContext, mSearchKey, mSearchPageIndex,   new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try{
                        // The regex removes each literal backslash-n sequence from the raw text
                        // before the text is parsed into a JsonResult.
                        JsonResult jsonResult = JSONObject.parseObject(responseString.replaceAll("\\\\n", ""), JsonResult.class);
                        if (jsonResult != null) {
                            JSONObject jsonObject = new JSONObject();
                            // A null, "[]" or empty data string ends paging. mNoMoreData then
                            // stops onScrollBottom from sending further requests until
                            // initLoadStatus resets it.
                            if (jsonResult.getData() == null || TextUtils.equals(jsonResult.getData(), "[]")
                                    || TextUtils.equals(jsonResult.getData(), "")) {
                                //没有更多数据
                                mNoMoreData = true;
                                if (mTotalNum <= 0){
                                    showError();
                                }
                                refreshLayout.setRefreshing(false);
                            }else {
                                // Page index is advanced only after a non-empty result, so an
                                // empty or failed page is requested again under the same number.
                                mSearchPageIndex++;
                                // Data is a JSON object whose "list" field holds the story array.
                                // Each element must be an object with an "id" field for the status
                                // lookup below.
                                final JSONArray listJson = JSON.parseArray(JSONObject.parseObject(jsonResult.getData()).getString("list"));
                                mTotalNum += listJson.size();
                                jsonObject.put("list", listJson);
                                jsonObject.put("hasAd", false);
                                web.invokeJsFunc("moreStorys(" + jsonObject + ")");
                                // Like and collect states are fetched only for a logged-in user,
                                // and only for the ids on the page just added.
                                if (UserUtils.getInstance().isUserLogin()) {
                                    List<String> storyIds = new ArrayList<>();
                                    Iterator<Object> iterator = listJson.iterator();
                                    while (iterator.hasNext()) {
                                        storyIds.add(((JSONObject) iterator.next()).getString("id"));
                                    }
                                    try {
                                        getStorysStatus(storyIds);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        refreshLayout.setRefreshing(false);
                                    }
                                }
                            }
                        }
                    }catch (Exception ex){
                        // Any parse or cast error lands here. The error view appears only if
                        // nothing has been loaded yet.
                        Log.e("CT", " StorySearchFragment getStory Ex : " + ex.getMessage());
                        if (mTotalNum <= 0) {
                            showError();
                        }
                        refreshLayout.setRefreshing(false);
                    } finally {
                        // Runs after every path above, so the spinner is off whenever a response
                        // has been handled.
                        refreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e("CT", " Search onFailure status : " + statusCode);
                    // Undoes the guard value set before sending, so the same page can be requested
                    // again.
                    mLastPostIndex--;
                    if (mTotalNum <= 0) {
                        showError();
                    }
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    private void getStorysStatus(List<String> storyIds) throws IOException {
        storyHttpService.getStoryStatus(mContext, UserUtils.getInstance().getUserID(), storyIds,  new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JsonResult jsonResult = JSONObject.parseObject(responseString, JsonResult.class);
                if (jsonResult != null) {
                    JSONObject jsonObject = new JSONObject();
                    // A "[]" result skips the page update. Any other data is parsed as an array
                    // and passed whole to setStoryStatus.
                    if (!TextUtils.equals(jsonResult.getData(), "[]")) {
                        final JSONArray listJson = JSON.parseArray(jsonResult.getData());
                        //设置日志的点赞状态
                        web.invokeJsFunc("setStoryStatus(" + listJson + ")");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }

    @Override
    public void onScrollBottom() {
        // Once an empty page has arrived, scrolling sends no more requests.
        if (!mNoMoreData) {
            try {
                getStorys();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        try {
            // Resetting before the request makes each page load, including one caused by a new
            // search, begin again at page 1 with a zero count.
            initLoadStatus();
            getStorys();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Refresh is left to the base class. showSearchResult changes mSearchKey before calling
        // this.
        super.onRefresh();
    }

    @JavascriptInterface
    public void showMyStory(final String authorId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(mContext, MyStoryActivity.class);
                intent.putExtra("userid", authorId);
                // Started from the host activity rather than the fragment, so the result goes to
                // the activity and the slide animation can be applied to it.
                getActivity().startActivityForResult(intent, 1);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    @JavascriptInterface
    public void likeStory(final String storyId, String cateId, String authorId) throws IOException {
        // loginCheck returns true when no user is logged in, so the request is sent only for a
        // logged-in user.
        if (!loginCheck()){
            storyHttpService.likeStory(mContext, storyId, cateId, UserUtils.getInstance().getUserID(), authorId, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    JsonResult jsonResult = JSON.parseObject(responseString, JsonResult.class);
                    // Code 1000 counts as success. Any other code shows no message and leaves the
                    // page unchanged.
                    if (jsonResult.getCode() == 1000) {
                        JSONObject isPraiseJson = JSON.parseObject(jsonResult.getData());
                        // isPraise==1 means the story was already liked, so only a notice is
                        // shown. Otherwise the page marks it liked, for example
                        // handlerRespond('42','like',true).
                        if (isPraiseJson != null && isPraiseJson.getIntValue("isPraise") == 1) {
                            MyToast.show(mContext, "你已经点赞过了");
                        } else {
                            MyToast.show(mContext, "点赞成功");
                            web.invokeJsFunc("handlerRespond('" + storyId + "','like',true)");
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    MyToast.show(mContext, "点赞失败，请稍后重试");
                }
            });
        }
    }

    /**
     * Returns true when no user is logged in, and in that case opens the login screen with this
     * fragment's TAG as "login_type". Callers act only on false.
     */
    private boolean loginCheck() {
        boolean noLogin = false;
        if (!UserUtils.getInstance().isUserLogin()){
            noLogin = true;
            Intent mIntent = new Intent(getActivity(), LoginActivity.class);
            mIntent.putExtra("login_type", TAG);
            getActivity().startActivity(mIntent);
        }
        return noLogin;
    }

    @JavascriptInterface
    public void cancelLikeStory(final String storyId) throws IOException {
        if (!loginCheck()) {
            storyHttpService.cancelLikeStory(mContext, storyId, UserUtils.getInstance().getUserID(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    JsonResult jsonResult = JSON.parseObject(responseString, JsonResult.class);
                    if (jsonResult.getCode() == 1000) {
                        MyToast.show(mContext, "取消点赞成功");
                        // Page is told to clear the like mark only after a code-1000 reply.
                        web.invokeJsFunc("handlerRespond('" + storyId + "','like',false)");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    MyToast.show(mContext, "取消点赞失败，请稍后重试");
                }
            });
        }
    }

    @JavascriptInterface
    public void collectStory(final String storyId, String authorId) throws IOException {
        if (!loginCheck()){
            storyHttpService.collectStory(mContext, storyId, UserUtils.getInstance().getUserID(), authorId, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    JsonResult jsonResult = JSON.parseObject(responseString, JsonResult.class);
                    if (jsonResult.getCode() == 1000) {
                        JSONObject isCollectJson = JSON.parseObject(jsonResult.getData());
                        // isCollect==1 means the story is already collected, so the page is only
                        // updated for a new collection.
                        if (isCollectJson != null && isCollectJson.getIntValue("isCollect") == 1) {
                            MyToast.show(mContext, "你已经收藏过了");
                        } else {
                            MyToast.show(mContext, "收藏成功");
                            web.invokeJsFunc("handlerRespond('" + storyId + "','collect',true)");
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    MyToast.show(mContext, "收藏失败，请稍后重试");
                }
            });
        }
    }

    @JavascriptInterface
    public void cancelCollectStory(final String storyId) throws IOException {
        if (!loginCheck()) {
            // Service takes an array of ids, so the single id is wrapped in a one-element array.
            storyHttpService.cancelCollectStory(mContext, new String[]{storyId}, UserUtils.getInstance().getUserID(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    JsonResult jsonResult = JSON.parseObject(responseString, JsonResult.class);
                    if (jsonResult.getCode() == 1000) {
                        MyToast.show(mContext, "取消收藏成功");
                        web.invokeJsFunc("handlerRespond('" + storyId + "','collect',false)");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    MyToast.show(mContext, "取消收藏失败，请稍后重试");
                }
            });
        }
    }

    @Override
    public void onHandlerChange(String storyId, String handler, boolean isActive) {
        // Changes from the singleton can arrive before the WebView exists, so these calls are
        // skipped while web is null.
        if (web != null) {
            if ("comment".equals(handler)) {
                // A comment change always sends 1 to commentRespond and ignores isActive. Every
                // other handler name is passed through with its flag, for example
                // handlerRespond('42','collect',false).
                web.invokeJsFunc("commentRespond('" + storyId + "'," + 1 + ")");
            } else {
                web.invokeJsFunc("handlerRespond('" + storyId + "','" + handler + "'," + Boolean.toString(isActive) + ")");
            }
        }
    }

    @Override
    public void onDestroy() {
        StoryStatusUtils.getInstance().removeStoryHandlerLinstener(this);
        super.onDestroy();
    }

    @Override
    public void onDelete(String storyId) {

    }

    @Override
    public void onUpdate(String storyId, Story story) {

    }

    /**
     * mLastPostIndex 0 differs from page 1, so the next getStorys call passes its guard.
     */
    private void initLoadStatus() {
        mTotalNum = 0;
        mSearchPageIndex = 1;
        mLastPostIndex = 0;
        mNoMoreData = false;
    }

}
