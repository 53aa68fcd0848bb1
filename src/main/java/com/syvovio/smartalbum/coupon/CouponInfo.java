/*
 * Holds one coupon as parsed by fastjson from the voucher_* keys named on the setters, and formats
 * some values when they are read: getLimit drops the decimal part, and the date getters turn
 * Unix-second strings into yyyy/MM/dd text.
 */
package com.syvovio.smartalbum.coupon;

import com.alibaba.fastjson.annotation.JSONField;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CouponInfo {
    private String id;              //优惠券ID
    private String Title;           //标题
    private String price;           //面额
    private String limit;           //额度
    private String startDate;       //优惠券开始日期
    private String endDate;         //优惠券结束日期
    private String state;           //优惠券状态 1:有效券 2:无效券
    /**
     * Each coupon has its own formatter, which uses the device's default time zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

    public CouponInfo() {
    }

    public String getId() {
        return id;
    }

    @JSONField(name = "voucher_id")
    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return Title;
    }

    @JSONField(name = "voucher_title")
    public void setTitle(String title) {
        Title = title;
    }

    public String getPrice() {
        return price;
    }

    @JSONField(name = "voucher_price")
    public void setPrice(String price) {
        this.price = price;
    }

    public String getLimit() {
        // Cuts at the first dot: "100.00" gives pos 3 and returns "100"; a value with no dot, or
        // one starting with a dot (pos 0), is returned unchanged. limit must be set first.
        int pos = limit.indexOf(".");
        String result;
        if (pos > 0) {
            result = limit.substring(0, pos);
        } else {
            result = limit;
        }

        return result;
    }

    @JSONField(name = "voucher_limit")
    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getStartDate() {
        // startDate holds seconds, and multiplying by 1000 gives milliseconds, e.g. "1500000000"
        // becomes 1500000000000 ms. A null or non-numeric value throws NumberFormatException.
        return sdf.format(new Date(Long.parseLong(this.startDate) * 1000L));
    }

    @JSONField(name = "voucher_start_date")
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return sdf.format(new Date(Long.parseLong(this.endDate) * 1000L));
    }

    @JSONField(name = "voucher_end_date")
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getState() {
        return state;
    }

    @JSONField(name = "voucher_state")
    public void setState(String state) {
        this.state = state;
    }
}
