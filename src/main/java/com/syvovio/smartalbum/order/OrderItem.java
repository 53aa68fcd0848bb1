/*
 * Holds one order for the order pages as a plain bean with getters and setters and no logic.
 * OrderUtil.parseOrder copies order-level values and the first goods entry's values into it.
 * Money, state and flags stay as server text, so no rounding or number format is applied here. The
 * one derived field is the order's time: add_time holds it in milliseconds, and order_time and
 * order_date hold its display text.
 */
package com.syvovio.smartalbum.order;

import com.syvovio.smartalbum.address.AddressInfo;

/**
 * One order as OrderUtil.parseOrder builds it from the server's order (first goods entry only).
 * add_time is in milliseconds; order_time and order_date are its formatted texts. index is the
 * item's position in the list the page was sent. The server sends no design fee, so it stays
 * "0.00".
 */
public class OrderItem {

	/**
	 * order_id and order_sn are separate values; pass on whichever one the target call expects.
	 */
	private String order_id;
	private String order_sn;
	private String store_name;
	/**
	 * Display text derived from add_time; this class does not keep the two in sync.
	 */
	private String order_time;
	private String order_date;
	/**
	 * The money fields here are kept as the server's text, so sums need parsing first.
	 */
	private String shipping_fee;
	private String order_amount;
	/**
	 * order_state is the server's state value, and state_desc is its display text.
	 */
	private String order_state;
	private String state_desc;
	/**
	 * is_refund and is_plotted are flag texts compared as strings, not booleans.
	 */
	private String is_refund;
	private String is_plotted;
	private String coupons_fee;
	/**
	 * The goods_* fields, size and material describe only the first goods entry, so an order with
	 * several goods shows one here.
	 */
	private String goods_id;
	private String goods_name;
	/**
	 * Kept apart from goods_name so display text can differ from the stored name.
	 */
	private String goods_name_display;
	private String size;
	private String material;
	/**
	 * The name is spelled this way; it maps the field by name, so renaming it breaks that mapping.
	 */
	private String desgin_url;
	private String goods_pay_price;
	private String goods_price;
	/**
	 * Quantity as text.
	 */
	private String goods_num;
	private String mobile_body;
	/**
	 * Starts as "0.00" and stays so unless setDesign_fee overrides it.
	 */
	private String design_fee = "0.00";
	private int store_id;
	/**
	 * Lets a page action that refers to a list position be matched back to this object.
	 */
	private int index;
	/**
	 * Milliseconds, unlike RefundItem, whose times arrive as seconds in text.
	 */
	private long add_time;
	/**
	 * Null until the parser attaches an address.
	 */
	private AddressInfo address;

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

	public String getStore_name() {
		return store_name;
	}

	public void setStore_name(String store_name) {
		this.store_name = store_name;
	}

	public String getOrder_time() {
		return order_time;
	}

	public void setOrder_time(String order_time) {
		this.order_time = order_time;
	}

	public String getOrder_date() {
		return order_date;
	}

	public void setOrder_date(String order_date) {
		this.order_date = order_date;
	}

	public String getShipping_fee() {
		return shipping_fee;
	}

	public void setShipping_fee(String shipping_fee) {
		this.shipping_fee = shipping_fee;
	}

	public String getOrder_amount() {
		return order_amount;
	}

	public void setOrder_amount(String order_amount) {
		this.order_amount = order_amount;
	}

	public String getOrder_state() {
		return order_state;
	}

	public void setOrder_state(String order_state) {
		this.order_state = order_state;
	}

	public String getState_desc() {
		return state_desc;
	}

	public void setState_desc(String state_desc) {
		this.state_desc = state_desc;
	}

	public String getIs_refund() {
		return is_refund;
	}

	public void setIs_refund(String is_refund) {
		this.is_refund = is_refund;
	}

	public String getIs_plotted() {
		return is_plotted;
	}

	public void setIs_plotted(String is_plotted) {
		this.is_plotted = is_plotted;
	}

	public String getCoupons_fee() {
		return coupons_fee;
	}

	public void setCoupons_fee(String coupons_fee) {
		this.coupons_fee = coupons_fee;
	}

	public String getGoods_id() {
		return goods_id;
	}

	public void setGoods_id(String goods_id) {
		this.goods_id = goods_id;
	}

	public String getGoods_name() {
		return goods_name;
	}

	public void setGoods_name(String goods_name) {
		this.goods_name = goods_name;
	}

	public String getGoods_name_display() {
		return goods_name_display;
	}

	public void setGoods_name_display(String goods_name_display) {
		this.goods_name_display = goods_name_display;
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

	public String getDesgin_url() {
		return desgin_url;
	}

	public void setDesgin_url(String desgin_url) {
		this.desgin_url = desgin_url;
	}

	public String getGoods_pay_price() {
		return goods_pay_price;
	}

	public void setGoods_pay_price(String goods_pay_price) {
		this.goods_pay_price = goods_pay_price;
	}

	public String getGoods_price() {
		return goods_price;
	}

	public void setGoods_price(String goods_price) {
		this.goods_price = goods_price;
	}

	public String getGoods_num() {
		return goods_num;
	}

	public void setGoods_num(String goods_num) {
		this.goods_num = goods_num;
	}

	public String getMobile_body() {
		return mobile_body;
	}

	public void setMobile_body(String mobile_body) {
		this.mobile_body = mobile_body;
	}

	public String getDesign_fee() {
		return design_fee;
	}

	public void setDesign_fee(String design_fee) {
		this.design_fee = design_fee;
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

	public long getAdd_time() {
		return add_time;
	}

	public void setAdd_time(long add_time) {
		this.add_time = add_time;
	}

	public AddressInfo getAddress() {
		return address;
	}

	public void setAddress(AddressInfo address) {
		this.address = address;
	}
}
