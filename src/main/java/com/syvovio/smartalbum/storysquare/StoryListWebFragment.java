/*
 * Shows one category's story list in a web page loaded from the app's assets, and serves as that
 * page's JavaScript bridge. Page-finished and scroll-to-bottom callbacks call getStorys, which
 * pages through the server using the cursor held in next. Each batch is pushed into the page
 * through moreStorys; for a logged-in user, the like/collect status of those stories follows
 * through setStoryStatus. Page actions arrive on the JavascriptInterface methods, which post UI
 * work to handler or send like/collect requests whose results return through handlerRespond. From
 * onCreate to onDestroy the fragment listens to StoryStatusUtils, so changes reported there are
 * mirrored into the page.
 */
package com.syvovio.smartalbum.storysquare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.AdWebActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.owner.MyStoryActivity;
import com.syvovio.smartalbum.service.StoryHttpService;
import com.syvovio.smartalbum.user.LoginActivity;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.MyToast;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * 用于显示某一栏目的故事列表
 */
public class StoryListWebFragment extends BaseStoryWebFragment
        implements StoryStatusUtils.StoryChangeLinstener {

    /**
     * Message code that makes the handler call onRefresh; unlike the other codes it is public, so
     * it can be sent from outside this class.
     */
    public static final int MSG_REFRESH_PAGE = 2;

    /**
     * Message code whose Boolean obj is passed to refreshLayout.setRefreshing to show or hide the
     * loading spinner.
     */
    private static final int MSG_REFRESH_STATUS = 1;

    private static final int MSG_WEBVIEW_SCROLL_MODE = 10;

    /**
     * Message code whose boolean obj enables or disables pull-to-refresh; webTouch sends false and
     * webTouchEnd sends true.
     */
    private static final int MSG_REFRESH_ENABLE = 0;
    /**
     * Created in onCreate on the main thread, so posted work runs on the UI thread; bridge methods
     * are invoked by the WebView off that thread and go through this handler for UI work.
     */
    public Handler handler;
    private static String TAG = StoryListWebFragment.class.getName();

    /**
     * Stays null with the name-only and no-argument constructors; getStorys then only stops the
     * spinner and sends no request.
     */
    private StoryCategory category;

    private StoryHttpService storyHttpService;

    private boolean isWebTouch = false;

    /**
     * 标识下一页的起始位置，为空表示从第一页加载
     */
    private String next = "";

    /**
     * True only when the latest batch is the first page of the category named 精选故事;
     * loadMoreDataResult then requests ads.
     */
    private boolean hasAd = false;

    /**
     * Set when a later page comes back empty, which stops onScrollBottom from requesting more;
     * onRefresh clears it.
     */
    private boolean noMoreData = false;

    /**
     * Cursor of the last request sent; getStorys skips when it equals next, so repeated scroll
     * events cannot fetch one page twice. For example, on first load next is "" and lastNext is
     * "-1", so the request goes out and lastNext becomes ""; a second scroll before the reply then
     * returns early. "-1" means no request is pending and is restored on failure and on refresh.
     */
    private String lastNext = "-1";

    /**
     * Uses the category name as the title passed to the base fragment.
     */
    public StoryListWebFragment(StoryCategory category, Context mContext) {
        super(category.getCateName(), mContext);
        this.category = category;
    }

    public StoryListWebFragment(String name, Context context) {
        super(name, context);
    }

    /**
     * Leaves category null, so this fragment loads no stories.
     */
    public StoryListWebFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler and service must exist before the page loads, because bridge methods and
        // page callbacks use them; the listener added here is removed in onDestroy.
        super.onCreate(savedInstanceState);
        handler = new MyHandler(this);
        storyHttpService = new StoryHttpService();
        StoryStatusUtils.getInstance().addStoryHandlerLinstener(this);
        setUrl("file:///android_asset/story/story_list.html");
    }

    /**
     * Holds the fragment only weakly so queued messages do not keep it alive; messages that arrive
     * after it is collected are dropped.
     */
    private static class MyHandler extends Handler {

        WeakReference<StoryListWebFragment> handlerReference;

        MyHandler(StoryListWebFragment fragment) {
            handlerReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final StoryListWebFragment fragment = handlerReference.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case MSG_REFRESH_STATUS: {
                    // The obj must be a Boolean; senders pass true or false autoboxed.
                    fragment.refreshLayout.setRefreshing((Boolean) msg.obj);
                    break;
                }
                case MSG_REFRESH_PAGE: {
                    // Resets paging state and runs the base refresh, as a pull-to-refresh would.
                    fragment.onRefresh();

                    break;
                }
                case MSG_REFRESH_ENABLE: {
                    fragment.refreshLayout.setEnabled((boolean) msg.obj);
                    break;
                }
                case MSG_WEBVIEW_SCROLL_MODE:
                    if (fragment.web != null) {
                    }
                    break;
            }
        }
    }

    /**
     * Registers this fragment as the page's JavaScript object only after the base class has built
     * the view and its web view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setJavaScriptObject(this);
        return view;
    }

    /**
     * Posted to the handler because the WebView calls this off the UI thread; the detail screen
     * starts with request code 1 and receives both ids as extras.
     */
    @JavascriptInterface
    public void showStoryDetail(final String storyId, final String authorId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mContext, StoryWebActivity.class);
                intent.putExtra("storyId", storyId);
                intent.putExtra("authorId", authorId);
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * While the page handles a touch, pull-to-refresh is disabled and SquareFragment's handler
     * receives a message with obj true and what 0.
     */
    @JavascriptInterface
    public void webTouch() {
        handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ENABLE, false));

        Message message = SquareFragment.handler.obtainMessage();
        message.obj = true;
        SquareFragment.handler.sendMessage(message);
    }

    /**
     * Reverses webTouch: parent touch interception is allowed again, refresh is re-enabled, and
     * SquareFragment's handler receives obj false.
     */
    @JavascriptInterface
    public void webTouchEnd() {
        web.preventParentTouchEvent(false);

        handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ENABLE, true));

        Message message = SquareFragment.handler.obtainMessage();
        message.obj = false;
        SquareFragment.handler.sendMessage(message);
    }

    /**
     * The page calls this after rendering a batch; it stops the spinner and fetches ads only when
     * the batch was the featured category's first page.
     */
    @JavascriptInterface
    public void loadMoreDataResult() {
        handler.sendMessage(handler.obtainMessage(MSG_REFRESH_STATUS, false));
        if (hasAd) {
            try {
                getAds();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * loginCheck returns true when it opened the login screen, in which case no request is sent;
     * otherwise the like is sent with the current user id.
     */
    @JavascriptInterface
    public void likeStory(final String storyId, final String cateId, final String authorId) throws IOException {
        if (loginCheck()) {
            return;
        }
        storyHttpService.likeStory(mContext, storyId, cateId,
                UserUtils.getInstance().getUserID(), authorId,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        JsonResult jsonResult;
                        try {
                            jsonResult = JSON.parseObject(responseString, JsonResult.class);
                        } catch (Exception ex) {
                            return;
                        }
                        // Code 1000 is the only one treated as success; any other code or an
                        // unparsable body leaves the page unchanged.
                        if (jsonResult.getCode() == 1000) {
                            // If data has isPraise equal to 1, the story was already liked and
                            // only the story_like_over toast shows; a missing data object or any
                            // other value counts as a new like.
                            if (JSON.parseObject(jsonResult.getData()) != null && JSON.parseObject(jsonResult.getData()).getIntValue("isPraise")==1) {
                                MyToast.show(mContext, R.string.story_like_over);
                            } else if (web != null) {
                                // storyId is JSON-encoded so it reaches the script as a quoted,
                                // escaped string literal.
                                web.invokeJsFunc("handlerRespond(" + JSON.toJSONString(storyId) + ",'like',true)");
                            }
                        }
                    }
                });
    }

    /**
     * Same login gate and success rule as likeStory, but with no already-done case: code 1000
     * simply tells the page the like was removed.
     */
    @JavascriptInterface
    public void cancelLikeStory(final String storyId) throws IOException {
        if (loginCheck()) {
            return;
        }
        storyHttpService.cancelLikeStory(mContext, storyId,
                UserUtils.getInstance().getUserID(),
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        JsonResult jsonResult;
                        try {
                            jsonResult = JSON.parseObject(responseString, JsonResult.class);
                        } catch (Exception ex) {
                            return;
                        }
                        if (jsonResult.getCode() == 1000 && web != null) {
                            web.invokeJsFunc("handlerRespond(" + JSON.toJSONString(storyId) + ",'like',false)");
                        }
                    }
                });
    }

    /**
     * Mirrors likeStory for favourites: isCollect equal to 1 shows the story_collect_over toast,
     * otherwise the page is told the story was collected.
     */
    @JavascriptInterface
    public void collectStory(final String storyId, final String authorId) throws IOException {
        if (loginCheck()) {
            return;
        }
        storyHttpService.collectStory(mContext, storyId,
                UserUtils.getInstance().getUserID(), authorId,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        JsonResult jsonResult;
                        try {
                            jsonResult = JSON.parseObject(responseString, JsonResult.class);
                        } catch (Exception ex) {
                            return;
                        }
                        if (jsonResult.getCode() == 1000) {
                            if (JSON.parseObject(jsonResult.getData()) != null && JSON.parseObject(jsonResult.getData()).getIntValue("isCollect")==1) {
                                MyToast.show(mContext, R.string.story_collect_over);
                            } else if (web != null) {
                                web.invokeJsFunc("handlerRespond(" + JSON.toJSONString(storyId) + ",'collect',true)");
                            }
                        }
                    }
                });
    }

    /**
     * The service takes an array of ids, so the single id is wrapped in a one-element array.
     */
    @JavascriptInterface
    public void cancelCollectStory(final String storyId) throws IOException {
        if (loginCheck()) {
            return;
        }
        storyHttpService.cancelCollectStory(mContext,
                new String[]{storyId},
                UserUtils.getInstance().getUserID(),
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        JsonResult jsonResult;
                        try {
                            jsonResult = JSON.parseObject(responseString, JsonResult.class);
                        } catch (Exception ex) {
                            return;
                        }
                        if (jsonResult.getCode() == 1000 && web != null) {
                            web.invokeJsFunc("handlerRespond(" + JSON.toJSONString(storyId) + ",'collect',false)");
                        }
                    }
                });
    }

    /**
     * Logs to standard output and then runs the base visibility handling.
     */
    @Override
    protected void onVisible() {
        System.out.println("==> onVisible");
        super.onVisible();
    }

    /**
     * Runs onVisible again when the fragment restarts while its user-visible hint is set.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getUserVisibleHint()) {
            onVisible();
        }
    }

    @Override
    protected void onInvisible() {
    }

    /**
     * The response handler is bound to the current web view; a failure stops the spinner and calls
     * hideAds, and an empty result also calls hideAds.
     */
    private void getAds() throws IOException {
        storyHttpService.getAds(getActivity(), new MyTextHttpResponseHandler(web) {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                handler.sendMessage(handler.obtainMessage(MSG_REFRESH_STATUS, false));
                if (web != null) {
                    web.invokeJsFunc("hideAds()");
                }
            }

            @Override
            protected void onDataRecieve(MyWebView web, JsonResult jsonResult) {
                if (web != null) {
                    // The parsed array's string form is JSON text, so it can be passed directly as
                    // the argument of addAd.
                    com.alibaba.fastjson.JSONArray array = JSON.parseArray(jsonResult.getData());
                    web.invokeJsFunc("addAd(" + array + ")");
                }
            }

            @Override
            protected void onDataNull(MyWebView web, JsonResult jsonResult) {
                if (web != null) {
                    web.invokeJsFunc("hideAds()");
                }
            }

        });
    }

    /**
     * 自定义标签点击事件
     *
     * @param keywords
     */
    @JavascriptInterface
    public void showSearchResult(final String keywords) {
        // The keyword may carry HTML markup; fromHtml reduces it to plain text before it becomes
        // the KEY extra, so "<b>cat</b>" is sent as "cat". Parsing happens on the bridge thread
        // before the activity start is posted.
        Spanned tag = Html.fromHtml(keywords);
        handler.post(new Runnable(){
            @Override
            public void run() {
                Intent intent = new Intent(mContext, StorySearchListActivity.class);
                intent.putExtra("KEY", tag.toString());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    /**
     * Stops the spinner first. If no page has loaded yet (next is ""), the error view is shown on
     * the web view's thread; otherwise the current page is requested again.
     */
    @Override
    @JavascriptInterface
    public void showError() {
        handler.sendMessage(handler.obtainMessage(MSG_REFRESH_STATUS, false));
        if (next.equals("")) {
            web.post(new Runnable() {
                @Override
                public void run() {
                    web.showDataError();
                }
            });
        } else {
            try {
                // The retry only goes out if lastNext differs from next, for example after a
                // failed request has reset it to "-1".
                getStorys();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Requests the page starting at next for this category and user; the reply appends stories to
     * the page, marks the end of data, or reports an error.
     */
    private void getStorys() throws IOException {
        if (lastNext.equals(next)) {
            return;
        }
        lastNext = next;
        if (category == null) {
            handler.sendMessage(handler.obtainMessage(MSG_REFRESH_STATUS, false));
            return;
        }
        storyHttpService.getStorys(mContext,
                UserUtils.getInstance().getUserID(), category.getId(), next,
                new MyTextHttpResponseHandler(web) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        // Resetting the duplicate guard lets the same page be requested again on
                        // the next scroll or on retry.
                        lastNext = "-1";
                        // A failed first page goes to the base handler's behaviour; a failed later
                        // page only shows a toast, so stories already shown stay in place.
                        if ("".equals(next)) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                        } else {
                            MyToast.show(mContext, "获取数据失败，请稍后重试");
                        }
                        handler.sendMessage(handler.obtainMessage(MSG_REFRESH_STATUS,
                                false));
                    }

                    @Override
                    protected void onDataNull(MyWebView web, JsonResult jsonResult) {
                        // An empty first page goes to the base handling, while an empty later page
                        // marks the end of the list.
                        if ("".equals(next)) {
                            super.onDataNull(web, jsonResult);
                        } else {
                            noMoreData = true;
                        }
                        handler.sendMessage(handler.obtainMessage(MSG_REFRESH_STATUS, false));
                    }

                    @Override
                    protected void onDone(MyWebView web) {
                        // Sends the scroll-mode message with obj 1 once the request completes.
                        handler.sendMessage(handler.obtainMessage(MSG_WEBVIEW_SCROLL_MODE, 1));
                    }

                    @Override
                    protected void onDataRecieve(MyWebView web, JsonResult jsonResult) {
                        //精选故事的第一页带广告
                        hasAd = "精选故事".equals(category.getCateName()) && "".equals(next);
                        JSONObject jsonObject;
                        com.alibaba.fastjson.JSONArray listJson;
                        try {
                            jsonObject = JSONObject.parseObject(jsonResult.getData());
                            listJson = JSON.parseArray(jsonObject.getString("storyList"));
                        } catch (Exception ex) {
                            MyToast.show(mContext, "获取数据失败，请稍后重试");
                            return;
                        }
                        JSONObject resultJson = new JSONObject();
                        // Advances the cursor only after both the data object and its storyList
                        // parsed.
                        next = jsonObject.getString("next");
                        resultJson.put("list", listJson);
                        resultJson.put("hasAd", hasAd);
                        if (web != null) {
                            // The argument is a JSON literal such as {"list":[...],"hasAd":true}.
                            web.invokeJsFunc("moreStorys(" + resultJson + ")");
                        }

                        // Status is fetched only for a logged-in user, using each item's "id"
                        // field in list order.
                        if (UserUtils.getInstance().isUserLogin()) {
                            List<String> storyList = new ArrayList<String>();
                            for (Object obj : listJson) {
                                storyList.add(((JSONObject) obj).getString("id"));
                            }
                            try {
                                getStorysStatus(storyList);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Sends the ids to the server and passes the returned JSON array to setStoryStatus; empty
     * results, failures and parse errors leave the page as it is.
     */
    private void getStorysStatus(List<String> storyList) throws IOException {
        storyHttpService.getStoryStatus(mContext,
                UserUtils.getInstance().getUserID(), storyList,
                new MyTextHttpResponseHandler(web) {
                    @Override
                    protected void onDataRecieve(MyWebView web, JsonResult jsonResult) {
                        com.alibaba.fastjson.JSONArray listJson;
                        try {
                            listJson = JSON.parseArray(jsonResult.getData());
                        } catch (Exception ex) {
                            return;
                        }
                        if (web != null && listJson != null) {
                            web.invokeJsFunc("setStoryStatus(" + listJson + ")");
                        }
                    }

                    @Override
                    protected void onDataNull(MyWebView web, JsonResult jsonResult) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                    }
                });
    }

    /**
     * Shows the spinner, then asks for the next page unless an earlier empty page marked the end
     * of data.
     */
    @Override
    public void onScrollBottom() {
        try {
            if (!noMoreData) {
                handler.sendMessage(handler.obtainMessage(MSG_REFRESH_STATUS, true));
                getStorys();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any scroll request for more content takes the same path as reaching the bottom.
     */
    @Override
    public void onScrollMore() {
        onScrollBottom();
    }

    /**
     * The first batch is requested once the asset page has loaded, because moreStorys and the
     * other script functions exist only after that. At this point next is "", so the first page is
     * fetched.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        try {
            getStorys();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // The cursor and guard are reset before the base refresh. For example, after paging, next
        // "abc" and lastNext "abc" become "" and "-1", so the guard cannot block the first-page
        // request.
        noMoreData = false;
        next = "";
        lastNext = "-1";
        super.onRefresh();
    }

    /**
     * 弹出登陆页面
     *
     * @return
     */
    private boolean loginCheck() {
        // Returns true when no user is logged in, after opening LoginActivity; callers stop on
        // true.
        boolean doLogin = false;
        if (!UserUtils.getInstance().isUserLogin()) {
            doLogin = true;
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivity(intent);
        }
        return doLogin;
    }

    /**
     * Started from the host activity's startActivityForResult, so the result goes to the activity
     * rather than to this fragment.
     */
    @JavascriptInterface
    public void showMyStory(final String authorId) {
        handler
                .post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mContext,
                                MyStoryActivity.class);
                        intent.putExtra("userid", authorId);
                        getActivity().startActivityForResult(intent, 1);
                        getActivity().overridePendingTransition(R.anim.in_from_right,
                                R.anim.out_to_left);
                    }
                });
    }

    @JavascriptInterface
    public void showAd(final String name, final String url) {
        // Only URLs beginning with "http" are acted on; any other value is ignored.
        if (url.startsWith("http")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent;
                    // A story-detail link opens the native story screen instead of a web page:
                    // "...story_detail.html?storyId=12&authorId=7" gives storyId "12" and authorId
                    // "7". Both groups are greedy, so anything after authorId becomes part of it.
                    Pattern p = Pattern.compile("story_detail.html\\?storyId=(.+)&authorId=(.+)");
                    Matcher m = p.matcher(url);
                    if (m.find() && m.groupCount() == 2) {
                        String storyId = m.group(1);
                        String authorId = m.group(2);
                        intent = new Intent(mContext, StoryWebActivity.class);
                        intent.putExtra("storyId", storyId);
                        intent.putExtra("authorId", authorId);
                    } else {
                        // Any other link opens in AdWebActivity, with the ad name as its title.
                        intent = new Intent(mContext, AdWebActivity.class);
                        intent.putExtra("title", name);
                        intent.putExtra("url", url);
                    }
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });
        }
    }

    @Override
    public void onHandlerChange(String id, String handler, boolean isAdd) {
        if (web != null) {
            if ("comment".equals(handler)) {
                web.invokeJsFunc("commentRespond(" + JSON.toJSONString(id) + ",1)");
            } else {
                web.invokeJsFunc("handlerRespond(" + JSON.toJSONString(id) + "," + JSON.toJSONString(handler) + "," + Boolean.toString(isAdd) + ")");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here keeps StoryStatusUtils from calling into this fragment after it is
        // destroyed.
        StoryStatusUtils.getInstance().removeStoryHandlerLinstener(this);
        super.onDestroy();
    }

    @Override
    public void onDelete(String id) {
        if (web != null) {
            web.invokeJsFunc("deleteStory(" + JSON.toJSONString(id) + ")");
        }
    }

    @Override
    public void onUpdate(String id, Story story) {
        if (web != null) {
            // The story is encoded twice: the inner call produces JSON text and the outer call
            // makes it a quoted JS string, so {"a":1} arrives as "{\"a\":1}" for the page to
            // parse.
            web.invokeJsFunc("updateStory(" + JSON.toJSONString(id) + "," + JSON.toJSONString(JSON.toJSONString(story)) + ")");
        }
    }
}
