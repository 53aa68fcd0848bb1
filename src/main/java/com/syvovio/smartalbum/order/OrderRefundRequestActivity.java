/*
 * Shows one ordered item, read from the "order_detail" extra, and lets the user ask for a plain
 * refund or, when the "REFUND_AC" extra is false, a return or exchange. onCreate builds the views,
 * fills the item fields and sends a step-1 request. That request goes out again on every quantity
 * change, and its listener grays out the commit button until parseOrderData stores the server's
 * limits and amount. Commit checks the reason and amount, then either submits refund step 2
 * directly or opens ReturnHintActivity for a result. A RESULT_OK from either path closes this
 * screen with RESULT_OK.
 */
package com.syvovio.smartalbum.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.address.AddressInfo;
import com.syvovio.smartalbum.chat.ChatActivity;
import com.syvovio.smartalbum.data.URLData;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.widget.MyToast;

public class OrderRefundRequestActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set from the "REFUND_AC" extra in onCreate; true selects the direct-refund flow, false the
	 * return/exchange flow.
	 */
	private boolean mIsRefundFlag = true;
	private TextView tvGoodName, tvGoodNum, tvOrderNumber, tvOrderTime,
			tvCount, tvAmount;
	private ImageView imgRight;
	private EditText mEtReason;
	/**
	 * The first three come from the step-1 response and mReason from the reason box at commit;
	 * until a step-1 response arrives they stay null, and parsing the amounts at commit then
	 * throws, which shows the amount hint.
	 */
	private String mRecId, mRefundAmount, mMaxAmount, mReason;
	private Button btnCommit;
	private String mOrderId;
	/**
	 * The server sets mMaxCount; onCommit keeps mCurrentCount within 1..mMaxCount, and
	 * parseOrderData sets both to 0 when the server refuses.
	 */
	private int mMaxCount = 1, mCurrentCount = 1;
	/**
	 * The step-1 response body, read again at commit for "rec_id" in the return/exchange path.
	 */
	private JSONObject mOrderJson = null;
	private RadioButton rb_refund, rb_exchange;
	private View mLayoutAmount;
	private TextView mTitleRefundNum;
	private OrderItem mOrderItem;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refund_request);
		// Read before initView because the title, hint and radio layout depend on it.
		mIsRefundFlag = getIntent().getBooleanExtra("REFUND_AC", true);
		initView();
		initData();
		
		// The first step-1 call uses count 1 and needs mOrderId and mOrderItem, so it must follow
		// initData.
		requestRefund();
	}

	private void initView() {
		findViewById(R.id.layout_top_back).setOnClickListener(this);
		findViewById(R.id.layout_sample).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.center_text);
		mEtReason = (EditText) findViewById(R.id.et_reason);
		rb_refund = (RadioButton) findViewById(R.id.rb_refund);
		rb_exchange = (RadioButton) findViewById(R.id.rb_exchange);
		imgRight = (ImageView) findViewById(R.id.right_icon);
		imgRight.setOnClickListener(this);
		imgRight.setImageResource(R.drawable.icon_cs);
		tvGoodName = (TextView) findViewById(R.id.tv_goods_name);
		tvGoodNum = (TextView) findViewById(R.id.tv_goods_num);
		tvOrderNumber = (TextView) findViewById(R.id.tv_order_number);
		tvOrderTime = (TextView) findViewById(R.id.tv_order_time);
		tvCount = (TextView) findViewById(R.id.tv_count);
		tvAmount = (TextView) findViewById(R.id.tv_amount);
		btnCommit = (Button) findViewById(R.id.btn_commit);
		mTitleRefundNum = (TextView) findViewById(R.id.tv_refund_num);
		mLayoutAmount = findViewById(R.id.layout_refund_amount);
		// Refund mode hides the radio group; service mode changes the title, reason hint and
		// button text and defaults to return.
		if (mIsRefundFlag) {
			title.setText(R.string.request_refund);
			findViewById(R.id.layout_radios).setVisibility(View.GONE);
		} else {
			title.setText(R.string.request_service);
			mEtReason.setHint(R.string.reason_describe);
			((Button) findViewById(R.id.btn_commit)).setText(R.string.next_step);
			RadioGroup group_radio = (RadioGroup) findViewById(R.id.group_radio);
			group_radio
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							switchChecked((rb_refund.getId() == checkedId));
						}
					});
			// The explicit switchChecked call sets the labels even if the radio was already
			// checked, when no change event fires.
			rb_refund.setChecked(true);
			switchChecked(true);
		}
	}

	/**
	 * A return shows the amount row under the "退货数量" label; an exchange hides the amount and uses
	 * "换货数量".
	 */
	private void switchChecked(boolean isReturn) {
		if (isReturn) {
			mTitleRefundNum.setText("退货数量");
			mLayoutAmount.setVisibility(View.VISIBLE);
		} else {
			mTitleRefundNum.setText("换货数量");
			mLayoutAmount.setVisibility(View.GONE);
		}
	}

	/**
	 * requestRefund and the click handlers use mOrderItem and mOrderId without checks, so this
	 * must run before them.
	 */
	private void initData() {
		String orderDetail = getIntent().getStringExtra("order_detail");
		mOrderItem = JSONObject.parseObject(orderDetail,OrderItem.class);
		mOrderId=mOrderItem.getOrder_id();
		// The server sends "&nbsp;" inside goods names; it is shown as a plain space.
		tvGoodName.setText(mOrderItem.getGoods_name().replace("&nbsp;", " "));
		tvGoodNum.setText(mOrderItem.getGoods_num());
		tvOrderNumber.setText(mOrderItem.getOrder_sn());
		tvOrderTime.setText(mOrderItem.getOrder_time());
	}

	/**
	 * Status 1 stores rec id, count, limits and amount, then enables the commit button in pink;
	 * any other status shows the server message, zeroes the counts, sets the amount to "0.00" and
	 * grays the button. A parse error is only logged, leaving the button disabled from onStart.
	 */
	private void parseOrderData(String orderInfo) {
		try {
			JSONObject jobj = JSONObject.parseObject(orderInfo);
			int statusCode = jobj.getIntValue("status");
			if (statusCode == 1) {
				mOrderJson = JSONObject.parseObject(jobj
						.getString("response"));
				mRecId = mOrderJson.getString("rec_id");
				mCurrentCount = Integer
						.parseInt(mOrderJson.getString("refund_goods_num")); // 申请数量
				mMaxCount = Integer.parseInt(mOrderJson
						.getString("max_refund_num")); // 最大可申请数量
				mRefundAmount = mOrderJson.getString("refund_amount"); // 申请金额
				mMaxAmount = mOrderJson.getString("max_refund_amount"); // 最大可申请金额
				btnCommit.setEnabled(true);
				btnCommit.setTextColor(getResources().getColor(R.color.pink_fe));
			} else {
				MyToast.show(this, jobj.getString("message"));
				mCurrentCount = 0;
				mRefundAmount = "0.00";
				mMaxCount = 0;
				btnCommit.setEnabled(false);
				btnCommit.setTextColor(getResources().getColor(R.color.gray_bf));
			}
			// For example, a count of 2 with amount "59.00" shows "2" and "¥59.00".
			tvCount.setText(mCurrentCount + "");
			tvAmount.setText("¥" + mRefundAmount);
		} catch (Exception e) {
			Log.e("CT", "====>" + e.toString());
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_top_back:
			finish();
			break;
		case R.id.layout_sample:
			// Opens the goods detail screen with the item's images, price and name.
			Intent in = new Intent(mContext, GoodDetailActivity.class);
			in.putExtra("IMG_LIST", mOrderItem.getMobile_body());
			in.putExtra("PRICE", mOrderItem.getGoods_price());
			in.putExtra("TITLE", mOrderItem.getGoods_name());
			startActivity(in);
			break;
		case R.id.right_icon: // 跳转聊天
			Intent mIntent = new Intent(this, ChatActivity.class);
			// Any exception while reading the store id is ignored and the chat still opens.
			try {
				mIntent.putExtra("store_id",
						getIntent().getIntExtra("store_id",URLData.DDMEITU_STORE_ID));
			} catch (Exception e) {
			}
			startActivity(mIntent);
			break;
		}
	}

	/**
	 * Each count change sends step 1 again so the server recomputes the amount and limits for the
	 * new count.
	 */
	public void onCommit(View v) {
		switch (v.getId()) {
		case R.id.iv_plus:
			// Example: with max 3 and count 1 nothing happens; with count 3 the count drops to 2
			// and a new request goes out.
			if (mMaxCount > 1 && mCurrentCount > 1) {
				mCurrentCount--;
				tvCount.setText(mCurrentCount + "");
				requestRefund();
			}
			break;
		case R.id.iv_add:
			// Capped at mMaxCount; when the max is 1, neither count button changes anything.
			if (mMaxCount > 1 && mCurrentCount < mMaxCount) {
				mCurrentCount++;
				tvCount.setText(mCurrentCount + "");
				requestRefund();
			}
			break;
		case R.id.btn_commit:
			// A blank reason after trimming stops the submit with a hint.
			mReason = mEtReason.getText().toString().trim();
			if ( TextUtils.isEmpty(mReason)) {
				MyToast.show(this, R.string.hint_refund_reason);
				break;
			}
			try{
				// Example: amount "60.00" against max "59.00" shows the hint and stops; a parse
				// failure of either value does the same.
				if(Float.parseFloat(mRefundAmount)>Float.parseFloat(mMaxAmount)){
					MyToast.show(this, R.string.hint_refund_amount);
					break;
				}
			}
			catch(Exception e){
				MyToast.show(this, R.string.hint_refund_amount);
				break;
			}
			
			if (mIsRefundFlag) {// 退款则直接提交
				doRefund();
			} else {// 退货,换货 跳转
				Intent in = new Intent(this, ReturnHintActivity.class);
				Bundle bundler = new Bundle();
				// The bundle is passed under "PARAM"; an exchange also carries the order's address
				// with TYPE_EXCHANGE, otherwise TYPE_RETURN is sent.
				bundler.putString("ORDERID", mOrderId);
				bundler.putString("RECID", mOrderJson.getString("rec_id"));
				bundler.putString("COUNT", mCurrentCount + "");
				bundler.putString("AMOUNT", mRefundAmount);
				bundler.putString("MSG", mReason);
				bundler.putString("GOODID", mOrderItem.getGoods_id());
				if (rb_exchange.isChecked()) {
					AddressInfo info = mOrderItem.getAddress();
					bundler.putSerializable("ADDRESS", info);
					bundler.putString("TYPE", OrderUtil.TYPE_EXCHANGE);
				} else {
					bundler.putString("TYPE", OrderUtil.TYPE_RETURN);
				}
				in.putExtra("PARAM", bundler);
				startActivityForResult(in, 1);
			}
			break;
		}
	}

	/**
	 * Picks refund step 1 or after-sale step 1 by mode; both report to questRefundInfoLst with the
	 * current count.
	 */
	private void requestRefund() {
		if (mIsRefundFlag)
			OrderInterface.getInstance().refundOrderStep1(mOrderId,
					mOrderItem.getGoods_id(), mCurrentCount, questRefundInfoLst);
		else
			OrderInterface.getInstance().afterSaleStep1(
					mOrderId,mOrderItem.getGoods_id(),
					mCurrentCount, questRefundInfoLst);
	}

	/**
	 * Submits the refund with the rec id from step 1, the count as a string, the amount and the
	 * reason.
	 */
	private void doRefund() {
		OrderInterface.getInstance().refundOrderStep2(
				mOrderId, mRecId,mOrderItem.getGoods_id(),
				mCurrentCount + "", mRefundAmount, mReason, new NetInterface.NetListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSignError() {
					}

					@Override
					public void onNetError() {
						MyToast.show(OrderRefundRequestActivity.this, R.string.platform_net_error);
					}

					@Override
					public void onMsgReceive(String data) {
						// If parsing fails, statusCode stays 0 and msg null, so nothing is shown.
						int statusCode = 0;
						String msg = null;
						try {
							JSONObject jobj = JSONObject.parseObject(data);
							statusCode = jobj.getIntValue("status");
							msg = jobj.getString("message");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// On success it toasts, returns RESULT_OK, finishes and, if OwnerFragment
						// has a handler, sends it message 4.
						if (statusCode == 1) {
							MyToast.show(mContext, msg);
							setResult(Activity.RESULT_OK);
							finish();
							if (OwnerFragment.mHandler != null)
								OwnerFragment.mHandler.sendEmptyMessage(4);
						} else if (!TextUtils.isEmpty(msg)) {
							MyToast.show(mContext, msg);
						}
					}
				});
	}

	/**
	 * Shared step-1 listener: onStart disables the button until parseOrderData enables it again;
	 * empty data is ignored, which leaves the button disabled.
	 */
	private NetInterface.NetListener questRefundInfoLst = new NetInterface.NetListener() {
		@Override
		public void onStart() {
			btnCommit.setEnabled(false);
			btnCommit.setTextColor(getResources().getColor(R.color.gray_bf));
		}

		@Override
		public void onSignError() {
		}

		@Override
		public void onNetError() {
			MyToast.show(OrderRefundRequestActivity.this, R.string.platform_net_error);
		}

		@Override
		public void onMsgReceive(String data) {
			if (!TextUtils.isEmpty(data))
				parseOrderData(data);
		}
	};

	/**
	 * Any RESULT_OK from the hint screen is passed up and this screen closes, whatever the request
	 * code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
