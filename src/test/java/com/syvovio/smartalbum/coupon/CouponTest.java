/*
 * Covers the coupon screen opened from an order: an expired voucher appears in the invalid tab
 * together with the member's own share code, a friend's invitation code claims a voucher that
 * appears in the valid tab, and tapping that voucher returns its id to the caller. Each tab is a
 * StoryCouponFrag with its own web view, so the test reads the scripts recorded on each page after
 * pageFinished. The voucher list held by the server decides what is expected on screen and in the
 * result.
 */
package com.syvovio.smartalbum.coupon;

import static com.syvovio.smartalbum.message.MsgTestSupport.arg;
import static com.syvovio.smartalbum.message.MsgTestSupport.pageFinished;
import static com.syvovio.smartalbum.message.MsgTestSupport.script;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.storysquare.SquarePagerAdapter;
import com.syvovio.smartalbum.storysquare.StoryTestSupport;
import com.syvovio.smartalbum.user.TestUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.CouponApi;
import stubserver.ReplacementServer;
import stubserver.UserApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoryTestSupport.RecordingWebView.class)
public class CouponTest {

    /** A friend's invitation code gives a voucher: listed as valid, and picked for an order. */
    @Test
    public void claimedCouponListedAndPicked() {
        ReplacementServer.start();
        ReplacementServer.reset();
        // The friend exists only on the server; the only use of that account is to supply the
        // invitation code typed in below.
        String friend = UserApi.signedIn("13900139000", "abc123").getString("member_id");
        String me = TestUsers.signIn(RuntimeEnvironment.getApplication(), "13800138000").getString("member_id");
        // This voucher is expected under the invalid tab with its title, as the assertion below
        // checks.
        CouponApi.give(me, "过期券", "5.00", "20.00", -1);
        // With from=order the screen behaves as a picker, and the goods amount of 100 is passed in
        // for choosing.
        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class, new Intent()
                .putExtra("from", "order").putExtra("goodsAmount", 100f)).setup().get();
        ViewPager pager = coupons.findViewById(R.id.pager);
        SquarePagerAdapter<?> tabs = (SquarePagerAdapter<?>) pager.getAdapter();
        // Tab 0 holds the valid vouchers and tab 1 the invalid ones.
        StoryCouponFrag valid = (StoryCouponFrag) tabs.getItem(0);
        StoryCouponFrag invalid = (StoryCouponFrag) tabs.getItem(1);
        WebView invalidWeb = invalid.getView().findViewById(R.id.web_view);
        // The page only receives its data after a finished load, so this must come before the
        // scripts are read.
        pageFinished(invalidWeb);
        JSONArray old = arg(script(invalidWeb, "loadDataItems")).getJSONArray("list");
        assertEquals("过期券", old.getJSONObject(0).getString("title"));
        // The regex keeps just what lies between the parentheses, e.g. setShareCode("X") becomes
        // "X", which is compared with the member's code in quotes.
        assertEquals("\"" + CouponApi.code(me) + "\"", script(invalidWeb, "setShareCode").replaceAll(".*\\((.*)\\)", "$1"));

        ((EditText) coupons.findViewById(R.id.code_edt)).setText(CouponApi.code(friend));
        coupons.findViewById(R.id.get_btn).performClick();
        // Claiming is asynchronous, so the test polls the server until it holds one voucher for
        // this member.
        waitFor(() -> CouponApi.vouchers(me, 1).size() == 1);
        WebView validWeb = valid.getView().findViewById(R.id.web_view);
        pageFinished(validWeb);
        JSONArray list = arg(script(validWeb, "loadDataItems")).getJSONArray("list");
        assertEquals(CouponApi.INVITE_TITLE, list.getJSONObject(0).getString("title"));

        // the page's tap on it: id, price, limit
        valid.useCoupon(list.getJSONObject(0).getIntValue("id"), 10, 50f);
        assertTrue(coupons.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(coupons).getResultCode());
        // The result carries the chosen voucher's id under couponid, and it must match the one the
        // server stored.
        assertEquals(CouponApi.vouchers(me, 1).get(0).id, shadowOf(coupons).getResultIntent().getIntExtra("couponid", 0));
    }
}
