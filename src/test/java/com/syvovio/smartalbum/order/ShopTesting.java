/*
 * Helpers for the shop tests drive the app's own network interfaces and screens against the
 * replacement server, blocking on each asynchronous reply so tests read as straight steps. WebView
 * pages are read through the JavaScript their screen evaluates: pageLoaded remembers the script
 * seen so far and fires onPageFinished, and items waits for a different moreOrderItems(...) call
 * and parses its JSON argument. signIn must run first, since it clears the server data that
 * addAddress and buy then write into. fromPage, next, confirm and pay move between pages,
 * activities, dialogs and the cashier the way a page or user would.
 */
package com.syvovio.smartalbum.order;

import static com.syvovio.smartalbum.image.TestMedia.waitFor;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.address.AddressInfo;
import com.syvovio.smartalbum.address.AddressInterface;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.user.TestUsers;
import com.syvovio.smartalbum.wxapi.WXPayEntryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ReplacementServer;

/** Helpers of the shop tests: a signed-in member, pages, orders, the cashier and dialogs. */
public final class ShopTesting {

    private ShopTesting() {
    }

    /** Clears the server replacement's data and signs a member in; returns the member id. */
    public static String signIn() {
        ReplacementServer.start();
        ReplacementServer.reset();
        return TestUsers.signIn(RuntimeEnvironment.getApplication(), "13800138000").getString("member_id");
    }

    /**
     * The page is loaded: what the WebView's client is told when a page finishes. The script run
     * before is kept on the view's tag, so items() waits for a new call.
     */
    public static void pageLoaded(WebView web) {
        // Idling first lets anything the screen queued run, so the URL and script read below are
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        // The script is kept as an object, and items compares it with != by reference, so a later
        // script counts as new even when its text is identical; the tag is null when nothing has
        // run yet.
        web.setTag(shadowOf(web).getLastEvaluatedJavascript());
        // onPageFinished is called on the screen's client by hand with the last loaded URL, which
        // is what makes the screen start scripting its page.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    /** The items of the page's latest moreOrderItems(...) call after the page was loaded. */
    public static JSONArray items(WebView web) throws Exception {
        waitFor(() -> {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // Keeps waiting while nothing has run, while the last script is still the one tagged
            // by pageLoaded, or while it is some other function's call.
            return js != null && js != web.getTag() && js.startsWith("moreOrderItems(");
        });
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Drops the function name and the last character, the closing parenthesis; for example
        // moreOrderItems({"list":[…]}) leaves {"list":[…]}, whose list array is returned. The
        // argument must be one JSON object with nothing after it.
        return JSON.parseObject(js.substring("moreOrderItems(".length(), js.length() - 1)).getJSONArray("list");
    }

    /** The page calls its JS object from its own thread. */
    public static void fromPage(Runnable call) throws Exception {
        // The call runs on its own thread and is joined, so it has finished before the main looper
        // is idled to run what it posted; an exception thrown inside it ends only that thread and
        // does not fail the test by itself.
        Thread t = new Thread(call);
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the pay SDK to start the cashier, runs it and gives its answer back. */
    public static void pay(Activity payer) throws Exception {
        // Peeking leaves the intent queued, so getNextStartedActivityForResult below takes the
        // same cashier intent once it has appeared.
        waitFor(() -> shadowOf(payer).peekNextStartedActivityForResult() != null && WXPayEntryActivity.class.getName()
                .equals(shadowOf(payer).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        ShadowActivity.IntentForResult started = shadowOf(payer).getNextStartedActivityForResult();
        WXPayEntryActivity cashier = Robolectric.buildActivity(WXPayEntryActivity.class, started.intent).setup().get();
        // The payer receives the cashier's result code and data as an activity result, so it sees
        // the cashier's outcome without a real activity stack.
        shadowOf(payer).receiveResult(started.intent, shadowOf(cashier).getResultCode(), shadowOf(cashier).getResultIntent());
    }

    /** Adds an address through the app's AddressInterface; returns its id. */
    public static String addAddress(String name, String phone) throws Exception {
        // A one-element array lets the anonymous listener store the reply while this thread polls
        // for it.
        final String[] reply = new String[1];
        AddressInterface.getInstance().addAddress(name, phone, "36", "37", "北京市北京市东城区", "长安街1号",
                new Listener() {
                    @Override
                    public void onMsgReceive(String data) {
                        reply[0] = data;
                    }
                });
        waitFor(() -> reply[0] != null);
        return JSON.parseObject(reply[0]).getJSONObject("response").getString("address_id");
    }

    /** Orders goods through the app's OrderInterface (both buy steps); returns the order sn. */
    public static String buy(String goodsId, int count, String addressId) throws Exception {
        final String[] reply = new String[1];
        OrderInterface.getInstance().createOrderStep1(goodsId, count, new Listener() {
            @Override
            public void onMsgReceive(String data) {
                reply[0] = data;
            }
        });
        waitFor(() -> reply[0] != null);
        // Step one's response carries vat_hash and freight_hash, which step two must send back;
        // only the address id is set on the AddressInfo.
        JSONObject step1 = JSON.parseObject(reply[0]).getJSONObject("response");
        AddressInfo address = new AddressInfo();
        address.setAddress_id(addressId);
        // The slot is shared by both steps; without clearing it the second wait would return at
        // once with step one's reply.
        reply[0] = null;
        OrderInterface.getInstance().createOrderStep2(goodsId, count, address, step1.getString("vat_hash"),
                step1.getString("freight_hash"), 0, new Listener() {
                    @Override
                    public void onMsgReceive(String data) {
                        reply[0] = data;
                    }
                });
        waitFor(() -> reply[0] != null);
        return JSON.parseObject(reply[0]).getJSONObject("response").getString("order_sn");
    }

    /** Starts the activity the given one started last, with that intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Taking the intent removes it from the queue, so a second call sees the activity started
        // after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the confirm button of the dialog shown last. */
    public static void confirm() {
        // A dialog holding btn_confirm must have been shown; otherwise d or the found button is
        // null and the click throws.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * Ignores onStart and fails the test on a network or sign error, leaving subclasses only
     * onMsgReceive to implement.
     */
    private abstract static class Listener implements NetInterface.NetListener {
        @Override
        public void onStart() {
        }

        @Override
        public void onNetError() {
            fail("net error");
        }

        @Override
        public void onSignError() {
            fail("sign error");
        }
    }
}
