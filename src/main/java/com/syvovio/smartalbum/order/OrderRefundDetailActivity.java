/*
 * Shows one refund or after-sale record, received as JSON in the order_detail extra, and lets the
 * user cancel it, apply again, open the goods or contact the store. onCreate runs initView before
 * initData because initData writes into those views. displayRefund parses the JSON into
 * mRefundItem and fills the texts, and only after that succeeds does getOrderInfo fetch the
 * related order into mOrderItem. The click handlers read both fields, so the goods and reapply
 * actions stay inert until the order has arrived. A successful cancel, or RESULT_OK from the
 * reapply screen, sets RESULT_OK and closes this screen.
 */
package com.syvovio.smartalbum.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.chat.ChatActivity;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.setting.ContactActivity;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.user.UserBaseActivity;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.syvovio.smartalbum.widget.RefundProcessView;

public class OrderRefundDetailActivity extends UserBaseActivity implements View.OnClickListener {

	private ImageView imgRight;
	private Button mButton;
	private RefundItem mRefundItem;
	private OrderItem mOrderItem;

	/**
	 * When true, the right icon shows the chat image and opens ChatActivity; when false, it shows
	 * the phone image and opens ContactActivity.
	 */
	private boolean csFlag = true;

	private TextView tvGoodName;
	private TextView tvReason;
	private TextView tvAmount;
	private TextView tvOrderStatus;
	private TextView tvOrderNumber;
	private TextView tvOrderTime;
	private TextView tvRefundNumber;
	private TextView tvCount;

