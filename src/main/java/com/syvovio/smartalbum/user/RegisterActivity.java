/*
 * Registration screen that collects a phone number, a six-character SMS code, a password and its
 * confirmation, then registers the account. Text watchers on the four fields restyle the submit
 * button as the user types, and onClick validates the fields before calling UserInterface either
 * to send a code or to register. Both requests report to the single registerListener, and the
 * register_step flag tells it which request is answering. A code request starts a countdown in
 * which timRunnable and timeHandler re-post each other once per second until timeWait reaches
 * zero. A successful registration stores the encrypted token and returns the phone number and
 * password to the caller through setResult.
 */
package com.syvovio.smartalbum.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.setting.SoftLicenseActivity;
import com.syvovio.smartalbum.tools.AESUtils;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册账户页面
 */
public class RegisterActivity extends UserBaseActivity implements View.OnClickListener{
	public final String TAG = getClass().getSimpleName();
	private EditText edtPhoneNum, edtVerifyCode, edtPassword, edtRePassword;
	private String mPhoneNum,mVerifyCode,mPassword,mRePassword;
	private Button btnSubmit,btnGetCode;
	private ImageView delPhoneNum,delPassword,delRePassword,delVerifyCode;
	private InputMethodManager inputManager;
    private SharedPref sharedPref;
	/**
	 * Seconds left before the get-code button is enabled again; startTiming resets it to 60 and
	 * each tick of timRunnable lowers it by one.
	 */
	private int timeWait = 60;
	/**
	 * Set true just before userRegister, and set false before sendMobileCode and in every failure
	 * path, so the shared listener reads the right branch.
	 */
	private boolean register_step = false; // 记录注册步骤(获取验证码/注册) true:注册 false:验证码
	/**
	 * Set as soon as a code request is sent and never cleared here, so later submits skip the "get
	 * a code first" check even if that request failed.
	 */
	private boolean has_getcaptcha = false;
	/**
	 * Message code sent from timRunnable to timeHandler; the handler ignores any other what value.
	 */
	private final int UPDATE_UI_THREAD = 25;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Phone number passed by the launching screen; it may be absent, in which case the field
		// starts empty.
		mPhoneNum  = getIntent().getStringExtra("phoneNum");
        inputManager= (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Preference store that onMsgReceive writes the login data into after a successful
		// registration.
		sharedPref = new SharedPref(this, "preference_user");
		initUIValue();
    }
	

	
	
