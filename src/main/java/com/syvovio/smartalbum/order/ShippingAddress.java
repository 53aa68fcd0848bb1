/*
 * Holds the saved shipping address as public text fields with no accessors. The whole object is
 * stored under one preference key and read back from it, and the field names are the stored keys.
 */
package com.syvovio.smartalbum.order;

/**
 * The shipping address ShippingAddressActivity keeps in "preference_order"/"shipping_address";
 * its fields are read directly. Every field starts as "".
 */
public class ShippingAddress {

	/**
	 * Each field starts as "" so an unsaved part reads as empty text rather than null.
	 */
	public String true_name = "";
	public String mob_phone = "";
	public String province_name = "";
	public String province_id = "";
	public String city_name = "";
	public String city_id = "";
	public String area_name = "";
	public String area_id = "";
	public String area_info = "";
	public String address = "";
	/**
	 * Empty until an address record is chosen or saved.
	 */
	public String address_id = "";
}
