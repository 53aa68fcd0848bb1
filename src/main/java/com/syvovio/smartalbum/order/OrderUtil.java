/*
 * Holds string codes for order status, refund state and after-sale type, plus int operation ids
 * and JSON keys. Its parse methods turn server JSON into OrderItem and RefundItem objects,
 * splitting the goods name on spaces into name, size and material. They also format second-based
 * timestamps as local date strings. onPayResult maps payment result codes to toasts, opens the
 * success screen for one code and returns 1 or 2 for two codes.
 */
package com.syvovio.smartalbum.order;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.address.AddressInfo;
import com.syvovio.smartalbum.widget.MyToast;

import java.text.SimpleDateFormat;

public class OrderUtil {
	/**
	 * Order status values, compared as strings.
	 */
	public static final String STATUS_CANCELED = "0";// 已取消
	public static final String STATUS_CREATED = "10";// 已创建，未付款
	public static final String STATUS_PAYED = "20";// 已付款
	public static final String STATUS_DISPATCHED = "30";// 已发货
	public static final String STATUS_RECEIVED = "40";// 已收货
	
	/**
	 * Operation ids for order actions, one per action.
	 */
	public static final int    OPERATION_CANCEL_ORDER = 901;    //取消订单
	public static final int    OPERATION_PAY_ORDER = 902;    //支付
	public static final int    OPERATION_REFUND_REQUEST = 903;    //申请退款
	public static final int    OPERATION_CONFIRM_RECEIVED = 904;    //确认收货
	public static final int    OPERATION_DELETE_ORDER = 905;    //删除订单
	public static final int    OPERATION_SERVICE_REQUEST = 906;    //快速申请售后
	public static final int    OPERATION_BUY_AGAIN = 907;    //再次购买
	
	/**
	 * Refund processing states, as strings.
	 */
	public static final String STATE_WAITING = "2";// 待审核
	public static final String STATE_ADMIN = "3";// 管理员处理
	public static final String STATE_REFUNDED = "4";// 已退款
	public static final String STATE_REJUCT = "5";// 退款关闭
	public static final String STATE_CANCELED = "6";// 退款取消
	public static final String STATE_EXCHANGED = "7";// 已完成换货

	/**
	 * TYPE_RETURN and TYPE_EXCHANGE are what the refund request screen sends as "TYPE".
	 */
	public static final String TYPE_REFUND = "1";// 退款
	public static final String TYPE_RETURN = "2";// 退货
	public static final String TYPE_EXCHANGE = "3";// 换货

	public static final String KEY_ORDER_SN = "order_sn";
	public static final String KEY_ORDER_DETAIL = "order_detail";

	/**
	 * Returns null when the top-level JSON does not parse or the goods list is empty; only the
	 * first goods entry is used. "extend_order_common" and "reciver_info" are used without checks,
	 * so a missing one throws.
	 */
	public static OrderItem parseOrder(String jsonStr) {
		JSONObject jobj = JSONObject.parseObject(jsonStr);
		if (jobj == null) {
			return null;
		}
		OrderItem item = new OrderItem();
		// mall_order
		item.setOrder_id(jobj.getString("order_id"));
		item.setOrder_sn(jobj.getString("order_sn"));
		item.setStore_id(jobj.getIntValue("store_id"));
		item.setStore_name(jobj.getString("store_name"));
		// add_time is in seconds and goes through Integer.parseInt, so it must fit in an int; it
		// is stored as milliseconds, e.g. 1000 becomes 1000000.
		long timestamp = Integer.parseInt(jobj.getString("add_time"));
		item.setAdd_time(timestamp * 1000);
		item.setOrder_time(parseTime(timestamp * 1000));
		item.setOrder_date(parseDate(timestamp * 1000));
		item.setShipping_fee(jobj.getString("shipping_fee"));
		item.setOrder_amount(jobj.getString("order_amount"));
		item.setOrder_state(jobj.getString("order_state"));
		item.setState_desc(jobj.getString("state_desc"));
		item.setIs_refund(jobj.getString("is_refund"));
		item.setIs_plotted(jobj.getString("is_plotted"));
		// extend_order_common
		String strTemp = jobj.getString("extend_order_common");
		JSONObject jobSub = JSONObject.parseObject(strTemp);
		item.setCoupons_fee(jobSub.getString("pvoucher_pay_amount"));
		strTemp = jobSub.getString("reciver_info");
		AddressInfo mAddress = JSONObject.parseObject(strTemp,
				AddressInfo.class);
		// reciver_info is parsed twice: once into the address object and once raw, to copy "area"
		// and "street" into area_info and address, with the name taken from reciver_name.
		mAddress.setTrue_name(jobSub.getString("reciver_name"));
		JSONObject jobTemp = JSONObject.parseObject(strTemp);
		mAddress.setArea_info(jobTemp.getString("area"));
		mAddress.setAddress(jobTemp.getString("street"));
		item.setAddress(mAddress);
		// extend_order_goods
		JSONArray array = JSONObject.parseArray(jobj
				.getString("extend_order_goods"));
		if (array == null || array.size() == 0) {
			return null;
		}
		jobSub = JSONObject.parseObject(array.get(0).toString());
		item.setGoods_id(jobSub.getString("goods_id"));
		// 规格拆分
		String names[] = jobSub.getString("goods_name").split(" ");
		item.setGoods_name(names[0]);
		if (names[0].length() > 30) {
			item.setGoods_name_display(names[0].substring(0, 30));
		} else {
			item.setGoods_name_display(names[0]);
		}
		if (names.length > 1) {
			if (names[1].length() > 6) {
				item.setSize(names[1].substring(0, 6) + "...");
			} else {
				item.setSize(names[1]);
			}
		}

		if (names.length > 2) {
			if (names[2].length() > 8) {
				item.setMaterial(names[2].substring(0, 8) + "...");
			} else {
				item.setMaterial(names[2]);
			}
		}
		item.setDesgin_url(jobSub.getString("design_url"));
		item.setGoods_pay_price(jobSub.getString("goods_pay_price"));
		item.setGoods_price(jobSub.getString("goods_price"));
		item.setGoods_num(jobSub.getString("goods_num"));
		item.setMobile_body(jobSub.getString("mobile_body"));
		return item;
	}

