/*
 * Lets the user change one saved shipping address and send it to the server. The address arrives
 * as a JSON string in the "shipping_address" extra and is parsed into an AddressInfo that fills
 * the form. The region field opens an AddressDialog instead of the keyboard, and the dialog's
 * confirm callback overwrites the province, city and area names and IDs kept in fields. Tapping
 * the save text validates the form and calls AddressInterface.editAddress with mListener. That
 * listener's reply either closes the screen with RESULT_OK or shows the server message.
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
import com.syvovio.smartalbum.user.UserBaseActivity;
import com.syvovio.smartalbum.widget.AddressDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class EditAddressActivity extends UserBaseActivity implements View.OnClickListener {
	/**
	 * Replaced by the parsed extra in initData; if parsing throws, this empty instance stays and
	 * the form starts blank.
	 */
	private AddressInfo mShippingAddress = new AddressInfo();

	private EditText edtName, edtMobphone, edtArea, edtAddress;

	private AddressDialog addressDialog;
	/**
	 * Wheel positions for province, city and area, recomputed from the current names each time the
	 * dialog opens.
	 */
	private int[] indexs = new int[3];
	/**
	 * These starting IDs are overwritten from the parsed address in initData, and later by each
	 * dialog confirm.
	 */
	private String strProvince, strCity, strArea, strAreaInfo, strProvinceID = "1",
			strCityID = "36", strAreaID = "37";
	private Context mContext;
	private InputMethodManager inputManager;
	private NetInterface.NetListener mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_edit);
		mContext = this;
		initView();
		initData();
	}

	private void initView() {
		edtName = (EditText) findViewById(R.id.edt_name);
		edtName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// Swallows Enter key events so the key does nothing in this field; IME action
				// callbacks that carry no KeyEvent return false and keep their default handling.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					return true;
				return false;
			}
		});
		edtMobphone = (EditText) findViewById(R.id.edt_mobphone);
		edtArea = (EditText) findViewById(R.id.edt_area);
		edtArea.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// TYPE_NULL keeps the soft keyboard from opening, so the region can only be picked
				// in the dialog.
				edtArea.setInputType(InputType.TYPE_NULL);
				// getIndexs maps the current names to wheel positions so the dialog opens on the
				// present selection.
				indexs = addressDialog.getIndexs(strProvince, strCity, strArea);
				// Touch and focus both reach this path; the isShowing check keeps one tap from
				// showing the dialog twice, and wheel data is set only after show.
				if (!addressDialog.isShowing()) {
					addressDialog.show();
					addressDialog.setWheelData(indexs[0], indexs[1], indexs[2]);
				}
				// Returning false lets the EditText handle the touch as usual, which also gives it
				// focus.
				return false;
			}
		});
		edtArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {

				// Covers reaching the field by focus rather than touch, with the same steps as the
				// touch listener.
				if (hasFocus) {
					edtArea.setInputType(InputType.TYPE_NULL);
					indexs = addressDialog.getIndexs(strProvince, strCity,
							strArea);
					if (!addressDialog.isShowing()) {
						addressDialog.show();
						addressDialog.setWheelData(indexs[0], indexs[1],
								indexs[2]);
					}
				}
			}
		});
		edtAddress = (EditText) findViewById(R.id.edt_address);
		edtAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// Same Enter handling as the name field.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					return true;
				return false;
			}
		});

		findViewById(R.id.layout_top_back).setOnClickListener(this);
		((TextView) findViewById(R.id.center_text))
				.setText(R.string.address_edit);
		TextView mRight = (TextView) findViewById(R.id.right_text);
		mRight.setText(R.string.save);
		mRight.setOnClickListener(this);

		addressDialog = new AddressDialog(mContext,
				new AddressDialog.onButtonClickListener() {

					// 选择地址结果
					@Override
					public void onConfirmClick(String[] address, String[] id) {
						strProvince = address[0];
						strCity = address[1];
						strArea = address[2];
						strProvinceID = id[0];
						strCityID = id[1];
						strAreaID = id[2];

						// The shown and later sent text is the three names joined with no
						// separator; editAddress checks this field, not the EditText text.
						strAreaInfo = strProvince + strCity + strArea;
						edtArea.setText(strAreaInfo);
					}
				});

	}

	private void initData() {
		mListener = new NetInterface.NetListener() {

			@Override
			public void onStart() {
				// Shows the blocking progress dialog; every other callback in this listener closes
				// it.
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
			public void onMsgReceive(String data) {
				stopDialog();
				Log.v("", "editAddress====>" + data);
				// Starts at 0 so a reply that fails to parse counts as failure and falls to the
				// toast with whatever message was read.
				int statusCode = 0;
				String msg = null;
				try {
					JSONObject jobj=JSONObject.parseObject(data);
					 statusCode = jobj.getIntValue("status");
					jobj.getString("response");
					 msg = jobj.getString("message");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Status 1 is success; RESULT_OK tells ManageAddressActivity to reload its list.
				if (statusCode == 1) {
					setResult(RESULT_OK);
					finish();
				} else {
					MyToast.show(mContext, msg);
				}
			}

		};

		String strJson = getIntent().getStringExtra("shipping_address");

		try {
			mShippingAddress =JSONObject.parseObject(strJson,AddressInfo.class);
		} catch (Exception e) {
		}
		// Only the first empty field of name, phone and street, in that order, gets focus; once
		// focus is given, later fields take the else branch and receive their stored values even
		// when empty.
		boolean requestFocus = true;
		if (TextUtils.isEmpty(mShippingAddress.getTrue_name()) && requestFocus) {
			edtName.requestFocus();
			requestFocus = false;
		} else {
			edtName.setText(mShippingAddress.getTrue_name());
			// Puts the cursor after the filled-in name.
			edtName.setSelection(mShippingAddress.getTrue_name().length());
		}
		if (TextUtils.isEmpty(mShippingAddress.getMob_phone()) && requestFocus) {
			edtMobphone.requestFocus();
			requestFocus = false;
		} else {
			edtMobphone.setText(mShippingAddress.getMob_phone());
		}
		strProvince = mShippingAddress.getProvince_name();
		strCity = mShippingAddress.getCity_name();
		strArea = mShippingAddress.getArea_name();
		strAreaInfo = mShippingAddress.getArea_info();
		strProvinceID = mShippingAddress.getProvince_id();
		strCityID = mShippingAddress.getCity_id();
		strAreaID = mShippingAddress.getArea_id();
		edtArea.setText(strAreaInfo);

		if (TextUtils.isEmpty(mShippingAddress.getAddress()) && requestFocus) {
			edtAddress.requestFocus();
		} else {
			edtAddress.setText(mShippingAddress.getAddress());
		}

		// 500 ms after setup, a Timer thread toggles the soft keyboard, with HIDE_NOT_ALWAYS as
		// the hide flag.
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				inputManager
						.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);
	}

	/**
	 * Reads the trimmed name, phone and street text and shows a toast without sending if any is
	 * empty or no region was ever set, then checks the phone with isPhoneNumberLegal before
	 * sending.
	 */
	private void editAddress() {
		String strName = edtName.getText().toString().trim();
		String strMobphone = edtMobphone.getText().toString().trim();
		String strAddress = edtAddress.getText().toString().trim();
		if (TextUtils.isEmpty(strName) || TextUtils.isEmpty(strMobphone)
				|| TextUtils.isEmpty(strAreaInfo)
				|| TextUtils.isEmpty(strAddress)) {
			MyToast.show(mContext, R.string.order_shippingaddress_complete);
		} else if (!isPhoneNumberLegal(strMobphone)) {
			MyToast.show(mContext, R.string.order_telephone_legal);
		} else {
			StatsData.upload(mContext, "e_commerce", "电商平台", "编辑地址");
			// The address ID and landline number come unchanged from the parsed address; of the
			// region IDs only the city and area IDs are passed here.
			AddressInterface.getInstance().editAddress(
					mShippingAddress.getAddress_id(), strName,
					mShippingAddress.getTel_phone(), strMobphone, strCityID,
					strAreaID, strAreaInfo, strAddress, mListener);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_top_back:
				finish();
				break;
			case R.id.right_text:
				editAddress();
				break;
			default:
				break;
		}
	}
}
