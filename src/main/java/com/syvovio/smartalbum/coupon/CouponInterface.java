/*
 * Sends the coupon requests to the server's member_voucher endpoint through the inherited doGet.
 * Each method builds a JSON object holding its own parameters plus the user's token under key and
 * the cid from UserUtils. It serializes that object and hands it to doGet with the op path.
 * Results and errors reach the caller only through the supplied NetListener.
 */
package com.syvovio.smartalbum.coupon;

import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.user.UserUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponInterface extends NetInterface {
    private static CouponInterface instance;

    public static CouponInterface getInstance() {
        // Created lazily on the first call and reused afterwards.
        if (instance == null)
            instance = new CouponInterface();
        return instance;
    }

    /**
     * 获取优惠券列表
     *
     * @param voucher_state 优惠券状态  1:有效券 2:无效券
     * @param listener      网络监听器
     */
    public void getCouponListByState(int voucher_state, NetListener listener) {
        try {
            JSONObject job = new JSONObject();
            // 1 asks for usable coupons and 2 for unusable ones, the same values as
            // StoryCouponFrag's STATE_USEABLE and STATE_DISABLE.
            job.put("voucher_state", voucher_state);
            job.put("key", UserUtils.getInstance().getUserToken());
            job.put("cid", UserUtils.getInstance().getCID());
            doGet("/mobile/index.php?&act=member_voucher&op=voucher_list_all", job.toString(), listener);
        } catch (JSONException e) {
            // A JSONException stops before doGet, so the listener gets no callback at all; the
            // same holds in every method here.
            e.printStackTrace();
        }
    }

    /**
     * 获取可领取的优惠券
     *
     * @param curpage  当前页碼
     * @param listener 网络监听器
     */
    public void getCanReceiveCoupon(int curpage, NetListener listener) {
        try {
            JSONObject job = new JSONObject();
            job.put("key", UserUtils.getInstance().getUserToken());
            job.put("cid", UserUtils.getInstance().getCID());
            job.put("curpage", curpage);
            doGet("/mobile/index.php?&act=member_voucher&op=canReceiveCoupon", job.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取优惠券
     *
     * @param vid      优惠券ID
     * @param listener 网络监听器
     */
    public void getCoupon(int vid, NetListener listener) {
        try {
            JSONObject job = new JSONObject();
            job.put("vid", vid);
            job.put("key", UserUtils.getInstance().getUserToken());
            job.put("cid", UserUtils.getInstance().getCID());
            doGet("/mobile/index.php?&act=member_voucher&op=getCoupon", job.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 使用邀请码领取优惠券
     *
     * @param invitation_code 分享码
     * @param listener 网络监听器
     */
    public void getInvitationCoupon(String invitation_code,NetListener listener) {
        try {
            JSONObject job = new JSONObject();
            // CouponActivity only calls this with a 10-character code.
            job.put("invitation_code", invitation_code);
            job.put("key", UserUtils.getInstance().getUserToken());
            job.put("cid", UserUtils.getInstance().getCID());
            doGet("/mobile/index.php?&act=member_voucher&op=useInvitation", job.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前会员专属分享邀请码
     *
     * @param listener 网络监听器
     */
    public void getInvitationCode(NetListener listener) {
        try {
            JSONObject job = new JSONObject();
            job.put("key", UserUtils.getInstance().getUserToken());
            job.put("cid", UserUtils.getInstance().getCID());
            // Sends only the credentials; the reply's response holds the code and a detail object,
            // which StoryCouponFrag.getInvitationCode reads.
            doGet("/mobile/index.php?&act=member_voucher&op=memberSelfInvitationCode", job.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
