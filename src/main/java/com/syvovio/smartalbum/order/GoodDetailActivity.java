/*
 * Shows one product's detail page in a WebView built from a bundled HTML asset. onCreate first
 * reads the image list, price and title from the launching Intent into fields, then loads the
 * page. When loading finishes, those fields are packed into one JSON object and handed to the
 * page's loadGoodDetail function. initDetails must run before the page finishes loading, because
 * loadDetails reads the fields it fills. Page script can close the activity through onExit.
 */
package com.syvovio.smartalbum.order;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.tools.NetUtil;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GoodDetailActivity extends BaseActivity {

    WebView mWeb;

    /**
     * Filled by initDetails from the TITLE extra and read by loadDetails; stays null if the extra
     * is absent.
     */
    String mGoodTitle = null;
    /**
     * Holds the value strings of IMG_LIST entries whose type is image, in array order.
     */
    List<String> mImgList = new ArrayList<String>();
    String mPrice = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_detail);
        mWeb = (WebView) this.findViewById(R.id.myweb);
        
        initWebSettings();
        initDetails();
        // onPageFinished runs after the page loads, so the page's script functions exist by the
        // time loadDetails calls them.
        mWeb.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadDetails();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

        });
        mWeb.setWebChromeClient(new WebChromeClient() {
        });

        // Page script reaches this activity under its simple class name, which is how it calls
        // onExit.
        mWeb.addJavascriptInterface(this, getClass().getSimpleName());
        mWeb.loadUrl("file:///android_asset/story/good_details.html");

    }
    
    
    /**
     * Enables JavaScript and DOM storage, chooses the cache mode from network availability, and
     * switches the view to software rendering.
     */
    @SuppressLint("NewApi")
    private void initWebSettings() {
        WebSettings set = mWeb.getSettings();
        set.setJavaScriptEnabled(true);

        // With network, normal cache rules apply; offline, cached copies are used even if stale,
        // with the network as fallback.
        if (NetUtil.canUseNet(this)) {
            set.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            set.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // setMediaPlaybackRequiresUserGesture exists from API 17, which is what the check against
        // 16 guards.
        if (Build.VERSION.SDK_INT > 16) {
            set.setMediaPlaybackRequiresUserGesture(false);
        }

        set.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= 11) {
            mWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mWeb.addJavascriptInterface(this, getClass().getSimpleName());
    }
    

    /**
     * Parses IMG_LIST as a JSON array of objects with type and value keys; for example
     * [{"type":"image","value":"a.jpg"},{"type":"text","value":"x"}] leaves mImgList holding only
     * a.jpg. A malformed array or an entry without a type key throws, and the catch shows a toast
     * and finishes the activity.
     */
    private void initDetails() {
        try {
            String ret = getIntent().getStringExtra("IMG_LIST");
            JSONArray jsonArray = JSONObject.parseArray(ret);


            mImgList.clear();
            for(int i = 0; i < jsonArray.size(); i++)
            {
                String tmp = jsonArray.get(i).toString();
                JSONObject jsonObj = JSONObject.parseObject(tmp);
                if(jsonObj.getString("type").equalsIgnoreCase("image"))
                {
                    mImgList.add(jsonObj.getString("value"));
                }
            }

            // PRICE gets a yen sign in front; a missing extra yields the text "¥null" through
            // string concatenation.
            mPrice = "¥" + getIntent().getStringExtra("PRICE");
            mGoodTitle = getIntent().getStringExtra("TITLE");
        } catch (Exception e) {
            Log.e("CT", "Ex initDetails : " + e);
            MyToast.show(mContext, "商品已下架或缺少商品详情");
            finish();
        }
    }


    /**
     * Builds {title, price, goodlist} with the image array as goodlist and inlines it as an object
     * literal in the loadGoodDetail call; failures are only logged.
     */
    private void loadDetails() {
        try {
            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(mImgList);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", mGoodTitle);
            jsonObject.put("price", mPrice);
            jsonObject.put("goodlist", jsonArray);
            mWeb.loadUrl("javascript:loadGoodDetail(" + jsonObject.toJSONString() + ")");
        } catch (Exception e) {
            Log.e("CT", "Ex loadDetails : " + e);
        }
    }

    /**
     * Runs on the WebView's script thread when the page asks to leave; finish closes the activity.
     */
    @JavascriptInterface
    public void onExit() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking relies on onResume and onPause being paired for each
        // activity.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
