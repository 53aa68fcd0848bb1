/*
 * Shows the user's refund orders in a web page loaded from the app's assets. Java fetches pages of
 * refund records from the server and pushes them into the page in batches. When the page finishes
 * loading, the paging state is reset and page 1 is requested. netLst then parses each reply into
 * the shared mRefundList and sends the next batch of at most LOAD_NUM items to JavaScript. The
 * page calls back with list indexes to open details, cancel a pending request or start a new
 * after-sales request, and some returning results reload the list.
 */
package com.syvovio.smartalbum.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.storysquare.BaseStoryWebActivity;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * @describe :退款订单界面: H5页面效果
 */
public class MyRefundOrderActivity extends BaseStoryWebActivity implements View.OnClickListener {

    /**
     * Number of items sent to the page on each displayMoreOrders call.
     */
    private static final int LOAD_NUM = 10;
    /**
     * While false, onScrollBottom ignores scroll-to-bottom events entirely.
     */
    private boolean mCanScroll = true;
    private Context mContext;

    // 获取到的数据, 将会在滚动到底部和刷新动作时被动态加载显示
    private List<RefundItem> mRefundList = new ArrayList<>();
    /**
     * Also serves as the start index of the next batch, so it must never exceed
     * mRefundList.size().
     */
    private int mLoadIndex = 0;// 当前显示的数目, 在加载更多和刷新时会更新此字段
    /**
     * Next server page to request; it starts at 1, is post-incremented on each request and
     * decremented again when that request fails.
     */
    private int mGetPageIndex = 1;//get 数据的分页下标

    /**
     * Replaced by the reply's "hasmore" value, or forced false when the reply status is not 1;
     * while false, no further server pages are requested.
     */
    private boolean mMorePage = true;//默认有更多，直到取到接口无更多时，才为false
    //是否正在忙
    private boolean isBusy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLayoutRes(R.layout.activity_my_order);
        super.onCreate(savedInstanceState);
        mContext = this;

