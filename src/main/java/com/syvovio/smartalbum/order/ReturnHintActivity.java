/*
 * Shows the return step of an after-sale request and submits it. onCreate reads the "PARAM"
 * bundle, keeps the refund type and, when an "ADDRESS" object is present, fills in and reveals the
 * address block. Tapping the address stores it as JSON in the "preference_order" preferences and
 * opens the address picker. onActivityResult then reads that same key back through
 * getLocalAddress, so both sides share the stored entry. The commit button checks the address only
 * for type "3", sends the bundle values through OrderInterface, and finishes with RESULT_OK when
 * the reply status is 1.
 */
package com.syvovio.smartalbum.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.address.AddressInfo;
import com.syvovio.smartalbum.address.SelectAddressActivity;
import com.syvovio.smartalbum.chat.ChatActivity;
import com.syvovio.smartalbum.data.URLData;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.user.UserBaseActivity;
import com.syvovio.smartalbum.widget.MyToast;

import java.io.Serializable;

public class ReturnHintActivity extends UserBaseActivity implements
		View.OnClickListener {
	/**
	 * Request code that links the picker launch in onCommit to the branch in onActivityResult.
	 */
	private final int REQUEST_SHIPPINGADDRESS = 1;

	/**
	 * These views are looked up only when the bundle carried an address; otherwise they stay null.
	 */
	TextView mTvName = null, mTvPhone = null, mTvArea = null, mTvAddress = null;
	private AddressInfo mAddressInfo;
	Bundle mBundle = null;
	private String refundType;// "3":退货

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hint_return);
		findViewById(R.id.layout_top_back).setOnClickListener(this);
		((TextView) findViewById(R.id.center_text))
				.setText(R.string.hint_return_mode);
		ImageView imgRight = (ImageView) findViewById(R.id.right_icon);
		imgRight.setOnClickListener(this);
		imgRight.setImageResource(R.drawable.icon_cs);
		// 获取参数
		mBundle = getIntent().getBundleExtra("PARAM");
		// Type "3" is the only value for which onCommit checks the address and sends it; any other
		// type submits a null address.
		refundType = mBundle.getString("TYPE");
		Serializable obj = mBundle.getSerializable("ADDRESS");
		// 填充地址信息
		if (obj != null) {
			mAddressInfo = (AddressInfo) obj;
			mTvName = (TextView) findViewById(R.id.tv_name);
			mTvPhone = (TextView) findViewById(R.id.tv_phone);
			mTvArea = (TextView) findViewById(R.id.tv_area);
			mTvAddress = (TextView) findViewById(R.id.tv_address);
			mTvName.setText(mAddressInfo.getTrue_name());
			mTvPhone.setText(mAddressInfo.getMob_phone());
			mTvArea.setText(mAddressInfo.getArea_info());
			mTvAddress.setText(mAddressInfo.getAddress());
			// 显示地址
			findViewById(R.id.layout_shippingaddress).setVisibility(
					View.VISIBLE);
			findViewById(R.id.iv_address).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.layout_top_back:
			finish();
			break;
		case R.id.right_icon:
			Intent mIntent = new Intent(this, ChatActivity.class);
			try {
				// Falls back to the default store id when the launching intent has no "store_id"
				// extra.
				mIntent.putExtra("store_id", getIntent().getIntExtra(
						"store_id", URLData.DDMEITU_STORE_ID));
			} catch (Exception e) {
				Log.e("CT", " e : " + e.getMessage());
			}
			startActivity(mIntent);
			break;
		}
	}

	/**
	 * Both branches read mAddressInfo, which is set only when the bundle carried an address or the
	 * picker returned one.
	 */
	public void onCommit(View v) {
		switch (v.getId()) {
		case R.id.layout_shippingaddress:
			// 选择地址
			// 构建默认参数
			SharedPref sharedPref = new SharedPref(this, "preference_order");
			// The address is saved as JSON under "shipping_address" before the picker opens;
			// getLocalAddress reads the same key after the picker returns.
			sharedPref.putString("shipping_address",
					((JSONObject) (JSONObject.toJSON(mAddressInfo)))
							.toJSONString());
			sharedPref.commit();
			Intent mIntent = new Intent(this, SelectAddressActivity.class);
			mIntent.putExtra("addressID", mAddressInfo.getAddress_id());
			startActivityForResult(mIntent, REQUEST_SHIPPINGADDRESS);
			break;
		case R.id.btn_commit:
			// 提交信息
			String strAddress = null;
			// For a return (type "3"), all four address fields must be non-empty and the phone
			// must pass isPhoneNumberLegal. Either failure shows a toast and returns without
			// sending anything.
			if (refundType.equals("3")) {
				// 校验地址
				if (TextUtils.isEmpty(mAddressInfo.getTrue_name())
						|| TextUtils.isEmpty(mAddressInfo.getMob_phone())
						|| TextUtils.isEmpty(mAddressInfo.getArea_info())
						|| TextUtils.isEmpty(mAddressInfo.getAddress())) {
					MyToast.show(mContext,
							R.string.order_shippingaddress_complete);
					return;
				}
				// 判断手机合法性
				if (!isPhoneNumberLegal(mAddressInfo.getMob_phone())) {
					MyToast.show(mContext, R.string.order_telephone_legal);
					return;
				}
				strAddress = JSON.toJSONString(mAddressInfo);
			}
			// 构建提交
			NetInterface.NetListener lst = new NetInterface.NetListener() {

				@Override
				public void onStart() {
				}

				@Override
				public void onMsgReceive(String data) {
					// statusCode stays 0 when parsing fails, so a malformed reply falls to the
					// else branch. That branch shows nothing if the message is also empty.
					int statusCode = 0;
					String msg = null;
					try {
						JSONObject jobj = JSONObject.parseObject(data);
						statusCode = jobj.getIntValue("status");
						msg = jobj.getString("message");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (statusCode == 1) {
						MyToast.show(mContext, msg);
						setResult(RESULT_OK);
						finish();

						// Message 4 goes to OwnerFragment's static handler, and only when that
						// handler exists.
						if (OwnerFragment.mHandler != null) {
							OwnerFragment.mHandler.sendEmptyMessage(4);
						}
					} else if (!TextUtils.isEmpty(msg)) {
						MyToast.show(mContext, msg);
					}
				}

				@Override
				public void onSignError() {
				}

				@Override
				public void onNetError() {
					MyToast.show(mContext, R.string.platform_net_error);
				}
			};
			// Sends the refund type and the address JSON (null unless type "3"). It also sends the
			// order, record, goods, count, amount and message strings taken from the bundle.
			OrderInterface.getInstance().afterSaleStep2(refundType, strAddress,
					mBundle.getString("ORDERID"), mBundle.getString("RECID"),
					mBundle.getString("GOODID"), mBundle.getString("COUNT"),
					mBundle.getString("AMOUNT"), mBundle.getString("MSG"), lst);

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		switch (requestCode) {
		case REQUEST_SHIPPINGADDRESS:
			// 用反序列化更新地址
			getLocalAddress();
			break;
		}
	}

	/** 读取收货地址 */
	private void getLocalAddress() {
		String strJson = new SharedPref(this, "preference_order")
				.getString("shipping_address", "");
		if (!TextUtils.isEmpty(strJson)) {
			try {
				mAddressInfo = JSONObject.parseObject(strJson,
						AddressInfo.class);
				String name = mAddressInfo.getTrue_name();
				// Names longer than 8 characters are cut to the first 8 plus "..."; a 10-character
				// name shows 8 characters followed by "...".
				if (name.length() > 8) {
					name = name.substring(0, 8) + "...";
				}
				mTvName.setText(name);
				mTvPhone.setText(mAddressInfo.getMob_phone());
				mTvArea.setText(mAddressInfo.getArea_info());
				mTvAddress.setText(mAddressInfo.getAddress());
			} catch (Exception e) {
			}
		}
	}

}
