/*
 * Holds one goods entry as a plain bean that a JSON parser fills by field name. Prices and images
 * are kept as the server's text, and the detail screen reads mobile_body to build its image list.
 */
package com.syvovio.smartalbum.order;

/**
 * One goods entry of goods_list (fastjson bean). mobile_body is a JSON-array text of
 * {type:"image", value:url} entries, read by GoodDetailActivity.
 */
public class GoodItem {

	private String goods_id;
	private String goods_name;
	/**
	 * Kept as text, so any arithmetic on it needs parsing first.
	 */
	private String goods_price;
	private String material;
	private String size;
	/**
	 * A single image reference, separate from the image list in mobile_body.
	 */
	private String mobile_img;
	private String mobile_body;
	/**
	 * Numeric, unlike goods_id, which is kept as text.
	 */
	private int store_id;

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

	public String getGoods_price() {
		return goods_price;
	}

	public void setGoods_price(String goods_price) {
		this.goods_price = goods_price;
	}

	public String getMaterial() {
		return material;
	}

	public void setMaterial(String material) {
		this.material = material;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getMobile_img() {
		return mobile_img;
	}

	public void setMobile_img(String mobile_img) {
		this.mobile_img = mobile_img;
	}

	public String getMobile_body() {
		return mobile_body;
	}

	public void setMobile_body(String mobile_body) {
		this.mobile_body = mobile_body;
	}

	public int getStore_id() {
		return store_id;
	}

	public void setStore_id(int store_id) {
		this.store_id = store_id;
	}
}
