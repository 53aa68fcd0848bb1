/*
 * Static helpers for push messaging through XGPushManager. They register the device under "dd-"
 * plus the user when one is known, and retry failed registrations after three minutes via a
 * handler. Other helpers keep the account in XG_PREF preferences, turn push JSON into MessageInfo,
 * store it and post a notification that opens MessageActivity. Refresh requests are relayed to the
 * registered NumRefreshInterface and to handlers on MainActivity and OwnerFragment.
 */
package com.syvovio.smartalbum.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.MainActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.user.UserUtils;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

public class MsgController {

	/**
	 * Set by loginXG and read by login, including on delayed retries.
	 */
	private static String sUser;
	private static final String XG_USER_PRE = "dd-";
	private static NumRefreshInterface sRefreshIntf = null;
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that first loads
	 * this class. Messages with arg1 777 carry the Context in obj and trigger a registration
	 * retry.
	 */
	private static Handler sHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 777) {
				login((Context) msg.obj);
			}
		}
	};

	public static void refreshMainUI() {
		if (MainActivity.mHandler != null) {
			// Both handlers receive their messages 200 ms later, and only if they currently exist.
			MainActivity.mHandler.sendEmptyMessageDelayed(1, 200);
		}
		if (OwnerFragment.mHandler != null) {
			OwnerFragment.mHandler.sendEmptyMessageDelayed(5, 200);
		}
	}

	public static void setsRefreshIntf(NumRefreshInterface intf) {
		sRefreshIntf = intf;
	}

	public static void refreshMsgUI() {
		if (sRefreshIntf != null)
			sRefreshIntf.refreshMsgNum();
	}

	public static void loginXG(Context con, String user) {
		sUser = user;
		// The account is saved only when non-empty, but registration runs either way, without an
		// account when the user is empty.
		if (sUser != null && !sUser.isEmpty()) {
			setXgAccount(con, sUser);
		}
		Log.i("CT", " sUser : " + sUser);
		login(con);
	}

	public static String getXgAccount(Context con) {
		SharedPref spre = new SharedPref(con, "XG_PREF");
		return spre.getString("XG_ACCOUNT", null);
	}

	public static void setXgAccount(Context con, String account) {
		SharedPref spre = new SharedPref(con, "XG_PREF");
		spre.putString("XG_ACCOUNT", account);
		spre.commit();
	}

	private static void login(final Context con) {
		// Each failure schedules another attempt 3 × 60 × 1000 = 180000 ms later, so retries
		// repeat until a registration succeeds.
		XGIOperateCallback LOGIN_CALLBACK = new XGIOperateCallback() {

			@Override
			public void onSuccess(Object data, int flag) {
				Log.i("CT", "Success ! Token : " + data.toString());
			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
				Log.e("CT", "Failed : " + errCode + ", " + msg);
				// 登陆失败后3分钟后再重复登录一次
				sendLoginMsg(con, 3 * 60 * 1000);
			}

		};

		// For example, user "123" registers as account "dd-123".
		if (sUser != null && !sUser.isEmpty()) {
			XGPushManager.registerPush(con, XG_USER_PRE + sUser,
					LOGIN_CALLBACK);
		} else {
			XGPushManager.registerPush(con, LOGIN_CALLBACK);
		}
	}

	public static void insertMsgToDB(Context con, MessageInfo msg) {
		if (null != msg) {
			// A helper is opened and closed for each insert; a null message writes nothing.
			MsgDBHelper db = new MsgDBHelper(con);
			db.insert(msg);
			db.close();
		}
	}

	@SuppressWarnings("deprecation")
	public static void sendNotification(Context con, String title, String msg, String type) {
		SharedPref spre = new SharedPref(con, "preference_setting");
		// Both push_message and message_sound default to on when never set.
		boolean isPushOn = spre.getBoolean("push_message", true);
		if (!isPushOn) {
			return;
		}
		NotificationManager mn = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder bu = new Notification.Builder(con);
		bu.setContentTitle(title);
		bu.setContentText(msg);
		bu.setSmallIcon(R.drawable.ic_notification);
		boolean isSoundOn = spre.getBoolean("message_sound", true);
		if (isSoundOn) {
			bu.setDefaults(Notification.DEFAULT_SOUND);
		}
		bu.setLargeIcon(BitmapFactory.decodeResource(con.getResources(), R.drawable.app_icon));
		bu.setTicker("点滴美图有一条新消息");
		bu.setAutoCancel(true);
		
		Intent intent = new Intent(con, MessageActivity.class);
		// Tapping the notification opens MessageActivity.
		PendingIntent pd = PendingIntent.getActivity(con, 0, intent, 0);
		bu.setContentIntent(pd);
		
		// The fixed id 0 means each new notification replaces the previous one.
		mn.notify(0, bu.build());
	}

	private static void sendLoginMsg(Context con, int delayMillis) {
		Message msg = new Message();
		msg.obj = con;
		msg.arg1 = 777;
		sHandler.sendMessageDelayed(msg, delayMillis);
	}

	public static MessageInfo parseMessageObj(Context con, String strObj) {
		if (null == strObj || strObj.isEmpty()) {
			return null;
		}
		MessageInfo msgObj = new MessageInfo();
		JSONObject json = JSONObject.parseObject(strObj);

		// The receiver is chosen in order: the saved XG account, then the logged-in user id, then
		// the placeholder "XXXXX".
		String userID = getXgAccount(con);
		if (userID == null || userID.isEmpty()) {
			userID = UserUtils.getInstance().getUserID();
			if (userID == null || userID.isEmpty()) {
				userID = "XXXXX";
			}
		}
		msgObj.setReceiver(userID);
		
		String type = json.getString("type");
		msgObj.setType(type);
		
		String content = json.getString("content");
		msgObj.setContent(content);
		// Story types 41 and 42 carry no title or figure and are never redirectable.
		if (type.equalsIgnoreCase("42") || type.equalsIgnoreCase("41")) {
			msgObj.setRedirect_able(0);
			msgObj.setRedirect_url("");
		}else {
			msgObj.setTitle(json.getString("title"));
			msgObj.setFigure(json.getString("figure"));
			
			// A missing or false redirect_able is stored as 0, and true as 1.
			Boolean able = json.getBoolean("redirect_able");
			if(able != null && able) {
				msgObj.setRedirect_able(1);
			}else {
				msgObj.setRedirect_able(0);
			}
			msgObj.setRedirect_url(json.getString("redirect_url"));
		} 

		return msgObj;
	}

}
