/*
 * Shows one order, passed in as JSON through the "order_detail" extra, fills the detail views from
 * it and sets up the bottom buttons for the order's state. initView must run before initData,
 * because displayOrder writes into the views that initView looks up. Each state puts an action
 * code on each button it uses, and onOperation switches on that code. The actions either start
 * network calls, whose listeners share parseResult and mResultMsg, or open other screens, whose
 * results come back through onActivityResult. For an unpaid order, a handler re-posts itself every
 * 30 seconds to show the time left and cancels the order once the 24-hour window has passed.
 */
package com.syvovio.smartalbum.order;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.chat.ChatActivity;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.setting.ContactActivity;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.tools.PayUtils;
import com.syvovio.smartalbum.user.UserBaseActivity;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

public class OrderDetailActivity extends UserBaseActivity implements View.OnClickListener {
    private TextView tvGoodName;
    private TextView tvCount;
    private TextView tvSubtotal;
    private TextView tvShippingFee;
    private TextView tvDesignFee;
    private TextView tvCouponsFee;
    private TextView tvPerson;
    private TextView tvAmount;
    private TextView tvAddress;
    private TextView tvOrderStatus;
    private TextView tvOrderNumber;
    private TextView tvOrderTime;
    /**
     * Formats a float with a fixed prefix and exactly two decimals, so 5 becomes the prefix
     * followed by 5.00; only the coupon line uses it.
     */
    private DecimalFormat decimalFormat=new DecimalFormat("\u00a50.00");

    private TextView tvTip;
    private TextView tvTimer;

    /**
     * Set by displayOrder. The click handlers and network listeners read it, so they depend on the
     * order having been parsed.
     */
    private OrderItem item;
    private ChoiceDialog mDialog;

    private Context mContext;
    private ImageView imgRight;
    
    /**
     * This class never changes it from true, so the top-right icon shows the customer-service
     * image and opens the chat screen with the store id.
     */
    private boolean csFlag=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        mContext = this;

