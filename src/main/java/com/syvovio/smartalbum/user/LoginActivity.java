/*
 * Handles phone-number and password sign-in. The form validates both fields, then passes them to
 * UserInterface.userLogin with loginListener, whose callbacks drive a progress dialog and the
 * outcome. On success the server response is stored AES-encrypted in the "preference_user"
 * preferences, the session cookies are copied to MyApp, login listeners and the owner screen are
 * notified, and the activity finishes. The register and reset-password screens are started for a
 * result, and a phone number and password returned from either one trigger the same login
 * automatically. Failure messages are matched against string resources to choose an
 * unregistered-number dialog, a wrong-password dialog or a plain toast.
 */
package com.syvovio.smartalbum.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.dao.StoryHttpDao;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.message.MsgController;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.tools.AESUtils;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.tools.ScreenUtils;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.loopj.android.http.PersistentCookieStore;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆模块
 */
public class LoginActivity extends UserBaseActivity implements View.OnClickListener {
	public final String TAG = getClass().getSimpleName();
	/**
	 * Extra keys read from the result intent in onActivityResult to prefill the form and log in
	 * again.
	 */
	public static String USER_PHONENUMBER = "phonenum";
	public static String USER_PWD = "password";
	/**
	 * Intent extra key; its value is kept in loginType and handed to notifyLogin after a
	 * successful login.
	 */
	public static final String LOGIN_TYPE = "login_type";