	private RefundProcessView mViewProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_refund_detail);
		// mContext must be set before initData, because a parse failure there shows a toast
		// through it.
		mContext = this;

		initView();
		initData();
	}
	private void initView() {
		findViewById(R.id.layout_top_back).setOnClickListener(this);
		findViewById(R.id.layout_sample).setOnClickListener(this);
		findViewById(R.id.layout_order_number).setOnClickListener(this);

		imgRight = (ImageView) findViewById(R.id.right_icon);
		imgRight.setOnClickListener(this);
		// The icon stays hidden until displayRefund has parsed a record, so the chat action cannot
		// be tapped with nothing loaded.
		imgRight.setVisibility(View.GONE);
		if (csFlag) {
			imgRight.setImageResource(R.drawable.img_cs_selector);
		} else {
			imgRight.setImageResource(R.drawable.icon_phone);
		}
		tvGoodName = (TextView) findViewById(R.id.tv_goodname);
		tvCount = (TextView) findViewById(R.id.tv_count);
		tvAmount= (TextView) findViewById(R.id.tv_amount);

		tvReason= (TextView) findViewById(R.id.tv_refund_reason);
		tvOrderStatus= (TextView) findViewById(R.id.tv_order_status);
		tvOrderNumber= (TextView) findViewById(R.id.tv_order_number);
		tvOrderTime= (TextView) findViewById(R.id.tv_order_time);
		tvRefundNumber= (TextView) findViewById(R.id.tv_refound_number);
		mViewProgress = (RefundProcessView) findViewById(R.id.v_process);
		mButton = (Button) findViewById(R.id.btn_commit);
	}

	private void initData(){
		String data = getIntent().getStringExtra("order_detail");
		// With a missing or empty extra, nothing is displayed or fetched and the layout keeps its
		// defaults.
		if (!TextUtils.isEmpty(data)){
			displayRefund(data);
			// mRefundItem is null after a parse failure, by which point the activity is already
			// finishing, so the order request is skipped.
			if (mRefundItem != null) {
				getOrderInfo();
			}
		}
	}

	private void getOrderInfo(){
		// Only the message callback does anything here. Start, sign errors and network errors are
		// ignored, which leaves mOrderItem null.
		OrderInterface.getInstance().queryOrder(mRefundItem.getOrder_id(), new NetInterface.NetListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSignError() {
			}

			@Override
			public void onNetError() {
			}

			@Override
			public void onMsgReceive(String data) {
				JSONObject jobj = null;
				// statusCode stays 0 if the reply cannot be parsed, so a non-JSON reply is
				// dropped; only status 1 stores the order parsed from the response field.
				int statusCode = 0;
				try {
					jobj = JSONObject.parseObject(data) ;
					statusCode = jobj.getIntValue("status");
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (statusCode == 1) {
					String response = jobj.getString("response");
					if (jobj != null) {
						mOrderItem = OrderUtil.parseOrder(response);
					}
				}
			}

		});
	}

	private void displayRefund(String refundInfo){
		try{
			Log.i("CT"," refund order : " + refundInfo);
			// The JSON keys are mapped onto RefundItem. Any exception anywhere in this try block,
			// such as a missing goods name, jumps to the catch below.
			mRefundItem = JSONObject.parseObject(refundInfo, RefundItem.class);
			// "&nbsp;" entities in the goods name are shown as plain spaces.
			tvGoodName.setText(mRefundItem.getGoods_name().replace("&nbsp;"," "));
			tvOrderNumber.setText(mRefundItem.getOrder_sn());
			imgRight.setVisibility(View.VISIBLE);
			if (mRefundItem != null) {
				tvRefundNumber.setText(mRefundItem.getRefund_sn());
				tvReason.setText(mRefundItem.getBuyer_message());
				tvCount.setText(mRefundItem.getGoods_num());
				// A yuan sign is prefixed to the amount as returned, so "30.00" is shown as
				// "¥30.00".
				tvAmount.setText("¥" + mRefundItem.getRefund_amount());
				tvOrderStatus.setText(mRefundItem.getState_desc());
				tvOrderTime.setText(OrderUtil.parseTime(mRefundItem.getAdd_time()));

				// Sets the title, labels, progress view and commit button to match this record's
				// type and state.
				toggleExchanged(mRefundItem);
			}
		}catch (Exception e){
			// A failure while parsing or filling views is logged, and the screen is closed.
			Log.e("CT","====>" + e.toString());
			mRefundItem = null;
			MyToast.show(mContext, R.string.data_error_retry);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_top_back:
			finish();
			break;
		case R.id.layout_sample:
			// Goods details need the fetched order, so the tap is ignored until getOrderInfo has
			// succeeded.
			if (mOrderItem != null) {
				Intent in = new Intent(mContext, GoodDetailActivity.class);
				in.putExtra("IMG_LIST", mOrderItem.getMobile_body());
				in.putExtra("PRICE", mOrderItem.getGoods_price());
				in.putExtra("TITLE", mOrderItem.getGoods_name());
				startActivity(in);
			}
			break;
		case R.id.right_icon:
			if (csFlag) {
				// The chat is opened for the store that handles this refund.
				Intent mIntent = new Intent(mContext, ChatActivity.class);
				mIntent.putExtra("store_id", mRefundItem.getStore_id());
				startActivity(mIntent);
			} else {
				startActivity(new Intent(mContext, ContactActivity.class));
			}
			break;
		default:
			break;
		}
	}

	public void onCommit(View v) {
		// State "2" opens the cancel confirmation, and states "5" and "6" open the request screen
		// again. Any other state does nothing, which matches toggleExchanged hiding the button in
		// those states.
		switch (v.getId()) {
		case R.id.btn_commit:
			String state = mRefundItem.getRefund_state();
			if (state.equalsIgnoreCase("2")){
				onCancelRefund(mRefundItem);
			} else if (state.equalsIgnoreCase("5") || state.equalsIgnoreCase("6")) {
				// Reapplying needs the fetched order, so the tap is ignored until it has arrived.
				if (mOrderItem == null) {
					break;
				}
				Intent intent = new Intent(mContext, OrderRefundRequestActivity.class);
				intent.putExtra("store_id", mRefundItem.getStore_id());
				intent.putExtra("order_detail", JSON.toJSONString(mOrderItem));
				// REFUND_AC is true only for refund type "1". The result comes back through
				// onActivityResult, which checks only the result code and not request code 88.
				intent.putExtra("REFUND_AC", mRefundItem.getRefund_type().equalsIgnoreCase("1"));
				startActivityForResult(intent,88);
			}
			break;
			case R.id.layout_sample:
				if (mOrderItem != null) {
					Intent in = new Intent(mContext, GoodDetailActivity.class);
					in.putExtra("IMG_LIST", mOrderItem.getMobile_body());
					in.putExtra("PRICE", mOrderItem.getGoods_price());
					in.putExtra("TITLE", mOrderItem.getGoods_name());
					startActivity(in);
				}
				break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any child that returns RESULT_OK, whatever its request code, closes this screen and
		// passes RESULT_OK up to the caller.
		if (resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onCancelRefund(final RefundItem refundItem) {
		if (refundItem == null) {
			MyToast.show(mContext, R.string.data_error_retry);
			return;
		}

		// The cancel request is sent only on confirm, and mRequestConfirmLst handles its reply.
		ChoiceDialog dlg = new ChoiceDialog(mContext, new ChoiceDialog.ButtonClickListener() {

			@Override
			public void onClick(boolean bConfirm) {
				if (bConfirm) {
					OrderInterface.getInstance().cancelRefund(refundItem.getOrder_id(),
							refundItem.getRefund_id(),refundItem.getRefund_type(), mRequestConfirmLst);
				}
			}

		});
		dlg.show();
		// Types "2" and "3" get the return and exchange wording in the title; every other type,
		// "1" included, gets the refund wording.
		String type = refundItem.getRefund_type();
		if (type.equalsIgnoreCase("2")) {
			dlg.setTitle("确认取消退货申请？");
		} else if (type.equalsIgnoreCase("3")) {
			dlg.setTitle("确认取消换货申请？");
		} else {
			dlg.setTitle("确认取消退款申请？");
		}
		dlg.setCancel(R.string.cancel);
		dlg.setConfirm(R.string.confirm);
	}

	private NetInterface.NetListener mRequestConfirmLst = new NetInterface.NetListener() {

		@Override
		public void onStart() {
			// The progress dialog opened here is closed first thing in each of the other three
			// callbacks.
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
			int statusCode = 0;
			String msg = null;

			try {
				JSONObject jobj = JSONObject.parseObject(data);
				statusCode = jobj.getIntValue("status");
				msg = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The server's message is shown whatever the status; it is null when the reply could
			// not be parsed.
			MyToast.show(mContext, msg);
			// On status 1 the caller receives RESULT_OK, and OwnerFragment's handler, if it
			// exists, is sent message 4.
			if (statusCode == 1) {
				setResult(RESULT_OK);
				finish();
				if (OwnerFragment.mHandler != null) {
					OwnerFragment.mHandler.sendEmptyMessage(4);
				}
			}
		}
	};
	private void toggleExchanged(RefundItem item){
		TextView tv_service_sn = (TextView) findViewById(R.id.tv_service_sn);
		TextView mTitle = (TextView) findViewById(R.id.center_text);
		// Example: type "2" with state "4" gets the after-sale title and the return-number label,
		// a three-step progress view with the admin, refund and success times, a hidden button and
		// a visible hint.
		String type = item.getRefund_type();
		String state = item.getRefund_state();
		if (type.equalsIgnoreCase("1")) {
			mTitle.setText(R.string.refund_detail);
		} else {
			mTitle.setText(R.string.aftersale_detail);
		}
		// Types other than "3" show the progress view only for state "3" (one step, admin time
		// only) or state "4" (three steps). Type "3" instead relabels the number as an exchange
		// number and hides the refund-money row.
		if (!item.getRefund_type().equalsIgnoreCase("3")) {
			if (item.getRefund_type().equalsIgnoreCase("2")) {
				tv_service_sn.setText("退货编号");
			}
			if (state.equalsIgnoreCase("3")) {
				mViewProgress.setProcess(1);
				mViewProgress.setDatetime(OrderUtil.parseTime(item.getAdmin_time()),
						null, null);
				findViewById(R.id.layout_process).setVisibility(View.VISIBLE);
			} else if (state.equalsIgnoreCase("4")) {
				mViewProgress.setProcess(3);
				mViewProgress.setDatetime(OrderUtil.parseTime(item.getAdmin_time()),
						OrderUtil.parseTime(item.getRefund_date()),
						OrderUtil.parseTime(item.getSuccess_time()));
				findViewById(R.id.layout_process).setVisibility(View.VISIBLE);
			}
		} else {
			tv_service_sn.setText("换货编号");
			findViewById(R.id.layout_refund_money).setVisibility(View.GONE);
		}
		// The button stays visible only for states "2", "5" and "6"; any other state hides it and
		// shows the hint instead.
		if (state.equalsIgnoreCase("2")  || state.equalsIgnoreCase("6")
				|| state.equalsIgnoreCase("5")) {

		} else {
			findViewById(R.id.tv_refund_hint).setVisibility(View.VISIBLE);
			mButton.setVisibility(View.GONE);
		}
		// An empty state or state "2" gets a cancel label chosen by type, and states "5" and "6"
		// get the reapply label. Other states keep the layout's text, but their button is already
		// hidden above.
		if (!TextUtils.isEmpty(state) && !state.equalsIgnoreCase("2")) {
			if (state.equalsIgnoreCase("5") || state.equalsIgnoreCase("6")) {
				mButton.setText("重新申请");
			}
		} else {
			if (type.equalsIgnoreCase("2")) {
				mButton.setText("取消退货");
			} else if (type.equalsIgnoreCase("3")) {
				mButton.setText("取消换货");
			} else {
				mButton.setText("取消退款");
			}
		}

	}
}
