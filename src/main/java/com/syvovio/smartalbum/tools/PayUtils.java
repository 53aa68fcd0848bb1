/*
 * One static call builds the bill from an OrderItem and passes it with PAY_APP_ID to
 * CHGetPayCfg.getPayCfg. Nothing is returned here.
 */
package com.syvovio.smartalbum.tools;

import android.app.Activity;
import android.util.Log;

import com.syvovio.pay.CHGetPayCfg;
import com.syvovio.smartalbum.data.URLData;
import com.syvovio.smartalbum.order.OrderItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * Starts paying an order: builds the bill the pay SDK takes and asks it for the pay modes. The
 * SDK's cashier answers through the activity's onActivityResult (request 0), which hands it to
 * OrderUtil.onPayResult.
 */
public class PayUtils {
	/** The app's key at the pay host. */
	private static final String PAY_APP_ID = "YOUR_PAY_APP_KEY";

	/**
	 * The bill: amount in cents (order_amount "99.50" gives 9950), order_no the order's sn, the
	 * sign URL, and display {name, contents [{count}]}. Values that don't parse leave the bill
	 * incomplete, and the SDK's own check then refuses it.
	 */
	public static void onPay(Activity activity, OrderItem item) {
		JSONObject bill = new JSONObject();
		try {
			// movePointRight(2) shifts the decimal amount to cents, and intValue drops any further
			// fraction, so "12.345" gives 1234.
			bill.put("amount", new BigDecimal(item.getOrder_amount()).movePointRight(2).intValue());
			bill.put("order_no", item.getOrder_sn());
			bill.put("signurl", URLData.PAY_SIGN_URL);
			JSONObject content = new JSONObject();
			// The goods count must be an integer string: "2" gives 2, while a null or a non-number
			// throws. Keys already put stay in the bill.
			content.put("count", Integer.parseInt(item.getGoods_num()));
			JSONObject display = new JSONObject();
			display.put("name", item.getGoods_name());
			display.put("contents", new JSONArray().put(content));
			bill.put("display", display);
		} catch (Exception e) {
			Log.e("PayUtils", "bill: " + e);
		}
		// The SDK is called even after a failure above, with whatever the bill holds.
		new CHGetPayCfg().getPayCfg(activity, PAY_APP_ID, bill);
	}
}