        initView();
        initData();
    }


    private void initView() {
        findViewById(R.id.layout_top_back).setOnClickListener(this);
        findViewById(R.id.layout_sample).setOnClickListener(this);
        findViewById(R.id.layout_order_number).setOnClickListener(this);

        ((TextView) findViewById(R.id.center_text)).setText(R.string.order_detail);
        imgRight = (ImageView) findViewById(R.id.right_icon);
        imgRight.setOnClickListener(this);
        // Stays hidden until displayOrder has parsed an order, so the icon can't be tapped while
        // item is still null.
        imgRight.setVisibility(View.GONE);
        if(csFlag){
			imgRight.setImageResource(R.drawable.img_cs_selector);
		}else{
			imgRight.setImageResource(R.drawable.icon_phone);
		}
         
        
        tvGoodName = (TextView) findViewById(R.id.tv_goodname);
        tvCount = (TextView) findViewById(R.id.tv_count);
        tvSubtotal = (TextView) findViewById(R.id.tv_subtotal);
        tvShippingFee = (TextView) findViewById(R.id.tv_shippingfee);
        tvCouponsFee = (TextView) findViewById(R.id.tv_coupons);
        tvDesignFee = (TextView) findViewById(R.id.tv_designfee);
        tvPerson = (TextView) findViewById(R.id.tv_person);
        tvAmount = (TextView) findViewById(R.id.tv_amount);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvOrderStatus = (TextView) findViewById(R.id.tv_order_status);
        tvOrderNumber = (TextView) findViewById(R.id.tv_order_number);
        tvOrderTime = (TextView) findViewById(R.id.tv_order_time);
        tvTip = (TextView) findViewById(R.id.tv_tip);
    }


    private void initData() {
        // If the extra is missing or empty, every view keeps its layout default and no buttons get
        // action codes.
        String data = getIntent().getStringExtra("order_detail");
        if (!TextUtils.isEmpty(data)) {
            displayOrder(data);
        }
    }


    private void displayOrder(String orderInfo) {
        try {
            // Any exception from here on jumps to the catch, such as a null address or a coupon
            // fee that is not a number. Whatever comes after the failing line (the views, the icon
            // and the buttons) is then left unset.
            item = JSONObject.parseObject(orderInfo, OrderItem.class);
            // The goods name may carry "&nbsp;" entities, which are shown as plain spaces.
            tvGoodName.setText(item.getGoods_name().replace("&nbsp;", " "));
            tvCount.setText("\u00d7" + item.getGoods_num());
            tvSubtotal.setText("\u00a5" + item.getGoods_price());
            tvShippingFee.setText("\u00a5" + item.getShipping_fee());

            // Unlike the other amounts, this one is parsed to a float and reformatted, so a coupon
            // fee of "3.5" shows as a minus sign, the prefix and 3.50.
            tvCouponsFee.setText("-"+decimalFormat.format(Float.parseFloat(item.getCoupons_fee())));
            
            tvDesignFee.setText("\u00a5" + item.getDesign_fee());

            tvAmount.setText("\u00a5" + item.getOrder_amount());

            tvPerson.setText(item.getAddress().getTrue_name() + " " + item.getAddress().getMob_phone());
            tvAddress.setText(item.getAddress().getArea_info() + "\n" + item.getAddress().getAddress());

            tvOrderStatus.setText(item.getState_desc());
            tvOrderNumber.setText(item.getOrder_sn());
            tvOrderTime.setText(item.getOrder_time());

            imgRight.setVisibility(View.VISIBLE);
            String order_state = item.getOrder_state();
            
            // Compared with System.currentTimeMillis, so add_time must be in epoch milliseconds.
            // The timer handler reads the same field.
            mOrderCreateTime = item.getAdd_time();
            long minOffset=(System.currentTimeMillis()-mOrderCreateTime)/1000/60;
            // An unpaid order past the payment window is cancelled right away
            if (order_state.equalsIgnoreCase("10")&&minOffset>totalMinute) {
            	// The buttons switch to the cancelled layout before the request answers. Its
            	// listener ignores every callback, so no progress dialog or message appears.
            	initButtons("0");
            	OrderInterface.getInstance().cancelOrder(item.getOrder_id(), 4, new NetInterface.NetListener(){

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
					}

                  });
			}else{
				 initButtons(order_state);
			}
        } catch (Exception e) {
            Log.d("", "====>" + e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending timer message so the 30-second loop cannot run, or cancel the order,
        // after the screen is gone.
        mTimerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_top_back:
                finish();
                break;
            case R.id.layout_sample:
                Intent in = new Intent(mContext, GoodDetailActivity.class);
                // Passes the raw goods name, without the replacement done for display.
                in.putExtra("IMG_LIST", item.getMobile_body());
                in.putExtra("PRICE", item.getGoods_price());
                in.putExtra("TITLE", item.getGoods_name());
                startActivity(in);
                break;
            case R.id.layout_order_number:
                ClipboardManager cmb = (ClipboardManager) mContext
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the order number to the clipboard as plain text with no label.
                cmb.setPrimaryClip(ClipData.newPlainText(null,
                        item.getOrder_sn()));
                MyToast.show(mContext, R.string.order_sn_copy);
                break;
            case R.id.right_icon:
            	if(csFlag){
            		 Intent mIntent = new Intent(mContext,
                             ChatActivity.class);
                          mIntent.putExtra("store_id",
                                  item.getStore_id());
                          startActivity(mIntent);
            	}else{
            		 Intent intent = new Intent(mContext,
            		          ContactActivity.class);
            		            startActivity(intent);
            	}
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 903 and 906 are the refund and service requests started in onOperation, and an OK
        // from them is passed on to the caller. Every other code is handed to OrderUtil as a
        // payment result, where a status of 1 also passes OK on.
        if ((requestCode == 903 || requestCode == 906)
                && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
        } else {
            int payStatus = OrderUtil.onPayResult(this, requestCode, resultCode, data);
            if (1 == payStatus) {
                setResult(RESULT_OK);
            }
        }
        // Runs for every returned result, successful or not, so the caller reloads instead of this
        // screen showing an old state.
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Starts the Umeng analytics session for this screen; onPause ends it.
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * v.getTag() must hold an Integer; initButtons sets one for each button it configures. Codes
     * 901 to 907 select the action.
     */
    public void onOperation(View v) {
        int index = (Integer) v.getTag();
        switch (index) {
            case 901:

                    // Cancelling needs the user to confirm first. The shared confirm listener then
                    // shows the server message and closes the screen on success.
                    mDialog = new ChoiceDialog(mContext, new ChoiceDialog.ButtonClickListener() {

                        @Override
                        public void onClick(boolean isConfirm) {
                            if (isConfirm) {
                                 OrderInterface.getInstance().cancelOrder(
                                         item.getOrder_id(), 4, mRequestConfirmLst);
                            }
                        }
                    });
                    mDialog.show();
                    mDialog.setTitle(R.string.order_cancle_tip);
                    mDialog.setCancel(R.string.order_cancle_no);
                    mDialog.setConfirm(R.string.order_cancle_yes);
              
                break;

            // Sends the whole order, serialized again to JSON, to the refund screen. The request
            // code is reused so onActivityResult can recognize the answer.
            case 903: {
                Intent intent = new Intent(this, OrderRefundRequestActivity.class);
                intent.putExtra("store_id", item.getStore_id());
                intent.putExtra("order_detail", JSON.toJSONString(item));
                startActivityForResult(intent, 903);
            }
                break;
                
            case 902:
                // Payment is started by PayUtils, and its outcome comes back through
                // onActivityResult.
                PayUtils.onPay(this, item);
                break;
            case 906: {
                Intent intent = new Intent(mContext, OrderRefundRequestActivity.class);
                intent.putExtra("store_id", item.getStore_id());
                intent.putExtra("order_detail", JSON.toJSONString(item));
                // Opens the same screen as 903, but with REFUND_AC set to false.
                intent.putExtra("REFUND_AC", false);
                startActivityForResult(intent, 906);
            }
                break;
            case 905:

                mDialog = new ChoiceDialog(mContext, new ChoiceDialog.ButtonClickListener() {

                    @Override
                    public void onClick(boolean isConfirm) {
                        if (isConfirm) {
                            // Deletes only after the user confirms, and uses the same listener as
                            // cancel and confirm.
                            OrderInterface.getInstance().deleteOrder(item.getOrder_id(),
                                    mRequestConfirmLst);
                        }
                    }
                });
                mDialog.show();
                mDialog.setTitle("\u786e\u5b9a\u5220\u9664\u8ba2\u5355\uff1f");
                break;
            case 904: {
                ChoiceDialog mChoiceDialog = new ChoiceDialog(mContext,
                        new ChoiceDialog.ButtonClickListener() {

                            @Override
                            public void onClick(boolean isConfirm) {
                                if (isConfirm) {
                                    // Posts the confirm-receipt call to the UI thread. Its
                                    // listener opens a progress dialog and may finish the
                                    // activity.
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            OrderInterface.getInstance().confirmOrder(
                                                    item.getOrder_id(), mRequestConfirmLst);
                                        }
                                    });

                                }
                            }
                        });
                mChoiceDialog.show();
                mChoiceDialog.setTitle(R.string.order_confirm_tip);
            }
                break;
            case 907: {
                // Buy again asks the server for a new order for the same goods.
                operateBuyAgain();
            }
                break;
        }
    }

    /**
     * Maps an order state to the three buttons and the tip: "10" to 901/902 plus the timer, "20"
     * to 903, "30" to 904, "40" to 905/906/907, and "0" to 905/907. Only the visibility set here
     * changes. For example, after "10" hides the left button, a later call with "0" sets its text
     * and tag but leaves it GONE. Any other state leaves the layout defaults without tags.
     */
    private void initButtons(String order_state) {
        TextView btn_left = (TextView) findViewById(R.id.btn_left);
        TextView btn_center = (TextView) findViewById(R.id.btn_center);
        TextView btn_right = (TextView) findViewById(R.id.btn_right);
        if (order_state.equalsIgnoreCase("10")) {
            btn_left.setVisibility(View.GONE);
            btn_center.setText("\u53d6\u6d88\u8ba2\u5355");
            btn_center.setTag(901);
            btn_right.setText("\u7acb\u5373\u652f\u4ed8");
            btn_right.setTag(902);
            
            findViewById(R.id.layout_timer).setVisibility(View.VISIBLE);
            tvTimer = (TextView) findViewById(R.id.tv_timer);
            // Starts the countdown at once; the handler then re-posts itself.
            mTimerHandler.sendEmptyMessage(0);
            
            tvTip.setText(R.string.order_tip_created);
        } else if (order_state.equalsIgnoreCase("20")) {
            btn_left.setVisibility(View.GONE);
            btn_center.setVisibility(View.GONE);
            btn_right.setText(R.string.request_refund);
            btn_right.setTag(903);
            // An empty or "0" is_plotted selects the not-plotted tip; any other value selects the
            // plotted one.
            if(TextUtils.isEmpty(item.getIs_plotted()) || item.getIs_plotted().equals("0")){
            	tvTip.setText(R.string.order_tip_not_plotted);
            }else{
            	tvTip.setText(R.string.order_tip_plotted);
            }
        } else if (order_state.equalsIgnoreCase("30")) {
            btn_left.setVisibility(View.GONE);
            btn_center.setVisibility(View.GONE);
            btn_right.setText(R.string.confirm_receipt);
            btn_right.setTag(904);
            
            tvTip.setText(R.string.order_tip_dispatched);
        } else if (order_state.equalsIgnoreCase("40")) {
            btn_left.setText(R.string.delete_order);
            btn_left.setTag(905);
            btn_center.setText(R.string.request_service);
            btn_center.setTag(906);
            btn_right.setText(R.string.order_again);
            btn_right.setTag(907);
            
            tvTip.setText(R.string.order_tip_received);
        } else if (order_state.equalsIgnoreCase("0")) {
        	btn_left.setText(R.string.delete_order);
            btn_left.setTag(905);
            btn_center.setVisibility(View.GONE);
            btn_right.setText(R.string.order_again);
            btn_right.setTag(907);
            
            tvTip.setText(R.string.order_tip_canceled);
        }
    }

    private void operateBuyAgain() {
        // Sends the goods id with quantity 1 to the first order step. On success the listener
        // opens CreateOrderActivity with the order's own count.
        OrderInterface.getInstance().createOrderStep1(item.getGoods_id(), 1, mRequestAddCartgLst);
    }

    private static final String TAG_LOG = "CT";
    /**
     * The payment window of 1440 minutes, shared by the check in displayOrder and by the
     * countdown.
     */
    private int totalMinute=24*60;//转化为分钟

    /**
     * Stays -1 until displayOrder copies the order's creation time here.
     */
    private long mOrderCreateTime = -1;

    @SuppressLint("HandlerLeak")
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Minutes left in the window. For an order created 100 minutes ago, 1440 - 100 = 1340,
        	// shown as 22 hours and 20 minutes.
        	long minOffset=totalMinute-(System.currentTimeMillis() - mOrderCreateTime)/1000/60;
        	
        	long value_H=minOffset/60;
        	long value_M=minOffset%60;

            // Java division truncates toward zero. With 30 minutes overdue, the value is -30,
            // which gives 0 hours and -30 minutes; both are at most zero, so the order is
            // cancelled. The same branch runs at exactly 0.
            if (value_H <= 0 && value_M <= 0) {
                // Unlike the cancel in displayOrder, this one shows a progress dialog while the
                // request runs, then closes it whatever the outcome.
                OrderInterface.getInstance().cancelOrder(item.getOrder_id(), 4, new NetInterface.NetListener(){

					@Override
					public void onStart() {
						startDialog(-1, false);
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
					}

                  });
                
                // Not posting another message here ends the countdown loop.
                initButtons("0");
                findViewById(R.id.layout_timer).setVisibility(View.INVISIBLE);
            } else {
            	tvTimer.setText(value_H+"\u5c0f\u65f6"+value_M+"\u5206");
                // Repeats every 30 seconds, which is often enough for a display that counts in
                // whole minutes.
                mTimerHandler.sendEmptyMessageDelayed(0, 1000l * 30);
            }
        };
    };

    /**
     * 订单的确认收货和取消订单
     */
    private NetInterface.NetListener mRequestConfirmLst = new NetInterface.NetListener() {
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
            // parseResult also sets mResultMsg, which is shown next and can be null when the reply
            // could not be parsed.
            int statusCode = parseResult(data);
            MyToast.show(mContext, mResultMsg);

            if (statusCode == 1) {
                setResult(RESULT_OK);
                finish();
                // The owner screen's static handler may be absent, so it is messaged only when it
                // is set.
                if (OwnerFragment.mHandler != null)
                    OwnerFragment.mHandler.sendEmptyMessage(4);
            }
        }
    };
    /**
     * 再次购买请求监听
     */
    private NetInterface.NetListener mRequestAddCartgLst = new NetInterface.NetListener() {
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
            int statusCode = parseResult(data);
            if (statusCode == 1) {
                // Only the name, id and price are copied into the item handed to the new order
                // screen.
                GoodItem info = new GoodItem();
                info.setGoods_name(item.getGoods_name());
                info.setGoods_id(item.getGoods_id());
                info.setGoods_price(item.getGoods_price());
                Intent intent = new Intent(mContext, CreateOrderActivity.class);
                intent.putExtra("para_type", 2);
                intent.putExtra("para_data", JSON.toJSONString(info));
                // goods_num must be an integer string, since this parseInt is not inside a try.
                intent.putExtra("para_count", Integer.parseInt(item.getGoods_num()));
                startActivity(intent);
                setResult(RESULT_OK);
                // Closes the detail screen with OK after starting the new order screen.
                OrderDetailActivity.this.finish();

            } else {
                MyToast.show(mContext, mResultMsg);
            }
        }
    };
    /**
     * Message from the latest parseResult call, shared by both network listeners.
     */
    private String mResultMsg = null;


    /**
     * Returns the reply's status as an int. It is 0 when the field is absent or the data fails to
     * parse, because the catch leaves the initial 0 in place.
     */
    private int parseResult(String data) {
        int statusCode = 0;
        try {
            // Cleared first, so a failed parse never shows the message from an earlier call.
            mResultMsg = null;
            JSONObject jobj = JSONObject.parseObject(data);
            statusCode = jobj.getIntValue("status");
            mResultMsg = jobj.getString("message");
        } catch (Exception e) {
            Log.e(TAG_LOG, " -- parseResult e: " + e.getMessage());
        }
        return statusCode;
    }

}
