/*
 * Order confirmation screen for a single goods item. Goods JSON, quantity and mode come from the
 * launching intent; onCreate then asks OrderInterface for a step-1 quote and AddressInterface for
 * the address list. The step-1 reply fills freight, default address and best coupon, then setMoney
 * recomputes every displayed amount; quantity changes re-request the quote. The create button
 * validates the shown address and sends step 2 with the hashes from step 1; success hands the
 * order to PayUtils. Address, coupon and payment results all return through onActivityResult,
 * keyed by request code.
 */
package com.syvovio.smartalbum.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.address.AddAddressActivity;
import com.syvovio.smartalbum.address.AddressInfo;
import com.syvovio.smartalbum.address.AddressInterface;
import com.syvovio.smartalbum.address.SelectAddressActivity;
import com.syvovio.smartalbum.chat.ChatActivity;
import com.syvovio.smartalbum.coupon.CouponActivity;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.setting.ContactActivity;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.tools.PayUtils;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.user.UserBaseActivity;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Set;

/**
 * 创建订单Activity
 */
public class CreateOrderActivity extends UserBaseActivity implements View.OnClickListener {
	/**
	 * Intent extra keys read in onCreate. PARA_DATA holds the goods JSON, and PARA_COUNT is the
	 * starting quantity (default 1).
	 */
	public static final String PARA_TYPE = "para_type";
	public static final String PARA_DATA = "para_data";
	public static final String PARA_COUNT = "para_count";

	/**
	 * Default mode. In the shown code the only difference between the modes is that
	 * PARA_TYPE_ORDER closes the screen when the step-1 reply reports failure.
	 */
	public static final int PARA_TYPE_ALBUM = 1;
	public static final int PARA_TYPE_ORDER = 2;

	private Context mContext;
	private SharedPref sharedPref;

	private TextView tvName, tvPhone, tvArea, tvAddress; // 收货地址信息
	private TextView tvGoodName, tvGoodSize, tvCount; // 商品渲染信息
	private TextView tvShippingTip, tvShippingFee; // 运费
	private TextView tvCouponsFee, tvDesignFee; // 饰卡费,优惠券
	private TextView tvSubtotal, tvAmount; // 合计,实付
	private ImageView imgDesign;

	/**
	 * Both hashes come from the step-1 reply and are passed back unchanged to createOrderStep2.
	 * They stay null until a successful step-1 reply arrives.
	 */
	private String vatHash;
	private String freightHash;

	/**
	 * Request codes for the two pickers. Any other request code reaching onActivityResult is
	 * treated as a payment result.
	 */
	private final int REQUEST_SHIPPINGADDRESS = 1;
	private final int REQUEST_SELETECOUPON = 2;
	/**
	 * The bounds are enforced only by the +/- buttons; the count taken from the intent is used as
	 * given.
	 */
	private final int minCount = 1;// 最少订购1件
	private final int maxCount = 1000;// 最多订购1000件

	private int count;
	/**
	 * Parsed from the goods JSON in initPara. It is 0 if parsing throws, which makes the goods
	 * subtotal 0.
	 */
	private float goodPrice;

	private float goodsAmount; // 商品合计金额
	/**
	 * Order threshold above which freight is waived. A value of 0 means there is no threshold, and
	 * the tip line is hidden.
	 */
	private float freeShippingFee = 0; // 免运费额
	/**
	 * Set from each step-1 reply. setMoney zeroes it once the threshold is met, and it stays zero
	 * until the next step-1 reply restores the server value.
	 */
	private float shippingFee = 0;// 运费
	private float couponsFee = 0;// 优惠券
	private float orderAmount; // 订单总金额
	/**
	 * Always overwritten by setMoney: 100 when hasDesign is set, otherwise 0.
	 */
	private float designFee = 100; // 设计费

	private boolean hasDesign = false;
	/**
	 * A value of 0 means no coupon is applied.
	 */
	private int voucherID = 0; // 优惠券ID

	/**
	 * Yuan sign prefix and exactly two decimals; for example, 12.5 becomes "¥12.50".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("\u00a50.00");
	/**
	 * Decides where the address row leads. A value of 0 opens AddAddressActivity; any other value
	 * opens SelectAddressActivity.
	 */
	private int addressCount; // 用户收货地址总条数

	private int paraType;
	private String paraData;
	private GoodItem info = new GoodItem();
	private AddressInfo mShippingAddress = new AddressInfo();

