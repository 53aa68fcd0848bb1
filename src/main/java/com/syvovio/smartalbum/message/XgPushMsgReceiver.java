/*
 * Handles push text messages whose content is JSON: each message is parsed through MsgController,
 * and its type and the login state decide two things. The first is whether the message is stored
 * and the main and message screens are refreshed. The second is whether a system notification is
 * posted. Only onTextMessage has a body; the other push callbacks do nothing.
 */
package com.syvovio.smartalbum.message;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.syvovio.smartalbum.user.UserUtils;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

/**
 * 信鸽推送的消息接收器，接收推送来的消息。
 */
public class XgPushMsgReceiver extends XGPushBaseReceiver {

	public static final String LogTag = "TPushReceiver";
	private Intent intent = new Intent("com.qq.xgdemo.activity.UPDATE_LISTVIEW");

	private void show(Context context, String text) {

	}

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {

	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {

	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		// Null or empty payloads are ignored without logging.
		String jsonTxt = message.getContent();
		boolean needInserDB = false;
		String nfTitle = null;
		String nfContent = "";

		if (jsonTxt != null && !jsonTxt.isEmpty()) {
			Log.i("CT", " ----- onTextMessage : " + jsonTxt);

			// Any JSONException raised in this block is only logged, so the message is neither
			// stored nor notified.
			try {
				MessageInfo msgInfo = MsgController.parseMessageObj(context, jsonTxt);
				String type = msgInfo.getType();

				// Type codes are compared as case-insensitive strings. Type "2" is stored and
				// notified whether or not a user is logged in.
				if (type.equalsIgnoreCase("2")) {
					needInserDB = true;
					nfTitle = "您有新的消息";
					nfContent = msgInfo.getContent();
				} else {
					// When logged out, types 41, 42, 1 and 3 are stored, but nfTitle stays null,
					// so no notification is sent. Other types are neither stored nor notified.
					if (!UserUtils.getInstance().isUserLogin()) {
						if (type.equalsIgnoreCase("41")) {
							// 我的故事被别人点赞
							needInserDB = true;
						} else if (type.equalsIgnoreCase("42")) {
							// 我的故事有人评论
							needInserDB = true;
						} else if (type.equalsIgnoreCase("1") || type.equalsIgnoreCase("3")) {
							needInserDB = true;
						}
					} else {
						// When logged in, the same types are stored and notified. Types 41 and 42
						// keep nfContent empty, so their notification carries only a title.
						if (type.equalsIgnoreCase("41")) {
							// 我的故事被别人点赞
							nfTitle = "有人赞了您的故事";
							needInserDB = true;
						} else if (type.equalsIgnoreCase("42")) {
							// 我的故事有人评论
							nfTitle = "您的故事有新评论";
							needInserDB = true;
						} else if (type.equalsIgnoreCase("1") || type.equalsIgnoreCase("3")) {
							nfTitle = "您有新的消息";
							nfContent = msgInfo.getContent();
							needInserDB = true;
						}
					}
				}

				if (needInserDB) {
					MsgController.insertMsgToDB(context, msgInfo);
					// Both screens are refreshed only after the insert call returns.
					MsgController.refreshMainUI();
					MsgController.refreshMsgUI();
				}

				// A null or empty nfTitle is the signal that no notification is wanted.
				if (nfTitle != null && !nfTitle.isEmpty()) {
					MsgController.sendNotification(context, nfTitle, nfContent, type);
				}
			} catch (JSONException e) {
				Log.e("CT", " insert msg to DB error : " + e.getMessage());
			}
		}
	}

	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {

	}

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {

	}

}
