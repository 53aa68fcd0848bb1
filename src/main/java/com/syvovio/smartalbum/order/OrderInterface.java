/*
 * Builds request parameters for the goods, order, refund and after-sale endpoints and sends each
 * one through the inherited doGet, handing the caller's listener straight through so that replies
 * arrive on the caller's own callbacks. Each method packs its arguments into an org.json
 * JSONObject, serialises it to a string and pairs it with a fixed endpoint path. Member requests
 * also read the session token and client id from the UserUtils singleton at call time. A
 * JSONException while building is printed and swallowed; doGet is then never reached and the
 * listener gets no callback. Multi-step flows such as buying, refunding and after-sale are
 * separate calls, and this class keeps no state between them.
 */
package com.syvovio.smartalbum.order;

import android.text.TextUtils;

import com.syvovio.smartalbum.address.AddressInfo;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.user.UserUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the singleton there are no fields, so each request picks up whatever token and client
 * id UserUtils holds at that moment.
 */
public class OrderInterface extends NetInterface{

    /**
     * Static, so one instance is shared by every screen for the life of the process.
     */
    private static OrderInterface instance=null;
    public static OrderInterface getInstance(){
        // Creates the instance on first use and returns that same object on every later call.
        if (instance == null){
            instance = new OrderInterface();
        }
        return instance;
    }

    //商品列表
    public void getGoodsList(NetListener listener){
        // Passes an empty parameter string, so no token or client id is attached to this request.
        String method = "/mobile/index.php?&act=goods&op=goods_list" ;
        doGet(method , "" , listener) ;
    }

