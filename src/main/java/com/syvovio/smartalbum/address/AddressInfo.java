/*
 * Carries one address between the member_address replies and the screens. fastjson fills it
 * through the setters, and the getters and setters keep each key's underscores, so bean names
 * match the JSON keys. It is Serializable, so a whole address can be passed on in serialized form.
 */
package com.syvovio.smartalbum.address;

import java.io.Serializable;

/**
 * A shipping address as the server's member_address calls send it (fastjson bean). Every field
 * starts as "", so screens can show and test it before any reply arrives.
 */
public class AddressInfo implements Serializable {

	/**
	 * Fixed, so a serialized copy still reads back into this class after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A setter given null stores null, so the empty default only lasts until a setter replaces it.
	 */
	private String true_name = "";
	private String mob_phone = "";
	private String tel_phone = "";
	/**
	 * Ids and names of province, city and area come in pairs; nothing here keeps a pair
	 * consistent.
	 */
	private String province_id = "";
	private String province_name = "";
	private String city_id = "";
	private String city_name = "";
	private String area_id = "";
	private String area_name = "";
	private String area_info = "";
	private String address = "";
	private String address_id = "";
	/**
	 * Held as the server's string, not a boolean; the code that reads it decides what counts as
	 * default.
	 */
	private String is_default = "";

	public String getTrue_name() {
		return true_name;
	}

	public void setTrue_name(String true_name) {
		this.true_name = true_name;
	}

	public String getMob_phone() {
		return mob_phone;
	}

	public void setMob_phone(String mob_phone) {
		this.mob_phone = mob_phone;
	}

	public String getTel_phone() {
		return tel_phone;
	}

	public void setTel_phone(String tel_phone) {
		this.tel_phone = tel_phone;
	}

	public String getProvince_id() {
		return province_id;
	}

	public void setProvince_id(String province_id) {
		this.province_id = province_id;
	}

	public String getProvince_name() {
		return province_name;
	}

	public void setProvince_name(String province_name) {
		this.province_name = province_name;
	}

	public String getCity_id() {
		return city_id;
	}

	public void setCity_id(String city_id) {
		this.city_id = city_id;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public String getArea_id() {
		return area_id;
	}

	public void setArea_id(String area_id) {
		this.area_id = area_id;
	}

	public String getArea_name() {
		return area_name;
	}

	public void setArea_name(String area_name) {
		this.area_name = area_name;
	}

	public String getArea_info() {
		return area_info;
	}

	public void setArea_info(String area_info) {
		this.area_info = area_info;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress_id() {
		return address_id;
	}

	public void setAddress_id(String address_id) {
		this.address_id = address_id;
	}

	public String getIs_default() {
		return is_default;
	}

	public void setIs_default(String is_default) {
		this.is_default = is_default;
	}
}
