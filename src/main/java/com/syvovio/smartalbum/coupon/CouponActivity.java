/*
 * Shows the user's coupons in two swipeable tabs, usable and unusable, each a StoryCouponFrag, and
 * lets the user claim a coupon by typing an invitation code. The launching intent's from,
 * goodsAmount and currentID extras are copied into public fields that the fragments read through
 * getActivity. A claim goes through CouponInterface, and on status 1 the usable tab is refreshed.
 * Activity results are forwarded to the social SDK's single sign-on handler so sharing logins can
 * finish.
 */
package com.syvovio.smartalbum.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.storysquare.BaseStoryFragment;
import com.syvovio.smartalbum.storysquare.SquarePagerAdapter;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.widget.MyToast;
import com.syvovio.smartalbum.widget.NoScrollViewPager;
import com.syvovio.smartalbum.widget.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends FragmentActivity {
    private NoScrollViewPager viewPager;
    private PagerSlidingTabStrip mTabPager;
    private SquarePagerAdapter<BaseStoryFragment> adapter;
    private List<BaseStoryFragment> fragments;
    private Button getCouponBtn;
    private EditText codeEdt;

    /**
     * Read by StoryCouponFrag: fromAT picks order mode ("order") or goods-list mode ("owner") in
     * useCoupon, and goodsAmount must reach a coupon's limit before that coupon is returned.
     */
    public String fromAT;
    public float goodsAmount;
    public float currentID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        initView();
        fromAT = getIntent().getStringExtra("from");
        // Defaults to -1 when the extra is absent, so in order mode no coupon with a non-negative
        // limit can be chosen.
        goodsAmount = getIntent().getFloatExtra("goodsAmount", -1);
        // Read as an int extra defaulting to 0 and widened to float.
        currentID = getIntent().getIntExtra("currentID", 0);
        // Must follow initView, because the listeners use getCouponBtn and codeEdt, which are
        // assigned there.
        setListener();
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initView() {
        TextView titleTv = (TextView) findViewById(R.id.center_text);
        titleTv.setText(getString(R.string.coupon_title));
        viewPager = (NoScrollViewPager) findViewById(R.id.pager);
        mTabPager = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        fragments = new ArrayList<>();
        // Index 0 must stay the usable tab, because getCoupon refreshes fragments.get(0) after a
        // successful claim.
        fragments.add(new StoryCouponFrag("有效券", CouponActivity.this, StoryCouponFrag.STATE_USEABLE));
        fragments.add(new StoryCouponFrag("无效券", CouponActivity.this, StoryCouponFrag.STATE_DISABLE));
        FragmentManager fm = getSupportFragmentManager();
        adapter = new SquarePagerAdapter<>(fm, fragments);
        adapter.refreshData(fragments);
        // With two tabs this is 1, so the neighbouring page stays alive and its WebView is not
        // rebuilt on swipe.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);
        viewPager.setAdapter(adapter);
        mTabPager.setViewPager(viewPager);
        getCouponBtn = (Button) findViewById(R.id.get_btn);
        codeEdt = (EditText) findViewById(R.id.code_edt);
    }

    private void setListener() {
        findViewById(R.id.layout_top_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CouponActivity.this.finish();
            }
        });
        getCouponBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCoupon(codeEdt.getText().toString());
            }
        });
    }

    private void getCoupon(String invitation_code) {
        // Only codes of exactly 10 characters are sent; an empty code or one of any other length
        // shows a hint toast and makes no request.
        if (TextUtils.isEmpty(invitation_code) || invitation_code.length() != 10) {
            MyToast.show(CouponActivity.this, getString(R.string.coupon_code));
            return;
        }
        CouponInterface.getInstance().getInvitationCoupon(invitation_code, new NetInterface.NetListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSignError() {

            }

            @Override
            public void onNetError() {

            }

            @Override
            public void onMsgReceive(String data) {
                // These defaults survive a parse failure: statusCode 0 and an empty message mean
                // no toast and no refresh. Because response is read before message, a reply
                // without a response key also leaves message empty.
                int statusCode = 0;
                String message = "";
                try {
                    JSONObject jobj = new JSONObject(data);
                    statusCode = jobj.getInt("status");
                    jobj.getString("response");
                    message = jobj.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(message)) {
                    MyToast.show(CouponActivity.this, message);
                }
                // Status 1 means the claim succeeded, so the usable list reloads to show the new
                // coupon.
                if (statusCode == 1) {
                    if (fragments.get(0) != null) {
                        ((StoryCouponFrag) fragments.get(0)).onRefresh();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Looks up the SSO handler registered for this request code and passes the result on to
        // it; with no matching handler only the default handling happens.
        UMSocialService mController = UMServiceFactory
                .getUMSocialService("com.syvovio.smartalbum");

        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