    //商品详情
    public void getGoodDetail(int goods_id , int city_id , NetInterface.NetListener listener){
        try {
            // Only the city and goods ids are sent; no session fields are added.
            JSONObject job = new JSONObject();
            job.put("city_id", city_id);
            job.put("goods_id", goods_id) ;
            String method = "/mobile/index.php?&act=goods&op=goods_detail" ;
            doGet(method , job.toString() , listener) ;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //我的订单列表
    public void getOrderList(Integer type ,String order_id,String startdate,String enddate, int pageIndex,NetInterface.NetListener listener) {
        try {
            // Every filter is optional: type is sent only when it is non-null, and the search text
            // and both dates only when they are non-empty (TextUtils.isEmpty treats null and ""
            // alike). For example, type null, all strings null and pageIndex 1 sends just key, cid
            // and curpage 1.
            JSONObject job = new JSONObject();
            job.put("key" ,UserUtils.getInstance().getUserToken());
            job.put("cid" , UserUtils.getInstance().getCID());
            job.put("curpage" ,pageIndex);
            if (type != null){
                job.put("type", type);
            }
            if(!TextUtils.isEmpty(order_id)){
            	// The order_id argument is sent under the search_keys field, not under order_id.
            	job.put("search_keys", order_id);
            }
            if(!TextUtils.isEmpty(startdate)){
            	job.put("query_start_date", startdate);
            }
            if(!TextUtils.isEmpty(enddate)){
            	job.put("query_end_date", enddate);
            }
            String method = "/mobile/index.php?&act=member_order&op=order_list";

            doGet(method, job.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //退款列表
    public void getRefundOrderList(int pageIndex,NetInterface.NetListener listener) {
        try {
            // Paged like the order list, but with no filters; curpage carries pageIndex unchanged.
            JSONObject job = new JSONObject();
            job.put("key" ,UserUtils.getInstance().getUserToken());
            job.put("cid" , UserUtils.getInstance().getCID());
            job.put("curpage" ,pageIndex);
            String method = "/mobile/index.php?&act=member_refund&op=refund_order_list";

            doGet(method, job.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //订单生成步骤一
    public void createOrderStep1(String goods_id, int goods_num,  NetInterface.NetListener listener) {
        try {
            // goods_id goes out as a JSON string and goods_num as a number; no address is sent at
            // this step.
            JSONObject job = new JSONObject();
            job.put("goods_id" ,goods_id);
            job.put("goods_num" ,goods_num);
            job.put("key" , UserUtils.getInstance().getUserToken());
            job.put("cid", UserUtils.getInstance().getCID());
            String method = "/mobile/index.php?&act=member_buy&op=buy_step1";

            doGet(method , job.toString(), listener) ;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //订单生成步骤二
    public void createOrderStep2(String goods_id, int goods_number,AddressInfo address,String vat_hash, String freight_hash,int voucherID, NetInterface.NetListener listener) {
        try {
            // address must be non-null, because its city, area and address ids are read without a
            // check. A NullPointerException from a null address is not caught by the JSONException
            // handler below.
            JSONObject job = new JSONObject();
            job.put("key" , UserUtils.getInstance().getUserToken());
            job.put("cid", UserUtils.getInstance().getCID());
            job.put("goods_id", goods_id) ;
            job.put("goods_num", goods_number);
            job.put("city_id" ,address.getCity_id());
			job.put("area_id" ,address.getArea_id());
			job.put("address_id" ,address.getAddress_id());
			// Both hashes are put as given; org.json's put removes the key when the value is null,
			// so a null hash means the field is left out.
			job.put("vat_hash" ,vat_hash);
			job.put("freight_hash" ,freight_hash);
			// A voucher is attached only for a positive id; for example, voucherID 0 sends no
			// pvoucher field at all.
			if(voucherID > 0){
				job.put("pvoucher", voucherID) ;
			}
            String method = "/mobile/index.php?&act=member_buy&op=buy_step2";

            doGet(method , job.toString(), listener) ;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //获取优惠券数量
    public void getOrderCouponCount(NetInterface.NetListener listener) {
        try {
            // Sends only the session key and client id.
            JSONObject job = new JSONObject();
            job.put("key" , UserUtils.getInstance().getUserToken());
            job.put("cid", UserUtils.getInstance().getCID());
            String method = "/mobile/index.php?&act=member_voucher&op=memberStatistics";

            doGet(method , job.toString(), listener) ;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //取消订单
    public void cancelOrder(String order_id,int reason_id,NetInterface.NetListener listener){
        try {
            // reason_id is passed as given, with no range check here.
            JSONObject job = new JSONObject();
            job.put("key" , UserUtils.getInstance().getUserToken());
            job.put("cid", UserUtils.getInstance().getCID());
            job.put("order_id" ,order_id);
            job.put("reason_id" ,reason_id);
            String method = "/mobile/index.php?act=member_order&op=order_cancel";

            doGet(method , job.toString(), listener) ;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //删除订单
    public void deleteOrder(String order_id,NetInterface.NetListener listener) {
        try {
            JSONObject job = new JSONObject();
            job.put("key" ,UserUtils.getInstance().getUserToken());
            job.put("cid" , UserUtils.getInstance().getCID());
            // Deletion goes through the generic change_state operation, and the fixed state_type
            // value order_delete selects it.
            job.put("state_type" ,"order_delete");
            job.put("order_id" ,order_id);
            String method = "/mobile/index.php?&act=member_order&op=change_state";

            doGet(method, job.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //确认收货
    public void confirmOrder(String order_id,NetInterface.NetListener listener) {
        try {
            JSONObject job = new JSONObject();
            job.put("key" ,UserUtils.getInstance().getUserToken());
            job.put("cid" , UserUtils.getInstance().getCID());
            job.put("order_id" ,order_id);
            String method = "/mobile/index.php?&act=member_order&op=order_receive";

            doGet(method, job.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //查询订单详情
    public void queryOrder(String order_id,NetInterface.NetListener listener) {
    	try {
    		// Sends the order id to the refund module's refund_order_info operation;
    		// OrderRefundDetailActivity parses the reply into an OrderItem.
    		JSONObject job = new JSONObject();
    		job.put("key" ,UserUtils.getInstance().getUserToken());
    		job.put("cid" , UserUtils.getInstance().getCID());
    		job.put("order_id" ,order_id);
    		String method = "/mobile/index.php?&act=member_refund&op=refund_order_info";
    		
    		doGet(method, job.toString(), listener);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    }

    //退款申请步骤一
    public void refundOrderStep1(String order_id,String goods_id,  int refund_goods_num,NetInterface.NetListener listener) {
        try {
            JSONObject job = new JSONObject();
            job.put("key" , UserUtils.getInstance().getUserToken());
            job.put("cid" , UserUtils.getInstance().getCID());
            // Step one also sends the user's nickname as username, and step two does not.
            // apply_type "refund" is the only field that sets it apart from afterSaleStep1, which
            // posts to the same apply_refund operation.
            job.put("username" , UserUtils.getInstance().getUserNickName());
            job.put("apply_type" ,"refund");
            job.put("order_id",order_id);
            job.put("goods_id" ,goods_id);
            // The count is an int here, while step two takes every value as a string, so the JSON
            // type differs between the steps (2 versus "2").
            job.put("refund_goods_num" ,refund_goods_num);
            String method = "/mobile/index.php?act=member_refund&op=apply_refund";

            doGet(method, job.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //退款申请步骤二
    public void refundOrderStep2(String order_id,String rec_id,String goods_id,  String refund_goods_num,String refund_amount ,String buyer_message ,NetInterface.NetListener listener) {
        try {
            // Every field after apply_type is a caller string put unchanged, so amounts and counts
            // reach the server exactly as the caller formatted them, for example "12.50".
            JSONObject job = new JSONObject();
            job.put("key" , UserUtils.getInstance().getUserToken());
            job.put("cid" , UserUtils.getInstance().getCID());
            job.put("apply_type" ,"refund");
            job.put("order_id",order_id);
            job.put("rec_id" ,rec_id);
            job.put("goods_id" ,goods_id);
            job.put("refund_goods_num" ,refund_goods_num);
            job.put("refund_amount" ,refund_amount);
            job.put("buyer_message" ,buyer_message);
            String method = "/mobile/index.php?act=member_refund&op=add_refund";

            doGet(method, job.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //售后申请步骤一
    public void afterSaleStep1(String order_id,String goods_id,  int refund_goods_num,NetInterface.NetListener listener) {
        try {
            // Identical to refundOrderStep1 except that apply_type is "after_sales".
            JSONObject job = new JSONObject();
            job.put("key" , UserUtils.getInstance().getUserToken());
            job.put("cid" , UserUtils.getInstance().getCID());
            job.put("username" , UserUtils.getInstance().getUserNickName());
            job.put("apply_type" ,"after_sales");
            job.put("order_id",order_id);
            job.put("goods_id" ,goods_id);
            job.put("refund_goods_num" ,refund_goods_num);
            String method = "/mobile/index.php?act=member_refund&op=apply_refund";

            doGet(method, job.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //售后申请步骤二
    public void afterSaleStep2(String refund_type,String address_info,String order_id,String rec_id,String goods_id,  String refund_goods_num,String refund_amount ,String buyer_message ,NetInterface.NetListener listener) {
        try {
            JSONObject job = new JSONObject();
            job.put("key" , UserUtils.getInstance().getUserToken());
            job.put("cid" , UserUtils.getInstance().getCID());
            job.put("apply_type" ,"after_sales");
            // refund_type is sent under the key type. json_address is added only when address_info
            // is non-empty, so a null or "" address sends no address field at all.
            job.put("type" ,refund_type);
            if (!TextUtils.isEmpty(address_info)){
                job.put("json_address" ,address_info);
            }
            job.put("order_id",order_id);
            job.put("rec_id" ,rec_id);
            job.put("goods_id" ,goods_id);
            job.put("refund_goods_num" ,refund_goods_num);
            job.put("refund_amount" ,refund_amount);
            job.put("buyer_message" ,buyer_message);
            String method = "/mobile/index.php?act=member_refund&op=add_refund";

            doGet(method, job.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //取消退款
    public void cancelRefund(String order_id,String refund_id,String refund_type,NetInterface.NetListener listener) {
        try {
            JSONObject job = new JSONObject();
            // refund_type goes under type, the same key queryRefundProgress uses; the detail
            // screen passes the record's own refund type here.
            job.put("key" , UserUtils.getInstance().getUserToken());
            job.put("cid" , UserUtils.getInstance().getCID());
            job.put("type" ,refund_type);
            job.put("order_id",order_id);
            job.put("refund_id" ,refund_id);
            String method = "/mobile/index.php?act=member_refund&op=cancel_refund";

            doGet(method, job.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //查看用户退款处理进度
    public void queryRefundProgress(String refund_id,String refund_type,NetInterface.NetListener listener) {
        try {
            // Sends only the session fields, the refund id and its type.
            JSONObject job = new JSONObject();
            job.put("key" , UserUtils.getInstance().getUserToken());
            job.put("cid" , UserUtils.getInstance().getCID());
            job.put("type" , refund_type);
            job.put("refund_id",refund_id);
            String method = "/mobile/index.php?act=member_refund&op=progress";

            doGet(method, job.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
