/*
 * Builds the requests for the member address endpoints: listing, fetching one, adding, deleting,
 * editing and marking the default. Each method puts the user token and CID into a JSON object and
 * adds its own fields. It then passes the path and the JSON text to the inherited doGet together
 * with the caller's listener, which receives the outcome. If building the JSON throws, the
 * exception is only printed, doGet is not reached and the listener gets no callback.
 */
package com.syvovio.smartalbum.address;

import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.user.UserUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址管理
 */
public class AddressInterface extends NetInterface {
	/**
	 * Created on the first getInstance call and returned on every later one.
	 */
	private static AddressInterface instance = null;

	public static AddressInterface getInstance() {
		if (instance == null) {
			instance = new AddressInterface();
		}
		return instance;
	}

	// 地址列表
	public void getAddressList(int area_id, NetListener listener) {
		JSONObject job;
		try {
			job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			// A negative area_id leaves the field out, e.g. passing -1 sends only key and cid.
			if (area_id >= 0) {
				job.put("area_id", area_id);
			}
			doGet("/mobile/index.php?act=member_address&op=address_list", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 地址详情
	public void getAddressInfo(int address_id, NetListener listener) {
		JSONObject job;
		try {
			job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			job.put("address_id", address_id);
			doGet("/mobile/index.php?act=member_address&op=address_info", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 添加地址
	public void addAddress(String name, String mob_phone, String city_id, String area_id, String area_info, String address, NetListener listener) {
		JSONObject job;
		try {
			job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			job.put("true_name", name);
			job.put("mob_phone", mob_phone);
			job.put("city_id", city_id);
			job.put("area_id", area_id);
			job.put("area_info", area_info);
			job.put("address", address);
			// Unlike editAddress, no tel_phone is sent. The province is not sent either, only the
			// city and area ids plus the area_info text.
			doGet("/mobile/index.php?act=member_address&op=address_add", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 删除地址
	public void deleteAddress(String address_id, NetListener listener) {
		JSONObject job;
		try {
			job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			job.put("address_id", address_id);// 地址编号
			doGet("/mobile/index.php?act=member_address&op=address_del", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 编辑地址
	public void editAddress(String address_id, String name, String tel_phone, String mob_phone, String city_id, String area_id, String area_info, String address, NetListener listener) {
		JSONObject job;
		try {
			job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			// address_id picks the record to change; the remaining fields carry its new values.
			job.put("address_id", address_id);// 地址编号
			job.put("true_name", name);// 姓名
			job.put("tel_phone", tel_phone);// 固定电话
			job.put("mob_phone", mob_phone);// 手机号码
			job.put("city_id", city_id);// 城市id
			job.put("area_id", area_id);// 区域id
			job.put("area_info", area_info);// 区域
			job.put("address", address);// 地址
			doGet("/mobile/index.php?act=member_address&op=address_edit", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 设置默认收货地址
	public void setAddressDefault(String address_id, NetListener listener) {
		JSONObject job;
		try {
			job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			job.put("address_id", address_id);// 地址编号
			// Always sends the string "1", so this call can only mark an address as default, never
			// clear it.
			job.put("is_default", "1");// 1为默认
			doGet("/mobile/index.php?act=member_address&op=default_address", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
