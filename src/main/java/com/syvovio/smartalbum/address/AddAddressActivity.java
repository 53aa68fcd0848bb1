/*
 * Screen that collects a new shipping address, sends it to the server and, on success, caches it
 * locally and returns RESULT_OK. The region field opens a wheel dialog instead of the keyboard,
 * and confirming the dialog fills the province, city and area names and ids that the save step
 * later reads. Tapping the right-hand title text validates the form, calls
 * AddressInterface.addAddress and handles the reply in the listener callbacks.
 */
package com.syvovio.smartalbum.address;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.user.UserBaseActivity;
import com.syvovio.smartalbum.widget.AddressDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class AddAddressActivity extends UserBaseActivity implements View.OnClickListener {
	private Context mContext;
	private EditText edtName;
	private EditText edtTelephone;
	private EditText edtArea;
	private AddressDialog addressDialog;
	private EditText edtAddress;
	private AddressInfo mShippingAddress = new AddressInfo();
	/**
	 * Wheel positions for province, city and area, recomputed from the current names each time the
	 * dialog opens.
	 */
	private int[] indexs = new int[3];
	private String strProvince;
	private String strCity;
	private String strArea;
	private String strAreaInfo;
	/**
	 * Starting ids only. addAddress refuses to send while strAreaInfo is empty, and only
	 * onConfirmClick sets both it and these ids, so a request that is sent always carries ids from
	 * the dialog.
	 */
	private String strProvinceID = "1";		//省份ID
	private String strCityID = "36";		//【city_id】城市ID
	private String strAreaID = "37";		//【area_id】区域ID
	private SharedPref sharedPref;
	private InputMethodManager inputManager;//打开软键盘
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_add);
		mContext = AddAddressActivity.this;
		// Preference file where a successfully added address is saved under shipping_address.
		sharedPref = new SharedPref(mContext, "preference_order");
		initView();
		initData();
	}
	
	private void initView(){
		edtName = (EditText) findViewById(R.id.edt_name);
		edtName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter key events are consumed, so their default action is skipped; IME actions
				// that arrive with a null event return false and keep default handling.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    return true;  
				return false;
			}
		});
		edtTelephone = (EditText) findViewById(R.id.edt_mobphone);
		edtArea = (EditText) findViewById(R.id.edt_area);
		edtArea.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// TYPE_NULL keeps the soft keyboard from opening for this field; returning false
				// still lets the EditText handle the touch itself.
				edtArea.setInputType(InputType.TYPE_NULL);
				indexs = addressDialog.getIndexs(strProvince, strCity, strArea);
				if(!addressDialog.isShowing()){
					addressDialog.show();
					addressDialog.setWheelData(indexs[0], indexs[1], indexs[2]);
				}
				return false;
			}
		});
		edtArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Covers reaching the field by focus rather than by touch; the isShowing check
				// avoids reopening the dialog when touch and focus both fire.
				if(hasFocus){
					edtArea.setInputType(InputType.TYPE_NULL);
					indexs = addressDialog.getIndexs(strProvince, strCity, strArea);
					if(!addressDialog.isShowing()){
						addressDialog.show();
						addressDialog.setWheelData(indexs[0], indexs[1], indexs[2]);
					}
				}
			}
		});
		edtAddress = (EditText) findViewById(R.id.edt_address);
		edtAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					return true;
				return false;
			}
		});
		
		findViewById(R.id.layout_top_back).setOnClickListener(this);
		findViewById(R.id.right_text).setOnClickListener(this);
		((TextView)findViewById(R.id.center_text)).setText(R.string.address_add);
		((TextView)findViewById(R.id.right_text)).setText(R.string.save);
		addressDialog = new AddressDialog(mContext, new AddressDialog.onButtonClickListener() {
			
			@Override
			public void onConfirmClick(String[] address, String[] id) {
				strProvince = address[0];
				strCity = address[1];
				strArea = address[2];
				
				strProvinceID = id[0];
				strCityID = id[1];
				strAreaID = id[2];
				// Area text is the three names joined with no separator, e.g. province A, city B
				// and area C give ABC.
				strAreaInfo = strProvince + strCity + strArea;
				edtArea.setText(strAreaInfo);
			}
		});
	}
	
	private void initData(){
		//弹出软键盘
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Timer timer = new Timer();
		// Toggles the soft keyboard 500 ms after start, running on the timer's own background
		// thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);
	}
	
	/**
	 * 添加地址
	 */
	private void addAddress(){
		final String strName = edtName.getText().toString().trim();
		final String strTelephone = edtTelephone.getText().toString().trim();
		final String strAddress = edtAddress.getText().toString().trim();
		// All four fields must be non-empty; the region counts as filled only after the dialog has
		// been confirmed.
		if(TextUtils.isEmpty(strName)||TextUtils.isEmpty(strTelephone)||TextUtils.isEmpty(strAreaInfo)
				||TextUtils.isEmpty(strAddress)){
			MyToast.show(mContext, R.string.order_shippingaddress_complete);
			return;
		}
		
		if(!isPhoneNumberLegal(strTelephone)){
			MyToast.show(mContext, R.string.order_telephone_legal);
			return;
		}
		StatsData.upload(mContext, "e_commerce", "电商平台", "添加地址");
		// Province id and names are not sent to the server; they are only stored locally on
		// success.
		AddressInterface.getInstance().addAddress(strName, strTelephone, strCityID, strAreaID, strAreaInfo, strAddress, new NetInterface.NetListener() {
			
			@Override
			public void onStart() {
				startDialog(-1, false);
			}
			
			@Override
			public void onSignError() {
				MyToast.show(mContext, R.string.platform_sign_error);
				stopDialog();
			}
			
			@Override
			public void onNetError() {
				MyToast.show(mContext, R.string.platform_net_error);
				stopDialog();
			}
			
			@Override
			public void onMsgReceive(String result) {
				stopDialog();
				Log.v("", "addAddress====>" + result);
				int statusCode = 0;
				String response = null;
				String msg = null;
				// A parse failure leaves statusCode at 0, so the else branch runs.
				try {
					JSONObject jobj = JSONObject.parseObject(result);
					statusCode = jobj.getIntValue("status");
					response = jobj.getString("response");
					msg = jobj.getString("message");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(statusCode==1){
					// On status 1 the response field is itself JSON text and is parsed again to
					// get the new address_id.
					String strAddressID = JSONObject.parseObject(response).getString("address_id");
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("true_name", strName);
					jsonObject.put("mob_phone", strTelephone);
					jsonObject.put("province_name", strProvince);
					jsonObject.put("province_id", strProvinceID);
					jsonObject.put("city_name", strCity);
					jsonObject.put("city_id", strCityID);
					jsonObject.put("area_name", strArea);
					jsonObject.put("area_id", strAreaID);
					jsonObject.put("address", strAddress);
					jsonObject.put("area_info", strAreaInfo);
					jsonObject.put("address_id", strAddressID);
					// The whole address, including province fields the server call did not
					// receive, is cached as one JSON string before the result is returned.
					sharedPref.putString("shipping_address", jsonObject.toJSONString());
					setResult(RESULT_OK);
					finish();
				}else{
					MyToast.show(mContext, msg);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 友盟统计
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);// 页面结束时，便于统计页面停留时间
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_top_back:
			finish();
			break;
		case R.id.right_text:
			addAddress();
			break;
		default:
			break;
		}
	}
}