	/**
	 * Same split as parseOrder, but goods_name itself is cut to 30 characters; add_time and
	 * order_time are second strings turned into formatted text.
	 */
	public static RefundItem parseRefund(String jsonStr) {
		RefundItem item = JSONObject.parseObject(jsonStr, RefundItem.class);
		if (item == null) {
			return null;
		}
		// 规格拆分
		String names[] = item.getGoods_name().split(" ");
		if (names[0].length() > 30)
			item.setGoods_name(names[0].substring(0, 30));
		else
			item.setGoods_name(names[0]);
		if (names.length > 1) {
			if (names[1].length() > 6) {
				item.setSize(names[1].substring(0, 6) + "...");
			} else {
				item.setSize(names[1]);
			}
		}

		if (names.length > 2) {
			if (names[2].length() > 8) {
				item.setMaterial(names[2].substring(0, 8) + "...");
			} else {
				item.setMaterial(names[2]);
			}
		}
		// 格式化日期时间
		String strTime = item.getAdd_time();
		item.setAdd_date(parseDate(strTime));
		item.setOrder_time(parseTime(item.getOrder_time()));
		return item;
	}

	/**
	 * Takes milliseconds and formats in the device's default time zone with a new formatter on
	 * each call.
	 */
	public static String parseDate(long stamp) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
		return sf.format(stamp);
	}

	public static String parseTime(long stamp) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return sf.format(stamp);
	}

	/**
	 * Takes seconds as text; null or non-numeric input gives "", and "60" becomes 60000 ms before
	 * formatting.
	 */
	public static String parseDate(String stamp) {
		if (stamp == null)
			return "";
		long timestamp;
		try {
			timestamp = Long.parseLong(stamp);
		} catch (NumberFormatException e) {
			return "";
		}
		return parseDate(timestamp * 1000);
	}

	public static String parseTime(String stamp) {
		if (stamp == null)
			return "";
		long timestamp;
		try {
			timestamp = Long.parseLong(stamp);
		} catch (NumberFormatException e) {
			return "";
		}
		return parseTime(timestamp * 1000);
	}
	
	/**
	 * Returns 1 after opening the success screen for 20481, 2 for 20505 with no toast, and 0
	 * otherwise; unlisted codes show nothing.
	 */
	public static int onPayResult(Activity ac, int requestCode, int resultCode, Intent data){
		switch (resultCode) {
		case 1:
			MyToast.show(ac, "支付失败");
			break;
		case 20481:
			onPaySuccess(ac);
			return 1;
		case 20483:
			MyToast.show(ac, "数据格式错误");
			break;
		case 20484:
			MyToast.show(ac, "网络错误");
			break;
		case 20485:
			MyToast.show(ac, "支付状态未知");
			break;
		case 20487:
			MyToast.show(ac, "获取支付方式出错");
			break;
		case 20488:
			MyToast.show(ac, "支付签名失败");
			break;
		case 20489:
			MyToast.show(ac, "工商银行支付成功");
			break;
		case 20496:
			MyToast.show(ac, "工商银行支付失败");
			break;
		case 20497:
			MyToast.show(ac, "获取签名地址出错");
			break;
		case 20498:
			MyToast.show(ac, "选择支付宝但是支付宝未安装");
			break;
		case 20499:
			MyToast.show(ac, "支付宝正在处理中");
			break;
		case 20501:
			MyToast.show(ac, "支付宝网络出错");
			break;
		case 20502:
			MyToast.show(ac, "支付宝支付失败");
			break;
		case 20503:
			MyToast.show(ac, "支付宝支付结果未知");
			break;
		case 20504:
			MyToast.show(ac, "支付金额出错");
			break;
		case 20505:
			return 2;
		}
		return 0;
	}
	
	/**
	 * Starts PaySuccessActivity on top of the caller without finishing it.
	 */
	public static void onPaySuccess(Activity ac){
		Intent in=new Intent(ac, PaySuccessActivity.class);
		ac.startActivity(in);
	}
}
