/*
 * Robolectric tests of the shop's order screens against the stub ShopApi and CouponApi. setUp
 * signs in a member and adds an address, and the list tests pass that address to buy to create
 * orders directly. The tests drive the web pages by calling the page's JavaScript interface, or
 * activity methods wrapped in fromPage. They follow each started screen with next and compare what
 * the stub stored: order_amount, order_state, goods count, voucher use and deletion. States are
 * plain strings: a new order is stored as "10", the tests set "30" for a dispatched order, receipt
 * leads to "40" and cancelling to "0".
 */
package com.syvovio.smartalbum.order;

import static com.syvovio.smartalbum.image.TestMedia.waitFor;
import static com.syvovio.smartalbum.order.ShopTesting.addAddress;
import static com.syvovio.smartalbum.order.ShopTesting.buy;
import static com.syvovio.smartalbum.order.ShopTesting.confirm;
import static com.syvovio.smartalbum.order.ShopTesting.fromPage;
import static com.syvovio.smartalbum.order.ShopTesting.items;
import static com.syvovio.smartalbum.order.ShopTesting.next;
import static com.syvovio.smartalbum.order.ShopTesting.pageLoaded;
import static com.syvovio.smartalbum.order.ShopTesting.pay;
import static com.syvovio.smartalbum.order.ShopTesting.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.CouponApi;
import stubserver.ShopApi;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    private String member;
    private String address;

    @Before
    public void setUp() throws Exception {
        member = signIn();
        address = addAddress("张三", "13912345678");
    }

    @Test
    public void orderFromTheGoodsListIsStoredWithItsAmountAndStaysUnpaid() throws Exception {
        CouponApi.Voucher voucher = CouponApi.give(member, "新人券", "10.00", "50.00", 30);
        GoodListActivity goods = Robolectric.buildActivity(GoodListActivity.class).setup().get();
        WebView web = goods.findViewById(R.id.web_view);
        pageLoaded(web);
        // Goods reach the page through a loadGoodItems call, so waiting for that script means
        // goods exist before goToOrder(0) picks the first.
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("loadGoodItems("));
        ((GoodListFragment) shadowOf(web).getJavascriptInterface("GoodListFragment")).goToOrder(0);

        CreateOrderActivity create = next(goods, CreateOrderActivity.class);
        TextView amount = create.findViewById(R.id.tv_amount);
        waitFor(() -> "¥99.00".equals(amount.getText().toString()));   // 99.00 + 10.00 freight - 10.00
        create.findViewById(R.id.layout_add).performClick();
        // Adding one raises the count to 2: 2 × 99.00 + 10.00 freight − 10.00 = 198.00. The dialog
        // must also be gone before the order is created.
        waitFor(() -> "¥198.00".equals(amount.getText().toString())
                && !ShadowDialog.getLatestDialog().isShowing());   // step 1's hashes for two are back
        create.findViewById(R.id.layout_create).performClick();
        // pay confirms the payment for the order just created.
        pay(create);

        assertTrue(create.isFinishing());
        assertEquals(WXPayEntryActivity.class.getName(),   // and no pay success screen after it
                shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        // The member has exactly this one order, so index 0 is it.
        ShopApi.Order order = ShopApi.orders(member).get(0);
        assertEquals("198.00", order.data.getString("order_amount"));
        assertTrue(voucher.used);
        // The quantity of 2 comes from the add click.
        assertEquals("2", order.data.getJSONArray("extend_order_goods").getJSONObject(0).getString("goods_num"));
        assertEquals("张三", order.data.getJSONObject("extend_order_common").getString("reciver_name"));
        // The order keeps state "10" after this pay step.
        assertEquals("10", order.data.getString("order_state"));
    }

    @Test
    public void filterShowsOnlyItsState() throws Exception {
        String unpaid = buy("101", 1, address);
        // Only the second order is moved to "30", so exactly one order keeps the state of a new
        // order.
        ShopApi.setState(buy("102", 1, address), "30");
        MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        WebView web = orders.findViewById(R.id.web_view);
        pageLoaded(web);
        // Without a filter, both orders are listed.
        assertEquals(2, items(web).size());

        orders.findViewById(R.id.img_arrow).performClick();
        // The filter dialog's unpaid entry also renames the screen's title.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_unPay).performClick();
        assertEquals("待付款", ((TextView) orders.findViewById(R.id.center_text)).getText().toString());
        // Choosing a filter reloads the page, so the test waits for it again before reading the
        // items.
        pageLoaded(web);
        JSONArray shown = items(web);
        assertEquals(1, shown.size());
        // Only the order left at "10" remains.
        assertEquals(unpaid, shown.getJSONObject(0).getString("order_sn"));
    }

    @Test
    public void cancelReceiveAndDeleteChangeTheStoredOrder() throws Exception {
        String a = buy("101", 1, address);
        String b = buy("102", 1, address);
        ShopApi.setState(b, "30");
        MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        WebView web = orders.findViewById(R.id.web_view);
        pageLoaded(web);
        items(web);

        fromPage(() -> orders.goToDetail(1));   // a, unpaid
        OrderDetailActivity detail = next(orders, OrderDetailActivity.class);
        assertEquals("待付款", ((TextView) detail.findViewById(R.id.tv_order_status)).getText().toString());
        // An unpaid order shows its countdown timer.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_timer).getVisibility());
        assertEquals("¥0.00", ((TextView) detail.findViewById(R.id.tv_designfee)).getText().toString());
        detail.findViewById(R.id.btn_center).performClick();
        // The centre button asks for confirmation first, and only then is the order cancelled and
        // the detail screen closed.
        confirm();
        waitFor(detail::isFinishing);
        // Cancelling stores state "0".
        assertEquals("0", ShopApi.order(a).data.getString("order_state"));

        fromPage(() -> orders.onOperation(0));   // b, dispatched: confirm receipt
        confirm();
        // Confirming receipt moves the dispatched order to "40".
        waitFor(() -> "40".equals(ShopApi.order(b).data.getString("order_state")));

        // The list is reloaded so position 1 again points at a, now cancelled.
        pageLoaded(web);
        items(web);
        fromPage(() -> orders.goToDetail(1));
        OrderDetailActivity canceled = next(orders, OrderDetailActivity.class);
        // On a cancelled order the left button deletes it, once the dialog is confirmed.
        canceled.findViewById(R.id.btn_left).performClick();
        confirm();
        waitFor(() -> ShopApi.order(a).deleted);
    }

    @Test
    public void paidAnswerOpensThePaySuccessScreen() throws Exception {
        String sn = buy("103", 1, address);
        MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        WebView web = orders.findViewById(R.id.web_view);
        pageLoaded(web);
        items(web);
        // The next pay screen is primed with this answer, and the test expects it to be read as
        // paid.
        WXPayEntryActivity.answerNextWith(20481);
        fromPage(() -> orders.onOperation(0));
        pay(orders);
        // That answer alone opens the pay-success screen.
        assertEquals(PaySuccessActivity.class.getName(),
                shadowOf(orders).getNextStartedActivity().getComponent().getClassName());
        // The stored state stays "10", so the success screen does not depend on the stub changing
        // the order.
        assertEquals("10", ShopApi.order(sn).data.getString("order_state"));
    }
}
