/*
 * Loads a bundled product-list page inside the base web fragment, fetches goods from the server
 * and feeds them to the page in batches of five. Once the page finishes loading, initGoodList
 * requests the list. The listener then resets paging, clears the page's items, parses the reply
 * into mGoodList and pushes the first batch. Scrolling to the bottom pushes further batches until
 * mIndex reaches the list size; pull-to-refresh reloads the page and restarts the cycle. Page
 * script calls back with a list position to open a detail screen or an order, sending the user to
 * log in first when needed.
 */
package com.syvovio.smartalbum.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.storysquare.BaseStoryWebFragment;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.user.LoginActivity;
import com.syvovio.smartalbum.user.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class GoodListFragment extends BaseStoryWebFragment implements UserUtils.UserLoginListener {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Batch size for createJsonArray; 12 goods reach the page as 5, 5, then 2.
     */
    private static final int LOAD_NUM = 5;
    /**
     * Position of the next good not yet sent to the page; reset to 0 on each server reply and
     * advanced by createJsonArray.
     */
    private int mIndex = 0;
    private List<GoodItem> mGoodList = new ArrayList<GoodItem>();
    /**
     * List position saved by goToOrder when nobody is logged in, read by onLogin to open that
     * good's order afterwards.
     */
    private int jsonID;
    /**
     * The callback handles nothing; the handler only posts refresh-indicator changes to the looper
     * of the thread that built the fragment.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    NetInterface.NetListener mNetLst = new NetInterface.NetListener() {
        @Override
        public void onStart() {
            // Emptying the list when a request starts keeps stale goods from being paged while it
            // runs.
            mGoodList.clear();
        }

        @Override
        public void onSignError() {
            showError();
            clearRefresh();
        }

        @Override
        public void onNetError() {
            showError();
            clearRefresh();
        }

        @Override
        public void onMsgReceive(String data) {
            clearRefresh();
            // mIndex and the page's items are reset before parsing, so loadMoreGoodsInfo starts
            // from the first good of the new list.
            mIndex = 0;
            if(web != null){
                web.invokeJsFunc("removeGoodItems()");
            }
            
            parseData(data);
            loadMoreGoodsInfo();
        }
    };

    public GoodListFragment(String title, Context context) {
        super(title, context);
    }

    public GoodListFragment() {
    }

    /**
     * Makes this fragment the page's script object, opens the list page, and registers for login
     * events under TAG, the same key goToOrder sends as login_type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setJavaScriptObject(this);
        setUrl("file:///android_asset/story/good_list.html");
        openUrl("file:///android_asset/story/good_list.html");
        UserUtils.getInstance().registerLoginListener(TAG, this);
        return v;
    }

    /**
     * jsonId is the list position the page received as a DisplayItem id; mobile_body goes out as
     * IMG_LIST, which GoodDetailActivity parses as a JSON array.
     */
    @JavascriptInterface
    public void goToDetail(int jsonId) {
        Intent in = new Intent(getActivity(), GoodDetailActivity.class);
        in.putExtra("IMG_LIST", mGoodList.get(jsonId).getMobile_body());
        in.putExtra("PRICE", mGoodList.get(jsonId).getGoods_price());
        in.putExtra("TITLE", mGoodList.get(jsonId).getGoods_name());
        getActivity().startActivity(in);
    }

    /**
     * When logged in, opens CreateOrderActivity with the whole good serialised to JSON; otherwise
     * it stores the position in jsonID and opens login, and onLogin completes the order.
     */
    @JavascriptInterface
    public void goToOrder(int jsonId) {
        try {
            if (UserUtils.getInstance().isUserLogin()) {
                Intent in = new Intent(getActivity(), CreateOrderActivity.class);
                in.putExtra("para_type", 1); // 商品列表
                in.putExtra("para_data", JSON.toJSONString(mGoodList.get(jsonId)));
                getActivity().startActivity(in);
            } else {
                jsonID = jsonId;
                Intent in = new Intent(getActivity(), LoginActivity.class);
                in.putExtra("login_type", TAG);
                getActivity().startActivity(in);
            }

        } catch (NumberFormatException e) {
            Log.e("CT", " Ex goToOrder : " + e);
        }
    }

    private void initGoodList() {
        OrderInterface.getInstance().getGoodsList(mNetLst);
    }

    /**
     * Expects {status, response}, where response is itself a JSON string holding goods_list;
     * status 1 with three goods replaces mGoodList with those three. Any other status leaves the
     * list unchanged, which after onStart means empty, and parse errors are only logged.
     */
    private void parseData(String data) {
        try {
            JSONObject jobj = JSONObject.parseObject(data);
            int mStatusCode = jobj.getInteger("status");
            String mResponse = jobj.getString("response");
            
            if (1 == mStatusCode) {
                String list = JSONObject.parseObject(mResponse).getString("goods_list");
                List<GoodItem> tmpList = JSON.parseArray(list, GoodItem.class);
                if (tmpList != null) {
                    mGoodList.clear();
                    mGoodList.addAll(tmpList);
                }
            }
        } catch (Exception e) {
            Log.e("CT", "Ex onMsgReceive :" + e);
        }
    }

    /**
     * Copies goods from mIndex up to LOAD_NUM further, capped at the list size; with 7 goods and
     * mIndex 5, max is min(10, 7) = 7, so positions 5 and 6 are sent and mIndex becomes 7.
     */
    private ArrayList<DisplayItem> createJsonArray() {
        ArrayList<DisplayItem> array = new ArrayList<DisplayItem>();

        int max = Math.min(mIndex + LOAD_NUM, mGoodList.size());
        for (int i = mIndex; i < max; i++) {
            DisplayItem item = new DisplayItem();
            item.setTitle(mGoodList.get(i).getGoods_name());
            // The id is the list position, which the page hands back to goToDetail and goToOrder.
            item.setId(i);
            item.setMaterial(mGoodList.get(i).getMaterial());
            item.setSize(mGoodList.get(i).getSize());
            item.setPrice("\uFFE5" + mGoodList.get(i).getGoods_price());
            item.setPhoto(mGoodList.get(i).getMobile_img());
            array.add(item);
        }
        mIndex = max;
        return array;
    }

    /**
     * An empty list shows the data-error view instead; otherwise the next batch is wrapped as
     * {list: [...]} and passed to the page's loadGoodItems.
     */
    private void loadMoreGoodsInfo() {
        try {
            if (mGoodList == null || mGoodList.size() == 0) {
                showDataError();
                return;
            }

            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(createJsonArray());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", jsonArray);

            if(web != null){
                web.invokeJsFunc("loadGoodItems(" + jsonObject.toJSONString() + ")");
            }

        } catch (Exception e) {
            Log.e("CT", "Ex loadGoodsInfo : " + e);
        }
    }

    /**
     * The subset of a good's fields that the page shows in one list entry.
     */
    class DisplayItem {
        private int id;
        private String title;
        private String material;
        private String size;
        private String price;
        private String photo;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMaterial() {
            return material;
        }

        public void setMaterial(String material) {
            this.material = material;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getPhoto() {
            return photo;
        }

        public void setPhoto(String photo) {
            this.photo = photo;
        }

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Only the list page starts a fetch; any other finished URL just stops the refresh
        // indicator.
        if (url.endsWith("good_list.html")) {
            initGoodList();
        } else {
            clearRefresh();
        }
    }
    
    /**
     * 用户调登陆成功后回调
     */
    @Override
    public void onLogin() {
        Intent in = new Intent(getActivity(), CreateOrderActivity.class);
        in.putExtra("para_type", 1); // 商品列表
        // jsonID is the position goToOrder saved before sending the user to log in.
        in.putExtra("para_data", JSON.toJSONString(mGoodList.get(jsonID)));
        getActivity().startActivity(in);
    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onRefresh() {
        // Shows the spinner, then reloads the page; the fetch and list reset follow from
        // onPageFinished.
        handler.post(new Runnable() {

            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        openUrl("file:///android_asset/story/good_list.html");
    }

    @Override
    public void onScrollBottom() {
        // Does nothing once every good has been sent, so the spinner never appears with nothing
        // left to load.
        if (mIndex < mGoodList.size()) {
            
            handler.post(new Runnable() {

                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
            
            loadMoreGoodsInfo();
        }
    }

    @JavascriptInterface
    public void loadMoreDataResult() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }
    
    
    /**
     * Used by the network callbacks; posting through the handler moves the spinner change onto the
     * handler's thread.
     */
    private void clearRefresh(){
        handler.post(new Runnable() {

            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

}