	/**
	 * Built in initPara. They must exist before the requests in onCreate that use them.
	 */
	private NetInterface.NetListener orderStep1Listener, orderStep2Listener, getAddressListener;

	/**
	 * Picks both the title-bar icon and its action: chat with the store, or the contact screen. It
	 * is not reassigned anywhere in this class.
	 */
	private boolean csFlag = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_order);
		mContext = this;
		sharedPref = new SharedPref(mContext, "preference_order");

		// Without extras, the mode falls back to album, the goods data to null and the count to 1.
		paraType = getIntent().getIntExtra(PARA_TYPE, PARA_TYPE_ALBUM);
		paraData = getIntent().getStringExtra(PARA_DATA);
		count = getIntent().getIntExtra(PARA_COUNT, 1);

		// initView must run first because initPara writes to tvGoodName. initPara must run before
		// the requests because it creates the listeners they use.
		initView();
		initPara(paraType, paraData);

		OrderInterface.getInstance().createOrderStep1(info.getGoods_id(), count, orderStep1Listener);
		// -1 is passed as given. The reply only sets addressCount.
		AddressInterface.getInstance().getAddressList(-1, getAddressListener);
	}

	private void initView() {
		// title bar
		findViewById(R.id.layout_top_back).setOnClickListener(this);
		TextView titleTxt = (TextView) findViewById(R.id.center_text);
		titleTxt.setText(R.string.order_create);
		ImageView imgRight = (ImageView) findViewById(R.id.right_icon);
		imgRight.setOnClickListener(this);
		if (csFlag)
			imgRight.setImageResource(R.drawable.img_cs_selector);
		else
			imgRight.setImageResource(R.drawable.icon_phone);

		// shipping address
		findViewById(R.id.layout_shippingaddress).setOnClickListener(this);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvPhone = (TextView) findViewById(R.id.tv_phone);
		tvArea = (TextView) findViewById(R.id.tv_area);
		tvAddress = (TextView) findViewById(R.id.tv_address);

		// spec
		findViewById(R.id.layout_spec).setOnClickListener(this);
		tvGoodName = (TextView) findViewById(R.id.tv_goodname);
		tvGoodSize = (TextView) findViewById(R.id.tv_goodsize);
		findViewById(R.id.layout_subtract).setOnClickListener(this);
		findViewById(R.id.layout_add).setOnClickListener(this);
		tvCount = (TextView) findViewById(R.id.tv_count);
		tvCount.setText(String.valueOf(count));

		// shipping fee
		tvShippingTip = (TextView) findViewById(R.id.tv_shippingfee_tip);
		tvShippingFee = (TextView) findViewById(R.id.tv_shippingfee);

		// coupon && design
		tvCouponsFee = (TextView) findViewById(R.id.tv_coupons);
		tvDesignFee = (TextView) findViewById(R.id.tv_designfee);

		// money
		tvSubtotal = (TextView) findViewById(R.id.tv_subtotal);
		tvAmount = (TextView) findViewById(R.id.tv_amount);

		findViewById(R.id.layout_coupons).setOnClickListener(this);
		findViewById(R.id.layout_design).setOnClickListener(this);
		imgDesign = (ImageView) findViewById(R.id.img_design);
		// The icon starts as unselected because hasDesign is false.
		imgDesign.setImageResource(hasDesign ? R.drawable.img_select : R.drawable.img_unselect1);
		findViewById(R.id.layout_create).setOnClickListener(this);
	}

	private void initPara(int type, String data) {
		try {
			// A null or malformed goods string, or a non-numeric price, lands in the catch block,
			// and only goodPrice is reset there. "&nbsp;" entities in the name are shown as plain
			// spaces.
			info = JSONObject.parseObject(data, GoodItem.class);
			goodPrice = Float.parseFloat(info.getGoods_price());
			tvGoodName.setText(info.getGoods_name().replace("&nbsp;", " "));
		} catch (Exception e) {
			goodPrice = 0;
		}

		orderStep1Listener = new NetInterface.NetListener() {

			@Override
			public void onStart() {
				startDialog(-1, false);
			}

			@Override
			public void onSignError() {
				stopDialog();
				MyToast.show(mContext, R.string.platform_sign_error);
			}

			@Override
			public void onNetError() {
				stopDialog();
				MyToast.show(mContext, R.string.platform_net_error);
			}

			@Override
			public void onMsgReceive(String data) {
				stopDialog();
				// statusCode stays 0 when the reply cannot be parsed, so such a reply takes the
				// failure branch.
				int statusCode = 0;
				String response = null;
				String msg = null;

				try {
					JSONObject jobj = JSONObject.parseObject(data);
					statusCode = jobj.getIntValue("status");
					response = jobj.getString("response");
					msg = jobj.getString("message");
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (statusCode == 1) {
					JSONObject job = JSONObject.parseObject(response);
					vatHash = job.getString("vat_hash");
					freightHash = job.getString("freight_hash");

					// 运费
					String strGoods = job.getString("store_cart_list");
					// store_cart_list is an object keyed per store. Each pass overwrites both
					// values, so with several stores the last one iterated wins. A parse error
					// stops the loop and keeps the values read so far.
					if (!TextUtils.isEmpty(strGoods)) {
						try {
							JSONObject mGoods = JSONObject.parseObject(strGoods);
							Set<String> set = mGoods.keySet();
							Iterator<String> it = set.iterator();
							while (it.hasNext()) {
								String key = it.next();
								mGoods = JSONObject.parseObject(mGoods.getString(key));
								freeShippingFee = Float.parseFloat(mGoods.getString("free_price"));
								shippingFee = Float.parseFloat(mGoods.getString("freight"));
							}
						} catch (Exception e) {
						}
					}

					// 默认地址
					String strAddress = job.getString("address_info");
					if (!TextUtils.isEmpty(strAddress)) {
						try {
							// The raw address JSON is cached so getLocalAddress can rebuild the
							// address after the picker returns. If parsing fails, the cache is
							// cleared.
							sharedPref.putString("shipping_address", strAddress);
							mShippingAddress = JSON.parseObject(strAddress, AddressInfo.class);

							// name，长度不超过8位
							String name = mShippingAddress.getTrue_name();
							// For example, a ten-character name shows as its first eight
							// characters followed by "...".
							if (name.length() > 8)
								name = name.substring(0, 8) + "...";
							tvName.setText(name);
							tvPhone.setText(mShippingAddress.getMob_phone());
							tvArea.setText(mShippingAddress.getArea_info());
							tvAddress.setText(mShippingAddress.getAddress());
						} catch (Exception e) {
							sharedPref.putString("shipping_address", "");
						}
					}

					// 最优惠券
					try {
						// A missing or unparseable best_coupon clears the coupon. Because step 1
						// reruns on every quantity change, a coupon picked by hand is replaced
						// each time by the server's choice.
						String strCoupon = job.getString("best_coupon");
						if (!TextUtils.isEmpty(strCoupon)) {
							JSONObject mCoupon = JSONObject.parseObject(strCoupon);
							voucherID = Integer.parseInt(mCoupon.getString("voucher_id"));
							couponsFee = Float.parseFloat(mCoupon.getString("voucher_price"));
						} else {
							voucherID = 0;
							couponsFee = 0;
						}
					} catch (Exception e) {
						voucherID = 0;
						couponsFee = 0;
					}

					setMoney();
				} else {
					MyToast.show(mContext, msg);
					// In album mode the screen stays open after the toast.
					if (paraType == PARA_TYPE_ORDER)
						finish();
				}
			}
		};

		orderStep2Listener = new NetInterface.NetListener() {

			@Override
			public void onStart() {
				startDialog(R.string.order_create_wait, false);
			}

			@Override
			public void onSignError() {
				stopDialog();
			}

			@Override
			public void onNetError() {
				stopDialog();
			}

			@Override
			public void onMsgReceive(String data) {
				stopDialog();
				int statusCode = 0;
				String response = null;
				String msg = null;

				try {
					JSONObject jobj = JSONObject.parseObject(data);
					statusCode = jobj.getIntValue("status");
					response = jobj.getString("response");
					msg = jobj.getString("message");
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (statusCode == 1) {
					// The order fields are copied as strings into an OrderItem for PayUtils. The
					// payment outcome later arrives in onActivityResult under a request code other
					// than the two picker codes.
					JSONObject jobj = JSONObject.parseObject(response);
					OrderItem item = new OrderItem();
					item.setGoods_name(jobj.getString("goods_name"));
					item.setGoods_num(jobj.getString("goods_num"));
					item.setOrder_amount(jobj.getString("order_amount"));
					item.setOrder_sn(jobj.getString("order_sn"));
					payOrder(item);

					// Message 4 is sent only if the handler has been set. RESULT_OK is set here,
					// before payment completes.
					if (OwnerFragment.mHandler != null)
						OwnerFragment.mHandler.sendEmptyMessage(4);
					setResult(RESULT_OK);
				} else {
					MyToast.show(mContext, msg);
				}
			}
		};

		getAddressListener = new NetInterface.NetListener() {

			@Override
			public void onStart() {
				// The count is reset when the request starts, so a failed or empty reply leaves 0,
				// and the address row then opens the add-address screen.
				addressCount = 0;
			}

			@Override
			public void onSignError() {
				MyToast.show(mContext, R.string.platform_sign_error);
			}

			@Override
			public void onNetError() {
				MyToast.show(mContext, R.string.platform_net_error);
			}

			@Override
			public void onMsgReceive(String data) {
				try {
					JSONObject jobj = JSONObject.parseObject(data);

					if (jobj.getIntValue("status") == 1) {
						// Only the number of entries is kept; the list contents are discarded.
						JSONArray mJsonArray = JSON.parseObject(jobj.getString("response")).getJSONArray("address_list");
						if (mJsonArray != null)
							addressCount = mJsonArray.size();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_add:
			// The total updates at once using the current fees, and then a fresh quote corrects
			// freight and coupon. For example, going from 1 to 2 items at 50 shows a subtotal of
			// ¥100.00 before the reply arrives.
			if (count < maxCount) {
				count++;
				setMoney();
				OrderInterface.getInstance().createOrderStep1(info.getGoods_id(), count, orderStep1Listener);
			} else
				MyToast.show(mContext, getString(R.string.order_count_max, maxCount));
			break;
		case R.id.layout_coupons:
			Intent intent = new Intent(mContext, CouponActivity.class);
			intent.putExtra("from", "order");
			// Sends the current subtotal and voucher id to CouponActivity; the picked coupon comes
			// back through REQUEST_SELETECOUPON.
			intent.putExtra("goodsAmount", goodsAmount);
			intent.putExtra("currentID", voucherID);
			startActivityForResult(intent, REQUEST_SELETECOUPON);
			break;
		case R.id.layout_create:
			createOrder();
			break;
		case R.id.layout_design:
			// Toggles design; the icon, the fee colour and the totals follow.
			hasDesign = !hasDesign ? true : false;
			imgDesign.setImageResource(hasDesign ? R.drawable.img_select : R.drawable.img_unselect1);
			tvDesignFee.setTextColor(hasDesign ? getResources().getColor(R.color.pink_fe) : getResources().getColor(R.color.gray_bf));
			setMoney();
			break;
		case R.id.layout_shippingaddress:
			// 地址管理
			if (addressCount == 0) {
				startActivityForResult(new Intent(mContext, AddAddressActivity.class), REQUEST_SHIPPINGADDRESS);
			} else {
				Intent mIntent = new Intent(mContext, SelectAddressActivity.class);
				mIntent.putExtra("addressID", mShippingAddress.getAddress_id());
				startActivityForResult(mIntent, REQUEST_SHIPPINGADDRESS);
			}
			break;
		case R.id.layout_spec:
			StatsData.upload(mContext, "e_commerce", "电商平台", "查看商品");
			Intent in = new Intent(mContext, GoodDetailActivity.class);
			in.putExtra("IMG_LIST", info.getMobile_body());
			in.putExtra("PRICE", info.getGoods_price());
			in.putExtra("TITLE", info.getGoods_name());
			startActivity(in);
			break;
		case R.id.layout_subtract:
			if (count > minCount) {
				count--;
				setMoney();
				OrderInterface.getInstance().createOrderStep1(info.getGoods_id(), count, orderStep1Listener);
			} else
				MyToast.show(mContext, R.string.order_count_min);
			break;
		case R.id.layout_top_back:
			finish();
			break;
		case R.id.right_icon:
			if (csFlag) {
				Intent mIntent = new Intent(mContext, ChatActivity.class);
				mIntent.putExtra("store_id", info.getStore_id());
				startActivity(mIntent);
			} else {
				startActivity(new Intent(mContext, ContactActivity.class));
			}
			break;
		default:
			break;
		}
	}

	private void createOrder() {
		// Validation checks the text shown on screen, not mShippingAddress directly. All four
		// fields must be non-empty, and the phone must then pass isPhoneNumberLegal before step 2
		// is sent.
		if (TextUtils.isEmpty(tvName.getText().toString()) || TextUtils.isEmpty(tvPhone.getText().toString())
				|| TextUtils.isEmpty(tvArea.getText().toString()) || TextUtils.isEmpty(tvAddress.getText().toString())) {
			MyToast.show(mContext, R.string.order_shippingaddress_complete);
		} else {
			if (!isPhoneNumberLegal(tvPhone.getText().toString()))
				MyToast.show(mContext, R.string.order_telephone_legal);
			else {
				StatsData.upload(mContext, "e_commerce", "电商平台", "创建订单");
				// Sends the hashes from the last step-1 reply together with the current voucherID.
				OrderInterface.getInstance().createOrderStep2(info.getGoods_id(), count, mShippingAddress, vatHash, freightHash,
						voucherID, orderStep2Listener);
			}
		}
	}

	/**
	 * Rebuilds the displayed address from the JSON cached under "shipping_address". If the cache
	 * is empty, a blank AddressInfo is used. If parsing fails, the previous mShippingAddress is
	 * kept. The same eight-character name rule applies.
	 */
	private void getLocalAddress() {
		String strJson = sharedPref.getString("shipping_address", "");
		if (!TextUtils.isEmpty(strJson)) {
			try {
				mShippingAddress = JSONObject.parseObject(strJson, AddressInfo.class);
			} catch (Exception e) {
			}
		} else {
			mShippingAddress = new AddressInfo();
		}

		String name = mShippingAddress.getTrue_name();
		if (name.length() > 8)
			name = name.substring(0, 8) + "...";
		tvName.setText(name);
		tvPhone.setText(mShippingAddress.getMob_phone());
		tvArea.setText(mShippingAddress.getArea_info());
		tvAddress.setText(mShippingAddress.getAddress());
	}

	// 设置金额
	private void setMoney() {
		// Example: price 40 and count 3 give 120. With a threshold of 99, freight becomes 0. With
		// design, the order total is 220, and a 20 coupon brings the amount paid to 200.
		goodsAmount = count * goodPrice;
		if (freeShippingFee > 0 && goodsAmount >= freeShippingFee)
			shippingFee = 0;

		if (hasDesign)
			designFee = 100;
		else
			designFee = 0;

		// orderAmount excludes the coupon; the coupon is subtracted only from the amount shown as
		// paid.
		orderAmount = goodsAmount + shippingFee + designFee;
		float payamount = orderAmount - couponsFee;
		// The amount paid never shows below 0.01. For example, a coupon of 300 on a 220 order
		// shows ¥0.01.
		if (payamount < 0.01f)
			payamount = 0.01f;

		tvCount.setText(String.valueOf(count));
		tvShippingFee.setText(decimalFormat.format(shippingFee));
		if (freeShippingFee > 0) {
			// The tip shows the threshold, while the fee shown is the freight after any waiver.
			tvShippingTip.setText(getString(R.string.order_shippingfee_tip, freeShippingFee));
			tvShippingTip.setVisibility(View.VISIBLE);
		} else
			tvShippingTip.setVisibility(View.GONE);
		tvCouponsFee.setText("-" + decimalFormat.format(couponsFee));
		tvDesignFee.setText(decimalFormat.format(designFee));
		tvSubtotal.setText(decimalFormat.format(goodsAmount));
		tvAmount.setText(decimalFormat.format(payamount));
	}

	// 请求支付
	private void payOrder(OrderItem item) {
		PayUtils.onPay(this, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_SHIPPINGADDRESS) { // 选择收货地址
			// Runs for any result code, because the picker may have added, edited or chosen an
			// address. The list is re-counted and the cached address reloaded.
			AddressInterface.getInstance().getAddressList(-1, getAddressListener);
			getLocalAddress();
		} else if (requestCode == REQUEST_SELETECOUPON) { // 选择优惠券
			if (resultCode == RESULT_OK) {
				int id = data.getIntExtra("couponid", 0);
				// Picking the coupon that is already applied removes it. Otherwise the new id and
				// price are taken, with the price read as an int extra.
				if (voucherID == id) {
					voucherID = 0;
					couponsFee = 0;
				} else {
					voucherID = id;
					couponsFee = data.getIntExtra("couponprice", 0);
				}
				setMoney();
			}
		} else { // 支付结果
			Log.v("CT", "==== data : " + data);
			// Only a status of 1 reports success to the caller. The screen closes whatever the
			// payment outcome.
			int payStatus = OrderUtil.onPayResult(this, requestCode, resultCode, data);
			if (1 == payStatus) {
				setResult(RESULT_OK);
			}
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics session tracking; onResume and onPause must stay paired.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
