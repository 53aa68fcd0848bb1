/*
 * Shows locally stored messages of one type in a WebView page and lets the user delete them. The
 * type comes from the MSG_TYPE intent extra. When the bundled list page finishes loading,
 * initMsgList reads the matching rows from MsgDBHelper into mMsgList. loadMoreMsgs then hands them
 * to the page's moreList function ten at a time, advancing mIndex. The page calls the bridge
 * methods back to stop the refresh spinner, open a linked screen, or delete checked messages, and
 * the title-bar text toggles the check mode used for selection.
 */
package com.syvovio.smartalbum.message;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.AdWebActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.coupon.CouponActivity;
import com.syvovio.smartalbum.order.MyOrderActivity;
import com.syvovio.smartalbum.owner.MyStoryActivity;
import com.syvovio.smartalbum.storysquare.BaseStoryWebActivity;
import com.syvovio.smartalbum.tools.DateUtils;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MsgListActivity extends BaseStoryWebActivity implements View.OnClickListener {

    /**
     * Page size for loadMoreMsgs: with 23 messages the page gets items 0-9, then 10-19, then
     * 20-22, after which mIndex equals the list size and onScrollBottom loads nothing.
     */
    private static final int LOAD_NUM = 10;
    /**
     * A redirect URL starting with this prefix opens MyStoryActivity; only the prefix is checked
     * and the rest of the URL is not passed on.
     */
    private static final String PRE_REDERECT_STORY = "storyid";

    private TextView mTvDel;
    private View mBtnDel;

    /**
     * True while the page shows selection checkboxes; flipped only in onCheckSwitch, which keeps
     * the title-bar text, delete button and pull-to-refresh in step with it.
     */
    private boolean isCheckShown = false;

    /**
     * Index in mMsgList of the next message to send to the page; reset to 0 whenever the list is
     * reloaded.
     */
    private int mIndex = 0;
    /**
     * Row count from the last database load, lowered by each deletion; at zero or below the empty
     * view is shown.
     */
    private int mTotalNum = 0;
    private List<MessageInfo> mMsgList = new ArrayList<>();
    /**
     * Message category as a string; initView titles "1" as orders, "2" as activities and "3" as
     * system notices.
     */
    private String mMsgType = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLayoutRes(R.layout.activity_msg_list);
        super.onCreate(savedInstanceState);
        // The activity itself is the JavaScript bridge object, so its @JavascriptInterface methods
        // are what the page can call.
        setJavaScriptObject(this);

        mMsgType = getIntent().getStringExtra("MSG_TYPE");
        initView();
        openUrl("file:///android_asset/story/msg_list_common.html");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onScrollBottom() {
        // No messages were loaded, so there is no next page to fetch.
        if (mMsgList.size() == 0)
            return;
        if (mIndex < mMsgList.size()) {
            loadMoreMsgs();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Only the bundled list page triggers a reload; other URLs finishing in the same WebView
        // leave the list untouched.
        if (url.endsWith("msg_list_common.html")) {
            // Reloading from the database and resetting mIndex means each finished load of the
            // page starts again from the first ten messages.
            mTotalNum = initMsgList();
            mIndex = 0;
            if (mTotalNum == 0) {
                showError();
            } else {
                loadMoreMsgs();
            }
        }
    }

    /**
     * Bridge calls arrive off the UI thread, so the spinner is stopped by posting to the handler.
     */
    @JavascriptInterface
    public void loadMoreDataResult() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @JavascriptInterface
    public void onRedirect(String title, String url) {
        // For order messages every redirect opens the order list, ignoring title and url; for
        // other types a null or empty url does nothing.
        if ("1".equalsIgnoreCase(mMsgType)) { // order info
            Intent in = new Intent(this, MyOrderActivity.class);
            startActivity(in);
        } else if (url != null && !url.isEmpty()) {
            if (url.startsWith(PRE_REDERECT_STORY)) {
                Intent intent = new Intent(mContext, MyStoryActivity.class);
                startActivity(intent);
            } else if (url.equalsIgnoreCase("coupon")) {
                Intent in = new Intent(this, CouponActivity.class);
                in.putExtra("from", "owner");
                startActivity(in);
            } else {
                Intent intent = new Intent(mContext, AdWebActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        }
    }

    @JavascriptInterface
    public void deleteMessage(final int num, String json) {
        if (num <= 0) {
            MyToast.show(mContext, "请选择要删除的消息");
            return;
        }
        MsgDBHelper dbHelper = new MsgDBHelper(this);
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                String idStr = jsonArray.getString(i);
                dbHelper.deleteSingleItem(idStr);
                Integer.parseInt(idStr);
            }
            // If parsing fails part-way, ids before the failure are already deleted but mTotalNum
            // is not lowered, because the JSONException skips this line.
            mTotalNum -= num;
            // View updates move to the UI thread. With nothing left, showError shows the empty
            // view and onCheckSwitch leaves check mode; otherwise the next page is appended.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mTotalNum <= 0) {
                        showError();
                        onCheckSwitch();
                    } else {
                        loadMoreMsgs();
                    }
                }
            });
        } catch (JSONException e) {
            Log.e("CT", " deleteMessage ex --- " + e);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Reloads mMsgList and returns the row count, 0 for an empty query. Type "2" is queried for
     * all users; any other type is also filtered by the current user's id.
     */
    private int initMsgList() {
        MsgDBHelper dbHelper = new MsgDBHelper(this);
        mMsgList.clear();
        Cursor cursor = null;
        if (mMsgType.equalsIgnoreCase("2")) {
            cursor = dbHelper.queryByType(mMsgType);
        } else {
            String msgUserID = UserUtils.getInstance().getUserID();
            cursor = dbHelper.queryById(msgUserID, mMsgType);
        }
        if (cursor.getCount() == 0) {
            return 0;
        }
        int col_id = cursor.getColumnIndex("_id");
        int col_title = cursor.getColumnIndex("msg_title");
        int col_content = cursor.getColumnIndex("msg_content");
        int col_type = cursor.getColumnIndex("msg_type");
        int col_time = cursor.getColumnIndex("msg_timestamp");
        int col_redirect_able = cursor.getColumnIndex("redirect_able");
        int col_redirect_url = cursor.getColumnIndex("redirect_url");
        int col_figure = cursor.getColumnIndex("figure");
        long timestamp;
        while (cursor.moveToNext()) {
            MessageInfo msg = new MessageInfo();
            msg.setId(cursor.getInt(col_id));
            msg.setTitle(cursor.getString(col_title));
            String content = cursor.getString(col_content);
            if (!TextUtils.isEmpty(content)) {
                // Newlines become <br> because the page renders the content as HTML.
                content = content.replaceAll("\n", "<br>");
            }
            msg.setContent(content);

            msg.setType(cursor.getInt(col_type) + "");
            msg.setRedirect_able(cursor.getInt(col_redirect_able));
            msg.setRedirect_url(cursor.getString(col_redirect_url));
            msg.setFigure(cursor.getString(col_figure));

            // Older than 24 hours gets DateUtils' default format. Newer and on the same day of
            // month gets HH:mm, and newer but across midnight (sent 23:00, viewed 01:00) gets the
            // default format.
            timestamp = cursor.getLong(col_time);
            long now = System.currentTimeMillis();
            if (now - timestamp >= 24 * 3600 * 1000) {
                msg.setDate(DateUtils.timestampToDate(timestamp, null));
            } else {
                Date nowDate = new Date(now);
                Date msgDate = new Date(timestamp);
                if (nowDate.getDate() == msgDate.getDate()) {
                    msg.setDate(DateUtils.timestampToDate(timestamp, "HH:mm"));
                } else {
                    msg.setDate(DateUtils.timestampToDate(timestamp, null));
                }
            }
            mMsgList.add(msg);
        }
        return cursor.getCount();
    }

    /**
     * Sends mMsgList[mIndex, mIndex+10) to moreList as {"list":[...]} and moves mIndex to the
     * slice end; past the end it sends an empty list.
     */
    private void loadMoreMsgs() {
        com.alibaba.fastjson.JSONArray jsonArray = new com.alibaba.fastjson.JSONArray();
        List<MessageInfo> lists = new ArrayList<>();
        int max = Math.min(mIndex + LOAD_NUM, mMsgList.size());
        for (int i = mIndex; i < max; i++) {
            lists.add(mMsgList.get(i));
        }
        mIndex = max;
        jsonArray.addAll(lists);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", jsonArray);
        web.loadUrl("javascript:moreList(" + jsonObject.toJSONString() + ")");
        showTvDel(true);
    }

    private void initView() {
        TextView tv_title = (TextView) findViewById(R.id.center_text);
        if ("1".equalsIgnoreCase(mMsgType)) {
            tv_title.setText("订单通知");
        } else if ("2".equalsIgnoreCase(mMsgType)) {
            tv_title.setText("点滴活动");
        } else if ("3".equalsIgnoreCase(mMsgType)) {
            tv_title.setText("系统通知");
        }

        findViewById(R.id.layout_top_back).setOnClickListener(this);
        mTvDel = ((TextView) findViewById(R.id.right_text));
        // Hidden until the first batch is sent, and hidden again by showError.
        showTvDel(false);
        mTvDel.setText("删除");
        isCheckShown = false;
        mTvDel.setClickable(true);
        mTvDel.setOnClickListener(this);

        mBtnDel = findViewById(R.id.btn_del);
        mBtnDel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_top_back:
                finish();
                break;
            case R.id.btn_del:
                // Only asks the page to act; the database rows are removed in deleteMessage.
                web.loadUrl("javascript:delMessage( )");
                break;
            case R.id.right_text:
                onCheckSwitch();
                break;
            default:
                break;
        }
    }

    /**
     * Turning check mode on shows the page checkboxes and the delete button and relabels the text
     * to cancel; turning it off clears them. Turning it on with an empty list is refused and the
     * flag is set back.
     */
    private void onCheckSwitch() {
        isCheckShown = !isCheckShown;
        if (isCheckShown) {
            if (mMsgList.size() == 0) {
                MyToast.show(this, "您没有消息，不支持删除操作");
                isCheckShown = false;
                return;
            }
            web.loadUrl("javascript:showCheck( )");
            mTvDel.setText("取消");
        } else {
            web.loadUrl("javascript:clearCheck( )");
            mTvDel.setText("删除");
        }
        refreshLayout.setEnabled(isCheckShown ? false : true);
        if (isCheckShown) {
            mBtnDel.setVisibility(View.VISIBLE);
        } else {
            mBtnDel.setVisibility(View.GONE);
        }
    }

    private void showTvDel(boolean isShow) {
        if (isShow) {
            mTvDel.setVisibility(View.VISIBLE);
        } else {
            mTvDel.setVisibility(View.GONE);
        }
    }

    /**
     * Also hides the delete text, since the empty view has nothing to delete.
     */
    @Override
    protected void showError() {

        super.showError();
        showTvDel(false);
    }

    /**
     * Only used to post runnables. Its callback returns false, so any sent Message falls through
     * to the Handler's own handleMessage.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    });

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
