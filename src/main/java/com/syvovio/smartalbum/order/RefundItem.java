/*
 * Holds one refund or after-sales record as a plain bean with getters and setters that a JSON
 * parser fills by field name. All times and amounts arrive and stay as text. The time fields
 * arrive in seconds, and OrderUtil.parseRefund adds display text in the date fields. store_id and
 * index are the only numeric fields, and index is set after parsing.
 */
package com.syvovio.smartalbum.order;

/**
 * One refund or after-sales record of member_refund's refund_order_list (fastjson bean). Times
 * arrive as seconds in text; OrderUtil.parseRefund fills add_date and formats order_time. index
 * is the item's position in the list the page was sent.
 */
public class RefundItem {

	private String goods_name;
	private String size;
	private String material;
	/**
	 * Seconds since the epoch as text; multiply by 1000 before using it as a Java millisecond
	 * time.
	 */
	private String add_time;
	/**
	 * Empty from the server; filled by OrderUtil.parseRefund from add_time.
	 */
	private String add_date;
	/**
	 * Reformatted by parseRefund, so its text after parsing is not the server's original.
	 */
	private String order_time;
	private String order_id;
	private String order_sn;
	/**
	 * refund_id and refund_sn are separate values, like order_id and order_sn.
	 */
	private String refund_id;
	private String refund_sn;
	/**
	 * Type and state codes are kept as text and compared as strings.
	 */
	private String refund_type;
	private String refund_state;
	/**
	 * The buyer's own text, passed through unchanged.
	 */
	private String buyer_message;
	private String goods_num;
	/**
	 * The amount as the server's text, with no rounding applied here.
	 */
	private String refund_amount;
	private String state_desc;
	/**
	 * admin_time, refund_date and success_time are passed through as sent; parseRefund does not
	 * reformat them here.
	 */
	private String admin_time;
	private String refund_date;
	private String success_time;
	private int store_id;
	/**
	 * Not from the server; set after parsing so a page action can point back to this record.
	 */
	private int index;

	public String getGoods_name() {
		return goods_name;
	}

	public void setGoods_name(String goods_name) {
		this.goods_name = goods_name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getMaterial() {
		return material;
	}

	public void setMaterial(String material) {
		this.material = material;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public String getAdd_date() {
		return add_date;
	}

	public void setAdd_date(String add_date) {
		this.add_date = add_date;
	}

	public String getOrder_time() {
		return order_time;
	}

	public void setOrder_time(String order_time) {
		this.order_time = order_time;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public String getOrder_sn() {
		return order_sn;
	}

	public void setOrder_sn(String order_sn) {
		this.order_sn = order_sn;
	}

	public String getRefund_id() {
		return refund_id;
	}

	public void setRefund_id(String refund_id) {
		this.refund_id = refund_id;
	}

	public String getRefund_sn() {
		return refund_sn;
	}

	public void setRefund_sn(String refund_sn) {
		this.refund_sn = refund_sn;
	}

	public String getRefund_type() {
		return refund_type;
	}

	public void setRefund_type(String refund_type) {
		this.refund_type = refund_type;
	}

	public String getRefund_state() {
		return refund_state;
	}

	public void setRefund_state(String refund_state) {
		this.refund_state = refund_state;
	}

	public String getBuyer_message() {
		return buyer_message;
	}

	public void setBuyer_message(String buyer_message) {
		this.buyer_message = buyer_message;
	}

	public String getGoods_num() {
		return goods_num;
	}

	public void setGoods_num(String goods_num) {
		this.goods_num = goods_num;
	}

	public String getRefund_amount() {
		return refund_amount;
	}

	public void setRefund_amount(String refund_amount) {
		this.refund_amount = refund_amount;
	}

	public String getState_desc() {
		return state_desc;
	}

	public void setState_desc(String state_desc) {
		this.state_desc = state_desc;
	}

	public String getAdmin_time() {
		return admin_time;
	}

	public void setAdmin_time(String admin_time) {
		this.admin_time = admin_time;
	}

	public String getRefund_date() {
		return refund_date;
	}

	public void setRefund_date(String refund_date) {
		this.refund_date = refund_date;
	}

	public String getSuccess_time() {
		return success_time;
	}

	public void setSuccess_time(String success_time) {
		this.success_time = success_time;
	}

	public int getStore_id() {
		return store_id;
	}

	public void setStore_id(int store_id) {
		this.store_id = store_id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