        // Registers this activity with the page so its @JavascriptInterface methods can be called;
        // it is done before the page is opened.
        setJavaScriptObject(this);
        initView();
        openUrl("file:///android_asset/story/refund_order_list.html");
    }

    @Override
    public void onScrollBottom() {
        if (mCanScroll) {
            if (mLoadIndex >= mRefundList.size()) {
                if (mMorePage && !isBusy) {
                    getRefundOrderList();
                }
            } else {
                displayMoreOrders();
                // The refresh indicator is shown here and hidden again when the page calls
                // loadMoreDataResult.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                });
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Clears the list and paging state so every page load starts over from server page 1.
        initOriginal();
        int ret = getRefundOrderList();
        mLoadIndex = 0;
        // The result of getRefundOrderList chooses between the empty-state layout, with scrolling
        // disabled, and the refresh layout.
        if (ret == 0) {
            mCanScroll = false;
            findViewById(R.id.layout_none).setVisibility(View.VISIBLE);
            findViewById(R.id.refresh_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_none).setVisibility(View.GONE);
            findViewById(R.id.refresh_layout).setVisibility(View.VISIBLE);
            mCanScroll = true;
        }
    }

    // 加载结束调用, H5将会取消显示进度条
    @JavascriptInterface
    public void loadMoreDataResult() {
        // JavaScript interface methods run on a WebView background thread, so the view change is
        // posted to the main-thread handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @JavascriptInterface
    public void goToDetail(int index) {
        // The index is the one stored by setIndex in displayMoreOrders, so it matches the item's
        // position in mRefundList.
        RefundItem item = mRefundList.get(index);
        Intent intent = new Intent(this, OrderRefundDetailActivity.class);
        intent.putExtra("order_detail", JSON.toJSONString(item));
        startActivityForResult(intent, 99);
    }

    // 向服务器请求订单数据, 会在数据加载完毕后刷新显示加载状态
    private int getRefundOrderList() {
        // The page index is post-incremented when the request is made, so the first call asks for
        // page 1. It is stepped back if the request then fails.
        OrderInterface.getInstance().getRefundOrderList(mGetPageIndex++, netLst);
        return 1;
    }


    private void displayMoreOrders() {
        JSONArray jsonArray = new JSONArray();
        // Sends the slice from mLoadIndex up to max: with 13 items and mLoadIndex 10, max is 13,
        // items 10 to 12 are sent, and mLoadIndex becomes 13.
        int max = Math.min(mLoadIndex + LOAD_NUM, mRefundList.size());
        // A max of 0 means nothing has been fetched at all; an empty list is still sent to the
        // page afterwards.
        if (max == 0) {
            showError();
        }
        for (int i = mLoadIndex; i < max; i++) {
            RefundItem item = mRefundList.get(i);
            // Records the item's list position so later calls from the page can look it up again.
            item.setIndex(i);
            jsonArray.add(mRefundList.get(i));
        }
        mLoadIndex = max;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", jsonArray);
        if (web != null) {
            // The page receives one object of the form {"list":[...]} through its moreOrderItems
            // function.
            web.invokeJsFunc("moreOrderItems(" + jsonObject.toJSONString() + ")");
        }
    }

    private void initView() {
        TextView titleView = (TextView) findViewById(R.id.center_text);
        ImageView arrowView = (ImageView) findViewById(R.id.img_arrow);
        findViewById(R.id.layout_top_back).setOnClickListener(this);
        findViewById(R.id.right_icon).setVisibility(View.GONE);
        titleView.setText(R.string.my_refund);
        arrowView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_top_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("CT", " ******* requestCode :  " + requestCode);
        Log.i("CT", " ******* resultCode :  " + resultCode);
        // Either of these result codes reloads the list; 20481 additionally triggers
        // OrderUtil.onPaySuccess.
        if (RESULT_OK == resultCode || 20481 == resultCode) {
            //刷新订单列表
            onRefresh();
        }
        if (20481 == resultCode) {
            //更新用户经验信息
            OrderUtil.onPaySuccess(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the list size as it was before anything was appended. If parsing fails, statusCode
     * stays 0 and the else branch clears mMorePage. Exceptions raised while reading the nested
     * response propagate to the caller, where netLst catches them.
     */
    private int parseOrderData(String data) {
        int ret = mRefundList.size();
        JSONObject jobj = null;
        int statusCode = 0;
        String response = null;
        String message = null;
        try {
            jobj = JSONObject.parseObject(data);
            statusCode = jobj.getIntValue("status");
            response = jobj.getString("response");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (statusCode == 1) {
            //处理成功获取的数据
            jobj = JSONObject.parseObject(response);
            JSONArray orderArray = JSONArray.parseArray(jobj.getString("refund_list"));
            mMorePage = jobj.getBoolean("hasmore");

            for (int i = 0; i < orderArray.size(); i++) {
                String jsonStr = orderArray.get(i).toString();
                RefundItem item = OrderUtil.parseRefund(jsonStr);
                // Entries that OrderUtil.parseRefund cannot turn into an item are dropped, so list
                // positions follow only the accepted items.
                if (item != null) {
                    mRefundList.add(item);
                }
            }
            return ret;
        } else {
            if (!TextUtils.isEmpty(message)) {
                MyToast.show(mContext, message);
            }
            mMorePage = false;
            return ret;
        }
    }

    private void initOriginal() {
        //订单数据相关节点信息
        mRefundList.clear();
        mLoadIndex = 0;
        mGetPageIndex = 1;
        mMorePage = true; //默认有更多，直到取到接口无更多时，才为false
    }

    public String parseDate(long stamp) {
        // The stamp is read as epoch milliseconds and formatted in the device's default time zone.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
        return sf.format(stamp);
    }

    public String parseTime(long stamp) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sf.format(stamp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    // 根据编号获取订单并执行对应操作
    @JavascriptInterface
    public void onOperation(int index) {
        final RefundItem refundItem = mRefundList.get(index);

        if (refundItem.getRefund_state().equalsIgnoreCase("2")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelRefund(refundItem);
                }
            });
        } else if (refundItem.getRefund_state().equalsIgnoreCase("6") || refundItem.getRefund_state().equalsIgnoreCase("5")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    queryOrder(refundItem);
                }
            });
        } else {
            RefundItem item = mRefundList.get(index);
            Intent intent = new Intent(this, OrderRefundDetailActivity.class);
            intent.putExtra("order_detail", JSON.toJSONString(item));
            startActivityForResult(intent, 99);
        }

    }

    // 进行取消动作
    private void cancelRefund(RefundItem item) {
        // Nothing is sent unless the user confirms. The reply goes to mRequestConfirmLst, which
        // reloads the list on success.
        ChoiceDialog dlg = new ChoiceDialog(mContext, new ChoiceDialog.
                ButtonClickListener() {

            @Override
            public void onClick(boolean isConfirm) {
                if (isConfirm) {
                    OrderInterface.getInstance().
                            cancelRefund(item.getOrder_id(), item.getRefund_id(), item.getRefund_type(), mRequestConfirmLst);
                }
            }
        });
        dlg.show();
        String type = item.getRefund_type();
        // The title names the request being cancelled: type "2" is a return, "3" is an exchange,
        // and anything else is a refund.
        if (type.equalsIgnoreCase("2")) {
            dlg.setTitle("确认取消退货申请？");
        } else if (type.equalsIgnoreCase("3")) {
            dlg.setTitle("确认取消换货申请？");
        } else {
            dlg.setTitle("确认取消退款申请？");
        }
        dlg.setCancel(R.string.cancel);
        dlg.setConfirm(R.string.confirm);
    }

    // 申请售后
    public void queryOrder(RefundItem item) {
        // Fetches the full order first, because the request screen needs its store id and details
        // rather than the refund record.
        OrderInterface.getInstance().queryOrder(item.getOrder_id(), new NetInterface.NetListener() {
            @Override
            public void onStart() {
                startDialog(R.string.wait, true);
            }

            @Override
            public void onMsgReceive(String data) {
                stopDialog();
                JSONObject jobj = null;
                int statusCode = 0;
                try {
                    jobj = JSONObject.parseObject(data);
                    statusCode = jobj.getIntValue("status");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (statusCode == 1) {
                    String response = jobj.getString("response");
                    if (jobj != null) {
                        OrderItem mOrderItem = OrderUtil.parseOrder(response);
                        Intent intent = new Intent(mContext, OrderRefundRequestActivity.class);
                        intent.putExtra("store_id", mOrderItem.getStore_id());
                        intent.putExtra("order_detail", JSON.toJSONString(mOrderItem));
                        // REFUND_AC is true only when the refund type is "1".
                        intent.putExtra("REFUND_AC", item.getRefund_type().equalsIgnoreCase("1") ? true : false);
                        startActivityForResult(intent, 88);
                    }
                } else if (jobj != null) {
                    // On a non-success status, the server's own message is shown to the user.
                    MyToast.show(mContext, jobj.getString("message"));
                }
            }

            @Override
            public void onSignError() {
                stopDialog();
            }

            @Override
            public void onNetError() {
                stopDialog();
                MyToast.show(mContext, R.string.platform_net_error);
            }
        });
    }

    // 取消退款/退货申请的请求回调
    private NetInterface.NetListener mRequestConfirmLst = new NetInterface.NetListener() {

        @Override
        public void onStart() {
            startDialog(-1, false);
        }

        @Override
        public void onMsgReceive(String data) {
            stopDialog();
            JSONObject jobj = null;
            int statusCode = 0;
            String msg = null;
            try {
                jobj = JSONObject.parseObject(data);
                statusCode = jobj.getIntValue("status");
                msg = jobj.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
            MyToast.show(mContext, msg);
            if (statusCode == 1) {
                //刷新订单列表
                refresh();
            }
        }

        @Override
        public void onSignError() {
            stopDialog();
            MyToast.show(mContext, R.string.platform_sign_error);
        }

        @Override
        public void onNetError() {
            stopDialog();
            MyToast.show(mContext, R.string.platform_net_error);
        }
    };

    /**
     * Handles each page of the refund list. isBusy stays true from onStart until a reply or
     * failure arrives, which keeps onScrollBottom from starting overlapping requests.
     */
    private NetInterface.NetListener netLst = new NetInterface.NetListener() {

        @Override
        public void onStart() {
            startDialog(R.string.wait, true);
            isBusy = true;
        }

        @Override
        public void onMsgReceive(String data) {
            isBusy = false;
            try {
                // Parsing must come first so the new items are in mRefundList before the next
                // batch is sent to the page.
                parseOrderData(data);
                displayMoreOrders();
                stopDialog();
            } catch (Exception e) {
                Log.e("CT", " order list e : " + e.getMessage());
                stopDialog();
            }
        }

        @Override
        public void onSignError() {
            stopDialog();
            // Steps back the post-increment made in getRefundOrderList, so the next attempt asks
            // for the same page.
            mGetPageIndex--;
            isBusy = false;
        }

        @Override
        public void onNetError() {
            stopDialog();
            showConnectionError();
            mGetPageIndex--;
            isBusy = false;
        }
    };

    /**
     * It handles no messages and is used only to post work to the main thread, whose looper it
     * binds to when the activity is constructed.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    });

}
