/*
 * Drives one screen for either resetting a password (when started with the "reset" extra and a
 * phone number) or recovering it from a phone number, a six-digit SMS code and a new password.
 * Three text watchers use the base class's phone and password checks to recolor the get-code text
 * and the submit button's background. Tapping get-code sends the number through UserInterface with
 * codeListener, whose onStart begins a 60-second countdown in which timRunnable and timeHandler
 * post to each other once a second. Submit validates its inputs, then calls resetPwdByPhone with
 * resetListener. On status 1 the activity finishes with RESULT_OK; on failure the get-code button
 * is restored.
 */
package com.syvovio.smartalbum.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重置密码 / 找回密码
 */
public class ResetPasswordActivity extends UserBaseActivity implements
		View.OnClickListener {
	/**
	 * 当前类名
	 */
	public final String TAG = getClass().getSimpleName();

	private Button btnSubmit, btnGetCode;
	private RelativeLayout layoutBack;
	private EditText edtPhoneNum, edtVerifyCode, edtNewPassword;
	private ImageView delPhoneNum, delVerifyCode, delNewPassword;
	private TextView tvTitle;

	private String mPhoneNum, mVerifyCode, mNewPassword, mTitle;
	/**
	 * Chooses the mode: true gives reset mode with the phone field locked to the intent's number,
	 * false gives recovery mode with an editable field.
	 */
	private boolean bReset;
	/**
	 * Read by codeListener.onStart to choose between a progress dialog and the countdown; the
	 * get-code tap sets it false just before requesting a code.
	 */
	private boolean resetPwd_state = false;
	/**
	 * Set once a code request has been sent and never cleared here; submit refuses to proceed
	 * until it is true.
	 */
	private boolean has_getCode = false;
	private InputMethodManager inputManager;

	/**
	 * Seconds left in the get-code countdown; startTiming sets it back to 60 for each new request.
	 */
	private int timeWait = 60;
	/**
	 * The Message.what value that timRunnable sends and timeHandler checks.
	 */
	private final int UPDATE_UI_THREAD = 25;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpassword);

		inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		bReset = getIntent().getBooleanExtra("reset", false);
		mPhoneNum = getIntent().getStringExtra("phonenum");

		initView();
		// Read after initView has set the mode-specific title, so it holds that title; it prefixes
		// the success toast.
		mTitle = tvTitle.getText().toString().trim();
	}

	private void initView() {
		edtPhoneNum = (EditText) this.findViewById(R.id.phoneNum_edt);
		edtVerifyCode = (EditText) this.findViewById(R.id.input_verification_edt);
		layoutBack = (RelativeLayout) this.findViewById(R.id.layout_top_back);
		btnSubmit = (Button) this.findViewById(R.id.verificationPhoneNum_btn);
		btnGetCode = (Button) this.findViewById(R.id.phoneNum_verification);
		edtNewPassword = (EditText) this.findViewById(R.id.newpwd_edt);
		delPhoneNum = (ImageView) this.findViewById(R.id.img_phoneNumdel);
		delVerifyCode = (ImageView) this.findViewById(R.id.img_verificationdel);
		delNewPassword = (ImageView) this.findViewById(R.id.img_newpassdel);
		tvTitle = (TextView) findViewById(R.id.center_text);

		if (bReset) {
			tvTitle.setText(R.string.account_resetpwd);
			edtPhoneNum.setText(mPhoneNum);
			// The number comes from the intent and is not rechecked, so the get-code text is shown
			// as active at once.
			edtPhoneNum.setEnabled(false);
			edtVerifyCode.requestFocus();

			// 再次点击获取手机验证码设为有效
			btnGetCode.setTextColor(getResources().getColor(
					R.color.text_red_selector));

		} else {
			tvTitle.setText(R.string.account_findpwd);
			edtPhoneNum.setEnabled(true);
			btnGetCode.setTextColor(getResources().getColor(R.color.gray_bf));
		}
		btnSubmit.setOnClickListener(this);
		btnGetCode.setOnClickListener(this);
		layoutBack.setOnClickListener(this);
		delPhoneNum.setOnClickListener(this);
		delVerifyCode.setOnClickListener(this);
		delNewPassword.setOnClickListener(this);
		edtPhoneNum.addTextChangedListener(new TextWatcher() {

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
				delPhoneNum.setVisibility(s.length() > 0 ? View.VISIBLE
						: View.INVISIBLE);
				// 手机号码合法才有效
				if (isPhoneNumberLegal(s.toString())) {
					// 手机号码合法，验证码为6位，密码合法可以提交
					btnGetCode.setTextColor(getResources().getColor(
							R.color.text_red_selector));
					// This branch only ever turns the button pink and never disables it; the other
					// two watchers handle disabling when the code or password changes.
					if (edtVerifyCode.getText().toString().length() == 6
							&& isPasswordLegal(edtNewPassword.getText()
									.toString())) {
						// Only the background changes; the button stays clickable, so onClick
						// validates everything again.
						btnSubmit
								.setBackgroundResource(R.drawable.rounded_btn_pink);
					}
				} else {
					// 手机号码不合法，重新输入
					btnGetCode.setTextColor(getResources().getColor(
							R.color.gray_bf));
					btnSubmit
							.setBackgroundResource(R.drawable.rounded_btn_disable);
				}
			}
		});
		edtVerifyCode.addTextChangedListener(new TextWatcher() {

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
				// 控制删除验证码叉号显示
				delVerifyCode.setVisibility(s.length() > 0 ? View.VISIBLE
						: View.INVISIBLE);
				// 验证码长度合法，光标移动到密码输入框
				if (s.length() == 6) {
					// Six characters is treated as a complete code, so focus jumps to the password
					// field.
					edtNewPassword.requestFocus();
					// 手机号吗合法才能提交
					if (isPhoneNumberLegal(edtPhoneNum.getText().toString())
							&& isPasswordLegal(edtNewPassword.getText()
									.toString())) {
						btnSubmit
								.setBackgroundResource(R.drawable.rounded_btn_pink);
					} else {
						btnSubmit
								.setBackgroundResource(R.drawable.rounded_btn_disable);
					}

				} else {
					// 验证码长度不合法，不处理密码输入
					btnSubmit
							.setBackgroundResource(R.drawable.rounded_btn_disable);
				}
			}
		});

		edtNewPassword.addTextChangedListener(new TextWatcher() {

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
				// 控制删除密码叉号显示
				delNewPassword.setVisibility(s.length() > 0 ? View.VISIBLE
						: View.INVISIBLE);
				if (edtVerifyCode.getText().toString().length() == 6
						&& isPhoneNumberLegal(edtPhoneNum.getText().toString())
						&& isPasswordLegal(s.toString())) {
					btnSubmit
							.setBackgroundResource(R.drawable.rounded_btn_pink);
				} else {
					btnSubmit
							.setBackgroundResource(R.drawable.rounded_btn_disable);
				}
			}
		});
		// 延时打开软键盘
		Timer timer = new Timer();
		// The task runs once after 500 ms on the Timer's own thread and toggles the soft keyboard.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);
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
		case R.id.img_phoneNumdel:
			edtPhoneNum.setText("");
			edtPhoneNum.requestFocus();
			delPhoneNum.setVisibility(View.INVISIBLE);
			break;
		case R.id.img_verificationdel:
			edtVerifyCode.setText("");
			edtVerifyCode.requestFocus();
			delVerifyCode.setVisibility(View.INVISIBLE);
			break;
		case R.id.img_newpassdel:
			edtNewPassword.setText("");
			edtNewPassword.requestFocus();
			delNewPassword.setVisibility(View.INVISIBLE);
			break;
		case R.id.phoneNum_verification:
			// The countdown and the request path clear clickability, so repeated taps are ignored
			// until a countdown ends or a failure restores the button.
			if (btnGetCode.isClickable()) {
				if (edtPhoneNum.getText() != null
						&& isPhoneNumberLegal(edtPhoneNum.getText().toString())) {

					btnGetCode.setClickable(false);
					btnGetCode.setTextColor(getResources().getColor(
							R.color.gray_bf));
					// False here makes codeListener.onStart start the countdown rather than show a
					// dialog.
					resetPwd_state = false;
					has_getCode = true;
					// The trimmed number is kept in mPhoneNum and sent together with the fixed
					// argument 2.
					mPhoneNum = edtPhoneNum.getText().toString().trim();

					// 调用接口
					UserInterface.getInstance().sendMobileCode(mPhoneNum,
							2, codeListener);
					edtVerifyCode.requestFocus();

				} else {
					MyToast.show(mContext,R.string.account_input_phonenum_legal);
				}
			}

			break;
		case R.id.verificationPhoneNum_btn:
			// Set before validation and left true if a check below stops with a toast.
			resetPwd_state = true;
			mPhoneNum = edtPhoneNum.getText().toString().trim();
			mVerifyCode = edtVerifyCode.getText().toString().trim();
			mNewPassword = edtNewPassword.getText().toString().trim();

			if (edtPhoneNum.getText() != null
					&& isPhoneNumberLegal(edtPhoneNum.getText().toString())) {

				// Checks run in order: phone, then code requested, then six-character code, then
				// password. For example, a legal phone with no code request stops here even if the
				// other fields are filled.
				if (!has_getCode) {
					MyToast.show(mContext,R.string.account_get_captcha_first);
					break;
				}

				if (mVerifyCode != null && mVerifyCode.length() == 6) {
					if (!isPasswordLegal(mNewPassword)) {

						MyToast.show(mContext,R.string.account_input_pwd_legal);

						break;
					}

				} else {
					MyToast.show(mContext,R.string.account_input_captcha_legal);
					break;
				}

			} else {
				MyToast.show(mContext,R.string.account_input_phonenum_legal);
				break;
			}

			// Only the event label differs between the two modes.
			if (bReset) {
				StatsData.upload(mContext, "user_system", "用户系统", "重置密码");
			} else {
				StatsData.upload(mContext, "user_system", "用户系统", "找回密码");
			}

			btnGetCode.setTextColor(getResources().getColor(R.color.gray_bf));

			// Hides the keyboard from the focused view before the request starts.
			inputManager
					.hideSoftInputFromWindow(this.getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
			resetPwd_state = true;
			// 调用接口
			UserInterface.getInstance().resetPwdByPhone(mPhoneNum,
					mNewPassword, mVerifyCode,
					resetListener);

			break;
		default:
			break;
		}

	}

	/**
	 * Handles the reset request: it shows a non-cancelable dialog while running and returns the
	 * result to the caller.
	 */
	private NetInterface.NetListener resetListener = new NetInterface.NetListener() {

		@Override
		public void onStart() {
			startDialog(-1, false);
		}

		@Override
		public void onSignError() {
			stopDialog();
			MyToast.show(mContext,R.string.platform_sign_error);
			// The same restore sequence is used for every failure: cancel any queued countdown
			// tick, restore the label, make the button clickable and color it active.
			timeHandler.removeCallbacks(timRunnable);
			btnGetCode.setText(R.string.account_get_captcha);
			btnGetCode.setClickable(true);
			btnGetCode.setTextColor(getResources().getColor(
					R.color.text_red_selector));
			resetPwd_state = false;
		}

		@Override
		public void onNetError() {
			stopDialog();
			MyToast.show(mContext,R.string.platform_net_error);
			timeHandler.removeCallbacks(timRunnable);
			btnGetCode.setText(R.string.account_get_captcha);
			btnGetCode.setClickable(true);
			btnGetCode.setTextColor(getResources().getColor(
					R.color.text_red_selector));
			resetPwd_state = false;
		}

		@Override
		public void onMsgReceive(String string) {

			Log.v(TAG, "resetListener====>" + string);
			stopDialog();

			// If parsing throws, code stays 0, so the response falls through to the failure
			// branch.
			String msg = null;
			int code = 0;
			try {
				JSONObject jsonObject = new JSONObject(string);
				msg = jsonObject.getString("message");
				code = jsonObject.getInt("status");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Status 1 is the only value treated as success.
			if (code == 1) {
				if (bReset) {
					// Reset mode returns no data, so the caller has to log in again.
					MyToast.show(mContext,mTitle + "成功，请重新登录");
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					MyToast.show(mContext,mTitle + "成功，为您自动登录");
					// In recovery mode the phone number and the new password are returned under
					// LoginActivity's keys, so the caller can log in automatically.
					Intent resultintent = new Intent();
					resultintent
							.putExtra(LoginActivity.USER_PHONENUMBER, mPhoneNum);
					resultintent.putExtra(LoginActivity.USER_PWD, mNewPassword);

					setResult(Activity.RESULT_OK, resultintent);
					finish();
				}

			} else {
				// 重置密码失败
				MyToast.show(mContext,msg);
				timeHandler.removeCallbacks(timRunnable);
				btnGetCode.setText(R.string.account_get_captcha);
				btnGetCode.setClickable(true);
				btnGetCode.setTextColor(getResources().getColor(
						R.color.text_red_selector));
				resetPwd_state = false;
			}

		}
	};
	/**
	 * Handles the send-code request; its onStart is also what starts the countdown.
	 */
	private NetInterface.NetListener codeListener = new NetInterface.NetListener() {

		@Override
		public void onStart() {
			if (resetPwd_state) {
				startDialog(-1, false);
			} else {
				// 启动计时器
				startTiming();
			}

		}

		// Sign and network errors are ignored here, so a countdown already running continues until
		// it reaches zero.
		@Override
		public void onSignError() {

		}

		@Override
		public void onNetError() {

		}

		@Override
		public void onMsgReceive(String string) {
			String msg = null;
			int code = 0;
			try {
				JSONObject jsonObject = new JSONObject(string);
				msg = jsonObject.getString("message");
				code = jsonObject.getInt("status");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A failure toasts the server message. Only an exact match with the not-registered
			// string stops the countdown early; other failures leave it running.
			if (code != 1) {
				// 发送验证码失败
				if (!TextUtils.isEmpty(msg)) {
					MyToast.show(mContext,msg);
					if (msg.equals(getString(R.string.platform_phone_notregister))) {
						// 手机号未注册时终止计时
						timeHandler.removeCallbacks(timRunnable);
						btnGetCode.setText(R.string.account_get_captcha);
						btnGetCode.setClickable(true);
						btnGetCode.setTextColor(getResources().getColor(
								R.color.text_red_selector));
						resetPwd_state = false;
					}
				}
			}
		}
	};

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
	/**
	 * 启动验证码发送计时器
	 */
	private void startTiming() {
		// Checks the number again, because startTiming runs from the listener's onStart rather
		// than from the tap.
		if (edtPhoneNum.getText() != null
				&& isPhoneNumberLegal(edtPhoneNum.getText().toString())) {
			timeWait = 60;
			// The first tick comes one second after the request starts.
			timeHandler.postDelayed(timRunnable, 1000);
		} else {
			MyToast.show(mContext,R.string.account_input_phonenum_legal);
		}

	}

	/**
	 * Each tick keeps the button disabled, lowers timeWait without going below zero and asks the
	 * handler to update the label. Example: from 60 the first tick leaves 59, which the label
	 * shows; the 60th tick reaches 0 and the handler restores the button.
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
	 * Created with no Looper argument while the activity is being constructed, so it binds to that
	 * thread's looper and handles messages on the UI thread.
	 */
	Handler timeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_UI_THREAD) {
				if (timeWait > 0) {
					// Scheduling the next tick here, rather than in the runnable, keeps exactly
					// one tick queued at a time.
					timeHandler.postDelayed(timRunnable, 1000);
					btnGetCode.setText(getString(R.string.account_countdown,
							timeWait));
				} else {
					timeHandler.removeCallbacks(timRunnable);
					btnGetCode.setText(R.string.account_get_captcha);
					btnGetCode.setClickable(true);
					btnGetCode.setTextColor(getResources().getColor(
							R.color.text_red_selector));
				}
			}
			super.handleMessage(msg);
		}

	};

}
