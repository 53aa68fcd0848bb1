/*
 * Renders one coupon tab inside a WebView page loaded from the app's assets, with pageState
 * choosing usable (1) or unusable (2) coupons. When that page finishes loading, the fragment
 * requests the coupon list and the user's invitation code. List replies are posted to mHandler,
 * which turns them into calls of the page's loadDataItems or setNodata functions, while the code
 * reply calls setShareCode directly. The page calls back into shareCode and useCoupon through the
 * JavaScript bridge. useCoupon and the handler cast the host to CouponActivity, so the fragment
 * only works inside it.
 */
package com.syvovio.smartalbum.coupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.order.GoodListActivity;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.storysquare.BaseStoryWebFragment;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.tools.SocialShare;
import com.syvovio.smartalbum.widget.MyToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 优惠券列表页面
 */
public class StoryCouponFrag extends BaseStoryWebFragment {

    public static final int STATE_USEABLE = 1;
    public static final int STATE_DISABLE = 2;

    /**
     * Message codes handled by mHandler; the list request's callbacks post them so that the
     * refresh indicator and page updates happen in dispatchMessage.
     */
    private final int GETDATA_SUCCESS = 1500;
    private final int GETDATA_NETERROR = 1501;
    private final int GETDATA_START = 1502;

    /**
     * Overrides dispatchMessage, so every message sent here is handled directly, on the thread
     * that created the fragment.
     */
    private Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case GETDATA_NETERROR:
                    refreshLayout.setRefreshing(false);
                    break;
                case GETDATA_SUCCESS:
                    // The indicator is stopped before parsing, so it ends even if the parsing
                    // below throws and the exception is swallowed.
                    refreshLayout.setRefreshing(false);
                    JSONObject jsonObject = JSON.parseObject((String) msg.obj);
                    try {
                        if (jsonObject.getIntValue("status") == 1) {
                            JSONArray list = jsonObject.getJSONObject("response").getJSONArray("voucher_list");
                            List<CouponInfo> couponInfos = JSON.parseArray(list.toJSONString(), CouponInfo.class);
                            // A null or empty list shows the page's no-data state and leaves
                            // mCouponList holding the previous result.
                            if (couponInfos != null && couponInfos.size() != 0) {
                                mCouponList.clear();
                                mCouponList.addAll(couponInfos);
                                JSONObject jsData = new JSONObject();
                                // Serializing mCouponList goes through the CouponInfo getters, so
                                // the page receives formatted dates and limits without decimals.
                                jsData.put("list", JSON.parseArray(JSON.toJSONString(mCouponList)));
                                // Only the usable tab sends the order context, goodsAmount and
                                // currentID, to the page.
                                if (pageState == 1) {
                                    jsData.put("goodsAmount", ((CouponActivity) getActivity()).goodsAmount);
                                    jsData.put("currentID", ((CouponActivity) getActivity()).currentID);
                                    if (web != null) {
                                        web.invokeJsFunc("loadDataItems(" + jsData.toJSONString() + ",'useable')");
                                    }
                                    if (OwnerFragment.mHandler != null) {
                                        OwnerFragment.mHandler.sendEmptyMessage(4);
                                    }
                                } else {
                                    if (web != null) {
                                        web.invokeJsFunc("loadDataItems(" + jsData.toJSONString() + ",'disable')");
                                    }
                                }
                            } else {
                                if (web != null) {
                                    web.invokeJsFunc("setNodata()");
                                }
                            }
                        } else {
                            // A status other than 1 shows the server's message text and leaves the
                            // page untouched.
                            MyToast.show(mContext, jsonObject.getString("message"));
                        }
                    } catch (Exception e) {
                    }
                    break;
                case GETDATA_START:
                    refreshLayout.setRefreshing(true);
                    break;
            }
        }
    };
    /**
     * Holds the last non-empty coupon list; it is cleared and refilled on each successful
     * non-empty reply.
     */
    private List<CouponInfo> mCouponList = new ArrayList<>();
    /**
     * Stays usable for the no-arg constructor; the three-argument constructor sets it from type.
     */
    private int pageState = STATE_USEABLE;

    /**
     * Both are set by getInvitationCode and stay null until its reply succeeds; shareCode formats
     * them into the share text.
     */
    private String invitationCode;  //分享码
    private String invitationValue; //分享码对应优惠券面额

    public StoryCouponFrag() {
    }

    public StoryCouponFrag(String fragmentName, Context context, int type) {
        super(fragmentName, context);
        // Any value other than 1 behaves as the unusable tab in the handler and is sent unchanged
        // as voucher_state.
        pageState = type;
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
        // Registers this fragment's @JavascriptInterface methods under the name StoryCouponFrag
        // before the page is opened, so the page can call them once loaded.
        setJavaScriptObject(this, "StoryCouponFrag");
        openUrl("file:///android_asset/story/coupon_list.html");
        SocialShare.initShare(mContext, 2);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Both requests run on every finished load of the coupon page and not for other URLs, so
        // reloading the page fetches fresh data.
        if (url.endsWith("coupon_list.html")) {
            getCouponList();
            getInvitationCode();
        }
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

    private void getInvitationCode() {
        CouponInterface.getInstance().getInvitationCode(new NetInterface.NetListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onMsgReceive(String data) {
                int statusCode = 0;
                // If the outer parse fails, statusCode stays 0 and the inner parse is skipped.
                String response = null;
                try {
                    org.json.JSONObject jobj = new org.json.JSONObject(data);
                    statusCode = jobj.getInt("status");
                    response = jobj.getString("response");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (statusCode == 1) {
                    try {
                        org.json.JSONObject jobj = new org.json.JSONObject(response);
                        // response is itself JSON text, and its detail field is JSON text again;
                        // voucher_t_price is read from that inner object.
                        invitationCode = jobj.getString("invitation_code");
                        String detail = jobj.getString("detail");
                        org.json.JSONObject jobj1 = new org.json.JSONObject(detail);
                        invitationValue = jobj1.getString("voucher_t_price");
                        if (web != null) {
                            // pass the code as an escaped JS string literal
                            web.invokeJsFunc("setShareCode(" + JSON.toJSONString(invitationCode) + ")");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onSignError() {
                // Errors are reported through the base fragment's helpers, and the code fields
                // keep their previous values.
                showSignError();
            }

            @Override
            public void onNetError() {
                showConnectionError();
            }
        });
    }

    private void getCouponList() {
        CouponInterface.getInstance().getCouponListByState(pageState, new NetInterface.NetListener() {
            @Override
            public void onStart() {
                // Each callback only posts to mHandler, leaving all view and WebView work to
                // dispatchMessage.
                mHandler.sendEmptyMessage(GETDATA_START);
            }

            @Override
            public void onMsgReceive(String data) {
                Message msg = mHandler.obtainMessage(GETDATA_SUCCESS);
                msg.obj = data;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onSignError() {

            }

            @Override
            public void onNetError() {
                mHandler.sendEmptyMessage(GETDATA_NETERROR);
            }
        });
    }

    @JavascriptInterface
    public void shareCode() {
        String url = "http://a.app.qq.com/o/simple.jsp?pkgname=com.syvovio.smartalbum";
        // The R.string.coupon_share format receives the invitation code, its coupon value and the
        // address in url, in that order.
        String strShare = getString(R.string.coupon_share, invitationCode, invitationValue, url);
        SocialShare.setShareInfo(null, strShare, strShare, null);
        SocialShare.selectSharePlatform();
    }

    /**
     * Called from the page with the chosen coupon. With fromAT "order", the coupon is returned as
     * couponid and couponprice with RESULT_OK only if goodsAmount reaches limit: goodsAmount 80
     * with limit 100 does nothing, while 120 returns the coupon and closes the screen. With
     * "owner" the goods list opens, and any other non-null value does nothing.
     */
    @JavascriptInterface
    public void useCoupon(int id, int price, float limit) {
        if (((CouponActivity) getActivity()).fromAT.equals("order")) {
            if (((CouponActivity) getActivity()).goodsAmount >= limit) {
                Intent intent = new Intent();
                intent.putExtra("couponid", id);
                intent.putExtra("couponprice", price);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        } else if (((CouponActivity) getActivity()).fromAT.equals("owner")) {
            Intent intent = new Intent(mContext, GoodListActivity.class);
            startActivity(intent);
        }
    }
}