	private String mPhoneNum = "";
	private String mPassword = "";
	// login button
	private Button btnLogin;
	private ImageView delAccount, delPWD;
	// account,password edit
	private EditText edtAccount, edtPWD;
	// user info share preference
	private SharedPref sharedPref;
	// INPUT manager
	private InputMethodManager inputManager;
	/**
	 * Request codes for the register and reset-password screens; onActivityResult treats both the
	 * same way.
	 */
	private final int REQUEST_REGISTER = 1;
	private final int REQUEST_FINDPWD = 2;
	private String loginType;
	/**
	 * Created anew in each login's onStart and read back in onMsgReceive, so the two callbacks
	 * share it for one request.
	 */
	private PersistentCookieStore myCookieStore;
	private RelativeLayout layoutBottom;
	private LinearLayout layoutRoot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		sharedPref = new SharedPref(this, "preference_user");
		inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// May be null when the starting intent sets no extra; it is only passed on, never checked.
		loginType = getIntent().getStringExtra(LOGIN_TYPE);
		initView();
	}

	/**
	 * 读取输入的账号和密码
	 */
	private void initData() {
		// Both values are trimmed, so leading or trailing spaces never reach validation or the
		// server.
		mPhoneNum = edtAccount.getText().toString().trim();
		mPassword = edtPWD.getText().toString().trim();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		edtAccount = (EditText) findViewById(R.id.account_edit);
		edtPWD = (EditText) findViewById(R.id.passwd_edit);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.btn_forgetpwd).setOnClickListener(this);
		delAccount = (ImageView) findViewById(R.id.img_unamedel);
		delAccount.setOnClickListener(this);
		delPWD = (ImageView) findViewById(R.id.img_passdel);
		delPWD.setOnClickListener(this);
		edtAccount.addTextChangedListener(new TextWatcher() {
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
				delAccount.setVisibility(s.length() > 0 ? View.VISIBLE
						: View.INVISIBLE);
				// Once the typed account is a legal phone number, focus moves to the password
				// field so the user can go on without tapping.
				if (isPhoneNumberLegal(s.toString())) {
					edtPWD.requestFocus();
				}
			}
		});

		edtPWD.addTextChangedListener(new TextWatcher() {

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
				delPWD.setVisibility(s.length() > 0 ? View.VISIBLE
						: View.INVISIBLE);
			}
		});
		layoutBottom = (RelativeLayout) findViewById(R.id.layout_bottom);
		layoutRoot = (LinearLayout) findViewById(R.id.layout_root);
		// Passes the root and bottom layouts to ScreenUtils so the bottom area is adjusted when
		// the keyboard opens.
		ScreenUtils.controlKeyboardLayout(layoutRoot, layoutBottom);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Toggles the soft keyboard from a timer thread 500 ms after resuming, rather than during
		// onResume itself.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_login) {
			// 登陆
			initData();
			// The account is checked before the password, so only the hint for the first failing
			// field is shown.
			if (!isPhoneNumberLegal(mPhoneNum)) {
				MyToast.show(this, R.string.account_input_phonenum_legal);
			} else if (!isPasswordLegal(mPassword)) {
				MyToast.show(this, R.string.account_input_pwd_legal);
			} else {
				inputManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				StatsData.upload(mContext, "user_system", "用户系统", "登录");
				UserInterface.getInstance().userLogin(mPhoneNum,
						mPassword, loginListener);
			}
		} else if (view.getId() == R.id.btn_register) {
			// 注册
			inputManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			startActivityForResult(new Intent(this, RegisterActivity.class),
					REQUEST_REGISTER);
		} else if (view.getId() == R.id.btn_forgetpwd) {
			// 忘记密码
			Intent intent = new Intent(mContext, ResetPasswordActivity.class);
			startActivityForResult(intent, REQUEST_FINDPWD);
		} else if (view.getId() == R.id.layout_top_back) {
			// 返回
			finish();
			inputManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} else if (view.getId() == R.id.img_unamedel) {
			// 删除已输入的账号字符
			edtAccount.setText("");
			edtAccount.requestFocus();
			delAccount.setVisibility(View.INVISIBLE);
		} else if (view.getId() == R.id.img_passdel) {
			// 删除已输入的密码字符
			edtPWD.setText("");
			edtPWD.requestFocus();
			delPWD.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code with RESULT_OK and data is handled here; for example, a finished
		// registration that returns a number and password fills the form and logs in without
		// another tap.
		if (resultCode == RESULT_OK && data != null) {
			mPhoneNum = data.getStringExtra(USER_PHONENUMBER);
			mPassword = data.getStringExtra(USER_PWD);
			if (!TextUtils.isEmpty(mPhoneNum) && !TextUtils.isEmpty(mPassword)) {
				edtAccount.setText(mPhoneNum);
				edtPWD.setText(mPassword);
				// 登陆
				UserInterface.getInstance().userLogin(mPhoneNum,
						mPassword, loginListener);
			}
			// Runs even when the extras were empty, using whatever user ID UserUtils holds at that
			// moment.
			MsgController.loginXG(this, UserUtils.getInstance().getUserID());
		}
	}

	private void showUnRegister() {
		ChoiceDialog dialog = new ChoiceDialog(mContext,
				new ChoiceDialog.ButtonClickListener() {

					@Override
					public void onClick(boolean isConfirm) {
						if (isConfirm) {
							Intent intent = new Intent(mContext,
									RegisterActivity.class);
							// Prefills the register screen with the number the server reported as
							// unknown.
							intent.putExtra("phoneNum", mPhoneNum);
							startActivityForResult(intent, REQUEST_REGISTER);
						}
					}
				});
		dialog.show();
		dialog.setTitle("手机号码" + mPhoneNum + "未注册");
		dialog.setConfirm(R.string.account_register_now);
	}

	private void showPassError() {
		ChoiceDialog dialog = new ChoiceDialog(mContext,
				new ChoiceDialog.ButtonClickListener() {

					@Override
					public void onClick(boolean isConfirm) {
					}
				});
		dialog.show();
		dialog.setTitle(R.string.account_login_error);
		dialog.setConfirm(R.string.confirm);
		dialog.setCancelVisible(false);
	}

	/**
	 * Callbacks for one userLogin request; onStart runs first and prepares the cookie store that
	 * onMsgReceive later reads.
	 */
	NetInterface.NetListener loginListener = new NetInterface.NetListener() {

		@Override
		public void onStart() {
			startDialog(R.string.account_login_start, false);
			// Save our cookie
			myCookieStore = new PersistentCookieStore(mContext);
			// Set the cookie in our http client
			StoryHttpDao.getAsyncHttpClient().setCookieStore(myCookieStore);
		}

		@Override
		public void onSignError() {
			stopDialog();
			MyToast.show(mContext, R.string.platform_sign_error);
			// Both error paths drop any stored user info, so no partial login state remains.
			UserUtils.getInstance().clearUserInfo();
		}

		@Override
		public void onNetError() {
			stopDialog();
			MyToast.show(mContext, R.string.platform_net_error);
			UserUtils.getInstance().clearUserInfo();
		}

		@Override
		public void onMsgReceive(String data) {
			stopDialog();
			// Session cookies gathered in the store from onStart are flattened into MyApp's
			// userCookie before the reply is parsed.
			MyApp.get().userCookie = getCookieText(myCookieStore);
			int statusCode = 0;
			String message = null;
			String response = null;
			// If the JSON cannot be parsed, statusCode stays 0 and the reply is treated as a
			// failure; with message still null, no dialog or toast appears.
			try {
				JSONObject jobj = new JSONObject(data);
				statusCode = jobj.getInt("status");
				message = jobj.getString("message");
				response = jobj.getString("response");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Previous user info is cleared on every reply, success or not, before any new state
			// is written.
			UserUtils.getInstance().clearUserInfo();
			if (statusCode == 1) {
				// 加密
				String strEncode = AESUtils.encrypt(response, ConstData.ECOMMERCE_AES_KEY);
				// 登陆成功
				sharedPref.putString("user_store_info", strEncode);
				sharedPref.putBoolean("user_login_state", true);
				// Two notifyLogin calls are made: one carries the login type and one has no
				// argument.
				UserUtils.getInstance().notifyLogin(loginType);
				UserUtils.getInstance().notifyLogin();
				// The owner screen's handler is static and may be null, so the message is sent
				// only when it exists.
				if (OwnerFragment.mHandler != null) {
					OwnerFragment.mHandler.sendEmptyMessage(0x08);// 告知Owner更新
				}
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
				finish();
				MsgController.loginXG(LoginActivity.this, UserUtils.getInstance().getUserID());
			} else {
				if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(message)) {
					// The server text is compared with string resources to pick a reaction: either
					// of two not-found texts opens the register prompt, the password-error text
					// opens the error dialog, and any other text is shown as a toast.
					if (message
							.equals(getString(R.string.platform_phone_notexist1))
							|| message
									.equals(getString(R.string.platform_phone_notexist2))) {
						showUnRegister();
					} else if (message
							.equals(getString(R.string.platform_pwd_error))) {
						showPassError();
					} else {
						MyToast.show(mContext, message);
					}
				}

			}
		}
	};

	/** 获取cookies */
	private String getCookieText(PersistentCookieStore myCookieStore) {
		// Joins each cookie that has a non-empty name and value as "name=value;". For example,
		// cookies sid=abc and lang with an empty value give "sid=abc;", and an empty store gives
		// "".
		List<Cookie> cookies = myCookieStore.getCookies();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cookies.size(); i++) {
			Cookie cookie = cookies.get(i);
			String cookieName = cookie.getName();
			String cookieValue = cookie.getValue();
			if (!TextUtils.isEmpty(cookieName)
					&& !TextUtils.isEmpty(cookieValue)) {
				sb.append(cookieName + "=");
				sb.append(cookieValue + ";");
			}
		}
		return sb.toString();
	}
}
