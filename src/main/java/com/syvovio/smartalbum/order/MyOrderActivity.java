/*
 * Shows the user's orders in a local HTML page inside a WebView, fetching them page by page from
 * the server and pushing them into the page in batches of ten. Each server page is parsed into
 * mOrderList, and mLoadIndex records how much of that list the page has received. Scrolling to the
 * bottom either sends the next batch from memory or, once everything fetched has been shown,
 * requests the next server page. The page calls back through the JavaScript bridge methods with an
 * item's list position to open details, pay, request a refund, confirm receipt or buy again. A
 * filter dialog sets the order type sent with each request, and successful returns from child
 * screens trigger a refresh.
 */
package com.syvovio.smartalbum.order;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.storysquare.BaseStoryWebActivity;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.tools.PayUtils;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyOrderActivity extends BaseStoryWebActivity implements View.OnClickListener {
    /**
     * Number of orders pushed to the page per batch, independent of how many the server returns
     * per page.
     */
    private static final int LOAD_NUM = 10;
    private Context mContext;
    private boolean mCanScroll = true;
    private List<OrderItem> mOrderList = new ArrayList<OrderItem>();
    /**
     * Index of the next order in mOrderList not yet sent to the page; everything below it has
     * already been displayed.
     */
    private int mLoadIndex = 0;     // 记录加载订单的位置
    /**
     * Next server page to request; getOrderList post-increments it, and the error callbacks step
     * it back so a failed page is retried.
     */
    private int mGetPageIndex = 1;  // 记录加载在第几页
    /**
     * Taken from the server's hasmore flag; a non-success response forces it to false so scrolling
     * stops requesting pages.
     */
    private boolean mMorePage = true;
    /**
     * True from the request's onStart until a response or error arrives, so a bottom scroll during
     * a request does not fire a second one.
     */
    private boolean isBusy = false;
    private int mPageCount = 0;     // 分页的总页数
    /**
     * Order filter sent with each list request, 1 to 6, matching the rows of the filter dialog in
     * onSwitch; initView starts it at 1.
     */
    private int mOrderType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout resource is set before super.onCreate so the base activity has it during its
        // own creation.
        setLayoutRes(R.layout.activity_my_order);
        super.onCreate(savedInstanceState);
        mContext = this;
        // Registers this activity as the page's JavaScript object, which is what the
        // @JavascriptInterface methods below are for.
        setJavaScriptObject(this);

        initView();
        openUrl("file:///android_asset/story/order_list.html");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onScrollBottom() {
        // Scroll loading is disabled by onPageFinished when the first load reports no result.
        if (mCanScroll) {
            // 如果已加载过的大于总的长度
            if (mLoadIndex >= mOrderList.size()) {
                // 如果有更多页
                if (mMorePage) {
                    if (isBusy){
                        return;
                    }
                    // Reached only when every fetched order is already on the page, the server
                    // said more pages exist, and no request is in flight.
                    getOrderList();
                }
            } else {    //  继续加载下面的10条数据
                // Fetched but undisplayed orders remain, so the next batch is served from memory
                // without a network call; the spinner shown here is stopped when the page calls
                // loadMoreDataResult.
                displayMoreOrders();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 设置刷新状态， 转圈
                        refreshLayout.setRefreshing(true);
                    }
                });
            }
        }
    }

    // 页面已经加载完成
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // State is reset before requesting so the first request after a page load always asks for
        // page 1 with an empty list.
        initOriginal();
        int ret = getOrderList();
        mLoadIndex = 0; // 开始从第0条加载

        if (ret == 0) {
            // 加载后如果没有结果就显示无结果页面，并且不能上下拉刷新
            mCanScroll = false;
            findViewById(R.id.layout_none).setVisibility(View.VISIBLE);
            findViewById(R.id.refresh_layout).setVisibility(View.GONE);
        } else {
            // 显示空界面的布局文件找到并将其隐藏
            findViewById(R.id.layout_none).setVisibility(View.GONE);
            // 显示根布局
            findViewById(R.id.refresh_layout).setVisibility(View.VISIBLE);
            // 可以上拉
            mCanScroll = true;
        }
    }

    /**
     * Called by the page once it has rendered a batch; bridge methods do not run on the UI thread,
     * so the spinner is stopped through the main-thread handler.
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
    public void goToDetail(int index) {
        // index is the position stamped on each item by displayMoreOrders, so it refers to
        // mOrderList.
        OrderItem item = mOrderList.get(index);
        Intent intent = new Intent(this, OrderDetailActivity.class);
        intent.putExtra("order_detail", JSON.toJSONString(item));
        // Request code 99; onActivityResult refreshes on RESULT_OK or 20481 without checking the
        // request code.
        startActivityForResult(intent, 99);
    }

    // 获得订单列表
    private int getOrderList() {
        // Sends the current page number then advances it, so after requesting page 2 mGetPageIndex
        // is 3 until a response or error; the three nulls are passed through as they are.
        OrderInterface.getInstance().getOrderList(mOrderType, null, null, null, mGetPageIndex++, netLst);
        return 1;
    }

    // 请求网络后获得所有服务器数据，然后将订单加入列表
    private NetInterface.NetListener netLst = new NetInterface.NetListener() {
        @Override
        public void onStart() {
            // isBusy is set here, when the request starts, and cleared in each of the other three
            // callbacks.
            startDialog(R.string.wait, true);
            isBusy = true;
        }

        @Override
        public void onSignError() {
            // 签名错误
            stopDialog();
            // Undoes the post-increment from getOrderList so the next bottom scroll asks for the
            // same page again.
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

        @Override
        public void onMsgReceive(String data) {
            // Cleared before parsing so a parse failure does not leave scroll loading blocked.
            isBusy = false;
            try {
                parseOrderData(data);
                // Pushes the first batch of the newly fetched orders, starting at mLoadIndex,
                // which is the first order of this page when all earlier ones were already shown.
                displayMoreOrders();
                stopDialog();
            } catch (Exception e) {
                // A parse failure is only logged; the list keeps whatever was added before the
                // exception.
                Log.e("CT", " order list e : " + e.getMessage());
                stopDialog();
            }
        }
    };

    // 将数据加载到页面
    private void displayMoreOrders() {
        JSONArray jsonArray = new JSONArray();
        // Caps the batch at the list end; with 25 orders and mLoadIndex 20, max is 25 and orders
        // 20 to 24 are sent.
        int max = Math.min(mLoadIndex + LOAD_NUM, mOrderList.size());
        if (max == 0) {
            // max is zero only when the list is empty and mLoadIndex is 0, meaning nothing has
            // been loaded at all; the empty batch is still sent to the page afterwards.
            showError();
        }
        for (int i = mLoadIndex; i < max; ++i) {
            OrderItem item = mOrderList.get(i);
            // Stamps the list position on the item so the page can pass it back to goToDetail and
            // onOperation.
            item.setIndex(i);
            jsonArray.add(mOrderList.get(i));
        }
        mLoadIndex = max;
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", jsonArray);
        if (web != null) {
            // The batch is wrapped as {"list": [...]} and handed to the page's moreOrderItems
            // function; nothing is sent while web is null, though mLoadIndex has already advanced.
            web.invokeJsFunc("moreOrderItems(" + jsonObject.toJSONString() + ")");
        }
    }

    private void initView() {
        TextView tv_title = (TextView) findViewById(R.id.center_text);
        ImageView img_arrow = (ImageView) findViewById(R.id.img_arrow);
        findViewById(R.id.layout_top_back).setOnClickListener(this);
        findViewById(R.id.right_icon).setVisibility(View.GONE);

        mOrderType = 1;
        tv_title.setText(R.string.my_order);
        img_arrow.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_top_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("CT", " ******* requestCode :  " + requestCode);
        Log.i("CT", " ******* resultCode :  " + resultCode);

        // RESULT_OK and result code 20481 both reload the list; 20481 additionally runs the
        // payment success handling below.
        if (resultCode == RESULT_OK || 20481 == resultCode) {
            onRefresh();
        }
        if (20481 == resultCode) {
            OrderUtil.onPaySuccess(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 解析订单数据并加入列表
     * @param data
     * @return 解析前列表中的订单数
     */
    private int parseOrderData(String data) {
        // Size before this page's orders are appended, so the caller could compute how many were
        // added.
        int ret = mOrderList.size();

        int reponsesCode = 0;
        String response = null;
        String message = null;
        try {
            // Any parse failure leaves reponsesCode at 0, which takes the else branch and stops
            // paging.
            JSONObject jobj = JSONObject.parseObject(data);
            reponsesCode = jobj.getIntValue("status");
            response = jobj.getString("response");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (reponsesCode == 1) {
            JSONObject jobj = JSONObject.parseObject(response);
            // Each group in order_group_list holds its own order_list; only the first order of
            // each group is added below.
            JSONArray orderArray = JSONArray.parseArray(jobj.getString("order_group_list"));
            mMorePage = jobj.getBoolean("hasmore");
            mPageCount = jobj.getInteger("page_total");
            for (int i = 0; i < orderArray.size(); ++i) {
                String jsonStr = orderArray.get(i).toString();
                String strTemp = JSONObject.parseObject(jsonStr).getString("order_list");
                final JSONArray array = JSONObject.parseArray(strTemp);
                // Groups whose order_list is missing, empty, or whose first entry is not a JSON
                // object are skipped.
                if (array == null || array.size() == 0 || JSONObject.parseObject(array.get(0).toString()) == null) {
                    continue;
                }
                OrderItem item = null;
                try {
                    // A group whose first order fails to parse is logged and skipped without
                    // affecting the other groups.
                    item = OrderUtil.parseOrder(array.get(0).toString());
                    if (item != null) {
                        mOrderList.add(item);
                    }
                } catch (Exception ex) {
                    Log.d("", "parseOrder====>" + ex.toString());
                }
            }
        } else {
            if (!TextUtils.isEmpty(message)){
                MyToast.show(mContext, message);
            }
            // Any status other than 1 ends paging, so later bottom scrolls only serve orders
            // already in memory.
            mMorePage = false;
        }
        return ret;
    }

    private void initOriginal() {
        // Clears the list and resets every paging counter so a reload starts from an empty page 1;
        // mOrderType and isBusy are left as they are.
        mOrderList.clear();
        mLoadIndex = 0;     // 记录加载订单的位置
        mGetPageIndex = 1;  // 记录加载在第几页
        mMorePage = true;
        mPageCount = 0;     // 分页的总页数
    }

    /**
     * Formats a millisecond timestamp as a date in the device's default time zone;
     * SimpleDateFormat.format accepts the boxed long as a Number.
     */
    public String parseDate(long stamp) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
        return sf.format(stamp);
    }
    /**
     * Same as parseDate but includes the time of day to the second in 24-hour form.
     */
    public String parseTime(long stamp) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sf.format(stamp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call below so the analytics library can time this page's
        // session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @JavascriptInterface
    public void onOperation(int index) {
        OrderItem item = mOrderList.get(index);

        String order_state = item.getOrder_state();
        // The branches act on the order's state code: 10 starts payment, 20 opens the refund
        // request screen, 30 asks to confirm receipt, and 40 or 0 start a new order for the same
        // goods.
        if (order_state.equalsIgnoreCase("10")){
            // 去支付
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PayUtils.onPay(MyOrderActivity.this, item);
                }
            });
        } else if (order_state.equalsIgnoreCase("20")){
            Intent intent = new Intent(mContext, OrderRefundRequestActivity.class);
            intent.putExtra("store_id", item.getStore_id());
            intent.putExtra("order_detail", JSON.toJSONString(item));
            intent.putExtra("REFUND_AC", true);
            // Request code 88; its result goes through the same resultCode checks in
            // onActivityResult.
            startActivityForResult(intent, 88);
        } else if (order_state.equalsIgnoreCase("30")){
            // 确认收货
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    operateConfirm(item);
                }
            });
        } else if (order_state.equalsIgnoreCase("40")){
            operateBuyAgain(item);
        } else if (order_state.equalsIgnoreCase("0")){
            operateBuyAgain(item);
        }
    }

    public void onSwitch(View v) {
        // A full-screen dialog with a transparent background and no dimming overlays the title
        // area to act as a drop-down list of order types.
        final Dialog dlg = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar);
        dlg.setContentView(R.layout.dialog_order_type);
        View.OnClickListener lst = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Rows 1 to 6 in the order used by mOrderType; a tap on any other registered
                    // view, including the top and bottom blank areas, just closes the dialog.
                    case R.id.tv_all:
                        mOrderType = 1;
                        break;
                    case R.id.tv_unPay:
                        mOrderType = 2;
                        break;
                    case R.id.tv_unMake:
                        mOrderType = 3;
                        break;
                    case R.id.tv_unReceived:
                        mOrderType = 4;
                        break;
                    case R.id.tv_finished:
                        mOrderType = 5;
                        break;
                    case R.id.tv_canceled:
                        mOrderType = 6;
                        break;
                    default:
                        // 点击空白区域关闭，不改变
                        dlg.dismiss();
                        return;
                }

                TextView tv_title = (TextView) findViewById(R.id.center_text);
                // The title is replaced with the chosen row's label, which is why v is cast to
                // TextView; only the six rows reach this point.
                tv_title.setText(((TextView) v).getText());

                dlg.dismiss();
                // The list is reloaded with the new mOrderType after the dialog is closed.
                refresh();
            }
        };

        // The window attributes are changed after show so they apply to the created window.
        dlg.show();
        WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.dimAmount = 0.0f;          // 设置透明
        dlg.getWindow().setAttributes(params);
        dlg.getWindow().setBackgroundDrawableResource(R.color.transparent);

        TextView tvALL = (TextView) dlg.findViewById(R.id.tv_all);
        TextView tvUnpay = (TextView) dlg.findViewById(R.id.tv_unPay);
        TextView tvUnmake = (TextView) dlg.findViewById(R.id.tv_unMake);
        TextView tvUnReceived = (TextView) dlg.findViewById(R.id.tv_unReceived);
        TextView tvFinished = (TextView) dlg.findViewById(R.id.tv_finished);
        TextView tvCanceled = (TextView) dlg.findViewById(R.id.tv_canceled);
        TextView tvRefund = (TextView) dlg.findViewById(R.id.tv_refund);
        tvALL.setOnClickListener(lst);
        // All rows start gray; only the row of the current filter is turned pink further down.
        tvALL.setTextColor(getResources().getColor(R.color.gray_33));
        tvUnpay.setOnClickListener(lst);
        tvUnpay.setTextColor(getResources().getColor(R.color.gray_33));
        tvUnmake.setOnClickListener(lst);
        tvUnmake.setTextColor(getResources().getColor(R.color.gray_33));
        tvUnReceived.setOnClickListener(lst);
        tvUnReceived.setTextColor(getResources().getColor(R.color.gray_33));
        tvFinished.setOnClickListener(lst);
        tvFinished.setTextColor(getResources().getColor(R.color.gray_33));
        tvCanceled.setOnClickListener(lst);
        tvCanceled.setTextColor(getResources().getColor(R.color.gray_33));
        tvRefund.setOnClickListener(lst);
        tvRefund.setTextColor(getResources().getColor(R.color.gray_33));
        dlg.findViewById(R.id.area_top).setOnClickListener(lst);
        dlg.findViewById(R.id.area_bottom).setOnClickListener(lst);
        int h = getResources().getDimensionPixelSize(R.dimen.value_90);
        // Moves the highlight marker to the current row, assuming each row is value_90 tall; with
        // mOrderType 3 and a 90 px row the marker sits 180 px down.
        int top = (mOrderType - 1) * h;

        TextView currentTv = null;
        switch (mOrderType) {
            case 1:
                currentTv = tvALL;
                break;
            case 2:
                currentTv = tvUnpay;
                break;
            case 3:
                currentTv = tvUnmake;
                break;
            case 4:
                currentTv = tvUnReceived;
                break;
            case 5:
                currentTv = tvFinished;
                break;
            case 6:
                currentTv = tvCanceled;
                break;
            // An out-of-range type leaves every row gray and the marker where the layout placed
            // it.
            default:
                return;
        }

        currentTv.setTextColor(getResources().getColor(R.color.pink_fe));
        View iv = dlg.findViewById(R.id.iv_hint);
        FrameLayout.LayoutParams pm = (FrameLayout.LayoutParams) iv.getLayoutParams();
        pm.topMargin = top;
        iv.setLayoutParams(pm);
    }

    private void operateBuyAgain(final OrderItem item) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks with the server for one unit of the goods before opening the order form;
                // the form then gets the original order's quantity.
                OrderInterface.getInstance().createOrderStep1(item.getGoods_id(), 1, new NetInterface.NetListener() {
                    @Override
                    public void onStart() {
                        // Passes -1 and false to the base dialog, unlike the list request which
                        // shows R.string.wait.
                        startDialog(-1, false);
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

                    @Override
                    public void onMsgReceive(String data) {
                        stopDialog();

                        int status = 0;
                        String message = null;
                        try {
                            JSONObject jobj = JSONObject.parseObject(data);
                            status = jobj.getIntValue("status");
                            message = jobj.getString("message");
                        } catch (Exception e) {
                            Log.e("CT", " -- parseResult e: " + e.getMessage());
                        }
                        if (status == 1) {
                            GoodItem info = new GoodItem();
                            info.setGoods_name(item.getGoods_name());
                            info.setGoods_id(item.getGoods_id());
                            info.setGoods_price(item.getGoods_price());
                            Intent intent = new Intent(mContext, CreateOrderActivity.class);
                            intent.putExtra("para_type", 2);
                            intent.putExtra("para_data", JSON.toJSONString(info));
                            // goods_num must be a decimal integer string, or parseInt throws
                            // inside this callback.
                            intent.putExtra("para_count", Integer.parseInt(item.getGoods_num()));
                            // Request code 99, so a successful order or payment on the form
                            // refreshes this list through onActivityResult.
                            startActivityForResult(intent, 99);

                        } else {
                            MyToast.show(mContext, message);
                        }
                    }
                });
            }
        });
    }

    private void operateConfirm(final OrderItem item) {
        ChoiceDialog mChoiceDialog = new ChoiceDialog(mContext, new ChoiceDialog.ButtonClickListener() {
            @Override
            public void onClick(boolean isConfirm) {
                if (isConfirm) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The confirmation request is sent only after the user accepts the
                            // dialog; its result goes to mRequestConfirmLst.
                            OrderInterface.getInstance().confirmOrder(item.getOrder_id(), mRequestConfirmLst);
                        }
                    });
                }
            }
        });
        mChoiceDialog.show();
        mChoiceDialog.setTitle(R.string.order_confirm_tip);
    }

    /**
     * Used only to post runnables to the main thread; the callback handles no messages and returns
     * false.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    private NetInterface.NetListener mRequestConfirmLst = new NetInterface.NetListener() {
        @Override
        public void onStart() {
            startDialog(-1, false);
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

        @Override
        public void onMsgReceive(String data) {
            stopDialog();

            int status = 0;
            String message = null;
            try {
                JSONObject jobj = JSONObject.parseObject(data);
                status = jobj.getIntValue("status");
                message = jobj.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The server message is shown whether or not the confirmation succeeded.
            MyToast.show(mContext, message);
            if (status == 1) {
                refresh();
                // On success the list reloads and, if the owner page's handler exists, it is sent
                // message 4.
                if (OwnerFragment.mHandler != null) {
                    OwnerFragment.mHandler.sendEmptyMessage(4);
                }
            }
        }
    };
}