	private void initUIValue(){
		findViewById(R.id.layout_top_back).setOnClickListener(this);
		findViewById(R.id.tv_protocol).setOnClickListener(this);
		btnSubmit = (Button)findViewById(R.id.btn_regesiter);
		btnSubmit.setOnClickListener(this);
		edtPhoneNum = (EditText)findViewById(R.id.phonenum_edit);
		btnGetCode = (Button) findViewById(R.id.get_id_btn);
		btnGetCode.setOnClickListener(this);
		edtPassword = (EditText)findViewById(R.id.input_pwd_edit);
		edtRePassword = (EditText) findViewById(R.id.re_pwd_edit);
		edtVerifyCode = (EditText)findViewById(R.id.verify_edit);
		// A prefilled number is taken as already entered, so focus skips to the code field and the
		// get-code button is shown in its active color.
		if (!TextUtils.isEmpty(mPhoneNum)) {
			edtPhoneNum.setText(mPhoneNum);
			edtVerifyCode.requestFocus();
			btnGetCode.setTextColor(getResources().getColor(R.color.text_red_selector));
		}
		delPhoneNum = (ImageView)findViewById(R.id.phonenum_editdel);
		delPassword = (ImageView)findViewById(R.id.input_pwd_editdel);
		delRePassword = (ImageView) findViewById(R.id.re_pwd_editdel);
		// The delete icon for the code field is looked up by the id divider_line, and onClick
		// matches that same id.
		delVerifyCode = (ImageView)findViewById(R.id.divider_line);
		delPhoneNum.setOnClickListener(this);
		delPassword.setOnClickListener(this);
		delVerifyCode.setOnClickListener(this);
		delRePassword.setOnClickListener(this);
		// Each of the four watchers rechecks every field after any edit. Submit turns pink only
		// when the number passes isPhoneNumberLegal, the code has exactly 6 characters, the
		// password has at least 6 and both passwords match. For example, code "12345" keeps it
		// disabled. The color is only visual, because onClick validates again.
		edtPhoneNum.addTextChangedListener(new  TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				delPhoneNum.setVisibility( s.length() > 0 ? View.VISIBLE :View.INVISIBLE);
				//判断电话格式 
				if(isPhoneNumberLegal(s.toString())){
					edtVerifyCode.requestFocus();
					btnGetCode.setTextColor(getResources().getColor(R.color.text_red_selector));
					if (edtVerifyCode.getText().toString().length() == 6
							&& edtPassword.getText().toString()
									.equals(edtRePassword.getText().toString())
							&& edtPassword.length() >= 6) {
						btnSubmit.setBackgroundResource(R.drawable.rounded_btn_pink);
					} else {
						btnSubmit.setBackgroundResource(R.drawable.rounded_btn_disable);
					}
				}else{
					btnGetCode.setTextColor(getResources().getColor(R.color.gray_bf));
					btnSubmit.setBackgroundResource(R.drawable.rounded_btn_disable);
				}
			}
		});
		edtVerifyCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,	int count) {
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				delVerifyCode.setVisibility(s.length() > 0 ? View.VISIBLE
						: View.INVISIBLE);
				// Typing the sixth code character moves focus on to the password field.
				if (s.length() == 6) {
					edtPassword.requestFocus();
					if (isPhoneNumberLegal(edtPhoneNum.getText().toString())
							&& edtPassword.getText().toString()
									.equals(edtRePassword.getText().toString())
							&& edtPassword.length() >= 6) {
						btnSubmit.setBackgroundResource(R.drawable.rounded_btn_pink);
					} else {
						btnSubmit.setBackgroundResource(R.drawable.rounded_btn_disable);
					}
				} else {
					btnSubmit.setBackgroundResource(R.drawable.rounded_btn_disable);
				}
			}
		});
		edtPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				delPassword.setVisibility(s.length() > 0 ? View.VISIBLE
						: View.INVISIBLE);
				if (isPhoneNumberLegal(edtPhoneNum.getText().toString())
						&& edtVerifyCode.getText().toString().length() == 6
						&& edtPassword.getText().toString()
								.equals(edtRePassword.getText().toString())
						&& edtPassword.getText().toString().length() >= 6) {
					btnSubmit.setBackgroundResource(R.drawable.rounded_btn_pink);

				} else {
					btnSubmit.setBackgroundResource(R.drawable.rounded_btn_disable);
				}
			}
		});		
		edtRePassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				delRePassword.setVisibility( s.length() > 0 ? View.VISIBLE :View.INVISIBLE);
				if (isPhoneNumberLegal(edtPhoneNum.getText().toString())
						&& edtVerifyCode.getText().toString().length() == 6
						&& edtPassword.getText().toString().equals(edtRePassword.getText().toString())
						&& edtPassword.getText().toString().length() >= 6) {
					btnSubmit.setBackgroundResource(R.drawable.rounded_btn_pink);
				}else {
					btnSubmit.setBackgroundResource(R.drawable.rounded_btn_disable);
				}
			}
		});
		// One-shot task run about 500 ms after setup on the timer's thread; it toggles the soft
		// keyboard once.
		Timer timer = new Timer();
		 timer.schedule(new TimerTask() {
		     public void run() {
		         inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		     }
		 }, 500);
		((TextView)findViewById(R.id.center_text)).setText(R.string.account_register);
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the keyboard only if some view still holds focus.
		View focusView = getCurrentFocus();
		if (focusView != null) {
			inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	@Override
	public void onClick(View v) {
		// All four fields are read and trimmed on every click, including back and delete clicks.
		// sendMobileCode is given this fresh mPhoneNum.
		mPhoneNum = edtPhoneNum.getText().toString().trim();
		mVerifyCode = edtVerifyCode.getText().toString().trim();
		mPassword = edtPassword.getText().toString().trim();
		mRePassword = edtRePassword.getText().toString().trim();
		if (v.getId() == R.id.layout_top_back) {
			finish();
		} else if (v.getId() == R.id.btn_regesiter) {
			// Checks run in this order: phone, code requested, code length, password rule, match.
			// The first failure shows a toast, usually focuses its field and stops. Note that the
			// password uses isPasswordLegal here, while the watchers only check length.
			if (TextUtils.isEmpty(mPhoneNum) || !isPhoneNumberLegal(mPhoneNum)) {
				MyToast.show(mContext,R.string.account_input_phonenum_legal);
				edtPhoneNum.requestFocus();
			} else if(!has_getcaptcha){
				MyToast.show(mContext,R.string.account_get_captcha_first);
			} else if (TextUtils.isEmpty(mVerifyCode) || mVerifyCode.length() != 6) {
				MyToast.show(mContext,R.string.account_input_captcha_legal);
				edtVerifyCode.requestFocus();
			} else if (!isPasswordLegal(mPassword)) {
				MyToast.show(mContext,R.string.account_input_pwd_legal);
				edtPassword.requestFocus();
			} else if (!mPassword.equals(mRePassword)) {
				MyToast.show(mContext,R.string.account_pwd_not_same);
				edtRePassword.requestFocus();
			} else {
				// The get-code button is disabled while registering, because a new code request
				// would set register_step back to false and the reply would take the wrong branch.
				btnGetCode.setClickable(false);
				btnGetCode.setTextColor(getResources().getColor(R.color.gray_bf));
				register_step = true;
				StatsData.upload(mContext, "user_system", "用户系统", "注册");
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				UserInterface.getInstance().userRegister(mPhoneNum,mVerifyCode,mPassword, registerListener);
			}
		} else if (v.getId() == R.id.get_id_btn) {  //获取验证码
			// The button is unclickable during a countdown or a registration, so repeated taps do
			// nothing.
			if (btnGetCode.isClickable()) {
				if (edtPhoneNum.getText()!=null && isPhoneNumberLegal(edtPhoneNum.getText().toString())) {
					btnGetCode.setClickable(false);
					btnGetCode.setTextColor(getResources().getColor(
							R.color.gray_bf));
					register_step = false;
					has_getcaptcha = true;
					UserInterface.getInstance().sendMobileCode(mPhoneNum, 1, registerListener);
				}else {
					MyToast.show(mContext,R.string.account_input_phonenum_legal);
				}
			}
		} else if (v.getId() == R.id.tv_protocol) {
			startActivity(new Intent(this, SoftLicenseActivity.class));
		}else if(v.getId() == R.id.phonenum_editdel){
			edtPhoneNum.setText("");
			edtPhoneNum.requestFocus();
			delPhoneNum.setVisibility(View.INVISIBLE);
		}else if(v.getId() == R.id.divider_line){
			edtVerifyCode.setText("");
			edtVerifyCode.requestFocus();
			delVerifyCode.setVisibility(View.INVISIBLE);
		}else if(v.getId() == R.id.input_pwd_editdel){
			edtPassword.setText("");
			edtPassword.requestFocus();
			delPassword.setVisibility(View.INVISIBLE);
		}else if(v.getId() == R.id.re_pwd_editdel){
			edtRePassword.setText("");
			edtRePassword.requestFocus();
			delRePassword.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Shared by both requests. onStart shows a progress dialog for registration, or starts the
	 * countdown for a code request.
	 */
	NetInterface.NetListener registerListener = new NetInterface.NetListener() {
		@Override
		public void onStart() {
			if (register_step) {
				startDialog(R.string.account_register_start, false);
			} else {
				startTiming();
			}
		}
		@Override
		public void onSignError() {
			// Each failure stops the countdown, restores the get-code button to its clickable, red
			// "get code" state and returns to the code step.
			stopDialog();
			MyToast.show(mContext, R.string.platform_sign_error);
			timeHandler.removeCallbacks(timRunnable);
			btnGetCode.setText(R.string.account_get_captcha);
			btnGetCode.setClickable(true);
			btnGetCode.setTextColor(getResources().getColor(R.color.text_red_selector));
			register_step = false;
		}
		
		@Override
		public void onNetError() {
			stopDialog();
			MyToast.show(mContext, R.string.platform_net_error);
			timeHandler.removeCallbacks(timRunnable);
			btnGetCode.setText(R.string.account_get_captcha);
			btnGetCode.setClickable(true);
			btnGetCode.setTextColor(getResources().getColor(R.color.text_red_selector));
			register_step = false;
		}

		@Override
		public void onMsgReceive(String data) {
			stopDialog();
			final String TAG_response = "response";
			final String TAG_status = "status";
			final String TAG_message = "message";
			// These defaults stay if parsing throws, so a status of 0 sends a bad reply down the
			// rejection branch.
			int statusCode = 0;
			String accessToken = null;
			String message = null;
			try {
				JSONObject jobj = new JSONObject(data);
				statusCode = jobj.getInt(TAG_status);
				message = jobj.getString(TAG_message);
				accessToken = jobj.getString(TAG_response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A successful code request does nothing here, so the countdown keeps running. A
			// successful registration clears stored user info, saves the token AES-encrypted under
			// user_store_info, marks the user logged in, and returns the number and password with
			// RESULT_OK.
			if (statusCode == 1) {
				if (register_step) {
					UserUtils.getInstance().clearUserInfo();
					String strEncode = AESUtils.encrypt(accessToken, ConstData.ECOMMERCE_AES_KEY);
					sharedPref.putString("user_store_info", strEncode);
					sharedPref.putBoolean("user_login_state", true);
					Intent intent = new Intent();
					intent.putExtra(LoginActivity.USER_PHONENUMBER, mPhoneNum);
					intent.putExtra(LoginActivity.USER_PWD, mPassword);
					setResult(RESULT_OK, intent);
					finish();
				}
			} else {
				MyToast.show(mContext, message);
				timeHandler.removeCallbacks(timRunnable);
				btnGetCode.setText(R.string.account_get_captcha);
				btnGetCode.setClickable(true);
				btnGetCode.setTextColor(getResources().getColor(R.color.text_red_selector));
				register_step = false;
			}
		}
	};
	
	/**
	 * Each tick keeps the button disabled and lowers timeWait without going below zero. It then
	 * messages timeHandler on the handler's thread, which decides whether to schedule another
	 * tick.
	 */
	Runnable timRunnable = new Runnable() {
		@Override
		public void run() {
			btnGetCode.setClickable(false);
			btnGetCode.setTextColor(getResources().getColor(R.color.gray_bf));
			if (timeWait > 0) {
				timeWait--;
			}
			timeHandler.sendEmptyMessage(UPDATE_UI_THREAD);
		}
	};
	
	/**
	 * The number is checked again here. The first tick comes one second after the start, and
	 * timeWait is reset so a new countdown always begins from 60.
	 */
	private void startTiming() {
		if (edtPhoneNum.getText() != null
				&& isPhoneNumberLegal(edtPhoneNum.getText().toString())) {
			timeWait = 60;
			timeHandler.postDelayed(timRunnable, 1000);
		} else {
			MyToast.show(mContext, R.string.account_input_phonenum_legal);
		}
	}
	
	/**
	 * While timeWait is above zero, the handler schedules the next tick and shows the remaining
	 * seconds. Tracing from 60, the tick at 1 s shows 59, and the tick at 60 s reaches 0, so the
	 * button is restored about a minute after the request.
	 */
	Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_UI_THREAD) {
				if (timeWait > 0) {
					timeHandler.postDelayed(timRunnable, 1000);
					btnGetCode.setText(getString(R.string.account_countdown,
							timeWait));
				} else {
					timeHandler.removeCallbacks(timRunnable);
					btnGetCode.setText(R.string.account_get_captcha);
					btnGetCode.setClickable(true);
					btnGetCode.setTextColor(getResources().getColor(R.color.text_red_selector));
					register_step = false;
				}
			}
			super.handleMessage(msg);
		}
	};
}
