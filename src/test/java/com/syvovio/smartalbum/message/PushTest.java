/*
 * Simulates push delivery by broadcasting the push action with a JSON payload, then checks what
 * the app does with it: it stores the message, posts a notification, updates the unread badges on
 * the owner page and the message centre, lists messages of one type, and deletes them. Each test
 * first signs in a fresh user against a reset ReplacementServer, since unread counts are looked up
 * by that member id. push() advances the main looper after each broadcast, so the receiver and any
 * screen refresh have run before the assertions. The last test also follows a coupon redirect from
 * the list into the coupons screen and on to the goods list.
 */
package com.syvovio.smartalbum.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.coupon.CouponActivity;
import com.syvovio.smartalbum.coupon.StoryCouponFrag;
import com.syvovio.smartalbum.order.GoodListActivity;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.storysquare.SquarePagerAdapter;
import com.syvovio.smartalbum.user.TestUsers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.ReplacementServer;

/** Push messages: delivered, stored, notified, counted, listed by type and deleted. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Application context shared by setUp, push() and the assertions.
     */
    private Context app;
    /**
     * The signed-in member id, the receiver the unread counts are looked up by.
     */
    private String me;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReplacementServer.start();
        ReplacementServer.reset();
        me = TestUsers.signIn(app, "13800138000").getString("member_id");
    }

    /** As the push service delivers a pass-through message. */
    private void push(String type, String content) {
        // The message as the push service carries it; only type and content vary between tests.
        JSONObject p = new JSONObject();
        p.put("type", type);
        p.put("title", "通知");
        p.put("content", content);
        p.put("figure", "");
        p.put("redirect_able", false);
        p.put("redirect_url", "");
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
                .setPackage(app.getPackageName()).putExtra("content", p.toJSONString()));
        // Runs main-looper tasks due within the next 300 ms, including delayed ones, so storing
        // and refreshing have finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void pushStoredNotifiedCounted() {
        // A bare activity hosts OwnerFragment, so its tv_count badge can be read.
        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow makes the fragment's view exist before the push arrives.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new OwnerFragment()).commitNow();
        push("3", "新版本可以下载了");
        // One unread message of type "3" is now stored for this member.
        assertEquals(1, new MsgDBHelper(app).getUnreadCountById(me, "3"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push produced exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("1", ((TextView) main.findViewById(R.id.tv_count)).getText().toString());

        MessageActivity centre = Robolectric.buildActivity(MessageActivity.class).setup().get();
        TextView num = centre.findViewById(R.id.tv_system_num);
        assertEquals("1", num.getText().toString());
        assertEquals("新版本可以下载了", ((TextView) centre.findViewById(R.id.tv_system_msg)).getText().toString());
        // The second push must update the already open centre and owner badge without recreating
        // them.
        push("3", "第二条");
        assertEquals("2", num.getText().toString());
        assertEquals("2", ((TextView) main.findViewById(R.id.tv_count)).getText().toString());
    }

    @Test
    public void listByTypeAndDelete() {
        // Two type "3" messages and one of type "1", so the list must filter by type.
        push("3", "第一条");
        push("3", "第二条");
        push("1", "订单已发货");
        MessageActivity centre = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ((View) centre.findViewById(R.id.tv_system_msg).getParent().getParent()).performClick();
        // Clicking the system row starts the list with MSG_TYPE "3".
        Intent toList = shadowOf(centre).getNextStartedActivity();
        assertEquals("3", toList.getStringExtra("MSG_TYPE"));
        MsgListActivity list = Robolectric.buildActivity(MsgListActivity.class, toList).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = list.findViewById(R.id.web_view);
        // The list page is a local asset.
        assertEquals("file:///android_asset/story/msg_list_common.html", shadowOf(web).getLastLoadedUrl());
        // After the load callback, the last loaded URL is a javascript: call whose JSON argument
        // lies between the first '(' and the last ')'.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        String js = shadowOf(web).getLastLoadedUrl();
        JSONArray shown = JSON.parseObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONArray("list");
        assertEquals(2, shown.size());
        // The newest message comes first.
        assertEquals("第二条", shown.getJSONObject(0).getString("content"));
        // Opening the list marked its messages read.
        assertEquals(0, new MsgDBHelper(app).getUnreadCountById(me, "3"));

        // the page's delete: the checked ids
        list.deleteMessage(1, "[\"" + shown.getJSONObject(0).getString("id") + "\"]");
        shadowOf(Looper.getMainLooper()).idle();
        MsgDBHelper db = new MsgDBHelper(app);
        // One type "3" message remains, and the type "1" message is untouched.
        assertEquals(1, db.queryById(me, "3").getCount());
        assertEquals(1, db.queryById(me, "1").getCount());
        // After deleting, the list is sent to the page again.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:moreList("));

        // a "coupon" redirect opens the coupons, where using one leads on to the goods
        list.onRedirect("领券", "coupon");
        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        StoryCouponFrag valid = (StoryCouponFrag) ((SquarePagerAdapter<?>) ((ViewPager) coupons
                .findViewById(R.id.pager)).getAdapter()).getItem(0);
        valid.useCoupon(1, 10, 50f);
        // Using a coupon starts the goods list.
        assertEquals(GoodListActivity.class.getName(),
                shadowOf(coupons).getNextStartedActivity().getComponent().getClassName());
    }
}
