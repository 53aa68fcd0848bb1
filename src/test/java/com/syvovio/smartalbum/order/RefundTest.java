/*
 * Drives a refund through the order screens against the replacement server. A signed-in member
 * buys two of goods "101" and the order is moved to state "20". The order list's first operation
 * opens the refund request screen, and the submitted request is then read back from the refund
 * list. Cancelling it from the refund list clears the order's is_refund flag on the server, and
 * the reloaded list then reports refund_state "6" instead of "2".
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
import static com.syvovio.smartalbum.order.ShopTesting.signIn;
import static org.junit.Assert.assertEquals;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ShopApi;

@RunWith(RobolectricTestRunner.class)
public class RefundTest {

    @Test
    public void refundRequestIsListedAndCanBeCancelled() throws Exception {
        signIn();
        String sn = buy("101", 2, addAddress("张三", "13912345678"));
        ShopApi.setState(sn, "20");   // paid, not made yet
        MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        WebView ordersWeb = orders.findViewById(R.id.web_view);
        pageLoaded(ordersWeb);
        // The first load's items are awaited before any operation, so the order page has produced
        // its list before its operation is called; the list itself is not checked here.
        items(ordersWeb);
        // The operation arrives off the main thread, as a page bridge call would, and fromPage
        // then drains the main looper so the started refund screen is recorded for next.
        fromPage(() -> orders.onOperation(0));

        OrderRefundRequestActivity request = next(orders, OrderRefundRequestActivity.class);
        waitFor(() -> request.findViewById(R.id.btn_commit).isEnabled());
        // Read only after the commit button is enabled, so the amount shown is the screen's loaded
        // value and not its initial text.
        assertEquals("¥104.00", ((TextView) request.findViewById(R.id.tv_amount)).getText().toString());
        ((EditText) request.findViewById(R.id.et_reason)).setText("照片选错了");
        request.findViewById(R.id.btn_commit).performClick();
        // Finishing is the sign that the submission came back, so the refund list built next
        // already holds the request.
        waitFor(request::isFinishing);

        MyRefundOrderActivity refunds = Robolectric.buildActivity(MyRefundOrderActivity.class).setup().get();
        WebView web = refunds.findViewById(R.id.web_view);
        pageLoaded(web);
        JSONObject refund = items(web).getJSONObject(0);
        assertEquals("2", refund.getString("refund_state"));
        assertEquals(sn, refund.getString("order_sn"));
        assertEquals("104.00", refund.getString("refund_amount"));
        assertEquals("照片选错了", refund.getString("buyer_message"));

        fromPage(() -> refunds.onOperation(0));
        confirm();
        // Waits on the server's copy of the order because the cancel travels over the network; the
        // pageLoaded after it tags the current script so items waits for the reloaded list.
        waitFor(() -> "0".equals(ShopApi.order(sn).data.getString("is_refund")));
        pageLoaded(web);
        assertEquals("6", items(web).getJSONObject(0).getString("refund_state"));
    }
}
