/*
 * Edits the user's nickname. The field starts filled with the stored nickname, and the keyboard is
 * toggled open after 500 ms. Saving trims the text, checks its length and sends it through
 * UserInterface.updateUserInfo with nicknameListener. On status 1 the listener writes the name
 * back into UserUtils, returns RESULT_OK and finishes; otherwise it shows the server message as a
 * toast.
 */
package com.syvovio.smartalbum.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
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
 * 修改昵称界面
 */
public class ModifyNickNameActivity extends BaseActivity implements
		View.OnClickListener {
	private Context mContext;
	private EditText mEditText;
	/**
	 * Set when save is tapped and read later in onMsgReceive, so the name stored locally is the
	 * one that was sent.
	 */
	private String nickName;
	private UserUtils mUserUtils;
	private InputMethodManager inputManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifynickname);
		mContext = this;
		mUserUtils = UserUtils.getInstance();
		inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		findViewById(R.id.layout_top_back).setOnClickListener(this);
		((TextView) findViewById(R.id.center_text))
				.setText(R.string.userinfo_modify_nickname);
		TextView tvRight = (TextView) findViewById(R.id.right_text);
		tvRight.setText(R.string.save);
		tvRight.setOnClickListener(this);
		mEditText = (EditText) findViewById(R.id.inputNickName);
		mEditText.setText(mUserUtils.getUserNickName());
		// Places the cursor after the last character of the current nickname.
		mEditText.setSelection(mUserUtils.getUserNickName().length());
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_top_back:
			finish();
			break;
		case R.id.right_text:
			nickName = mEditText.getText().toString().trim();
			// Lengths 3 to 20 inclusive pass after trimming; for example, "ab" shows the tip and
			// "abc" is sent.
			if (nickName.length() < 3 || nickName.length() > 20) {
				MyToast.show(mContext, R.string.userinfo_nickname_tip);
			} else {
				StatsData.upload(mContext, "user_system", "用户系统", "修改昵称");
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// 发送请求

				UserInterface.getInstance().updateUserInfo(nickName, "", "", nicknameListener);
			}
			break;
		default:
			break;
		}
	}

	NetInterface.NetListener nicknameListener = new NetInterface.NetListener() {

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
			// A reply that fails to parse leaves statusCode at 0 and is reported as a failure.
			int statusCode = 0;
			String message = null;
			try {
				JSONObject jobj = new JSONObject(data);
				statusCode = jobj.getInt("status");
				message = jobj.getString("message");
				// The response value is read but not kept; if only this key is missing, status and
				// message are already set, so a status of 1 still counts as success.
				jobj.getString("response");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (statusCode == 1) {
				// 修改成功
				// 修改本地信息
				mUserUtils.setUserNickName(nickName);

				// The empty result intent only signals RESULT_OK; the caller gets no nickname back
				// from it.
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			} else {
				MyToast.show(mContext, message);
			}
		}
	};
}
