// Stand-in: Tencent XG push SDK (com.tencent.android.tpush), which no registry serves. Only the
// members the app calls.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's push receiver base: the push service delivers a pass-through message as an
 * {@link #ACTION_PUSH_MESSAGE} broadcast (extra "content") and the
 * results of its operations as an {@link #ACTION_FEEDBACK} broadcast; this hands each to the
 * matching callback.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_FEEDBACK = "TPUSH.FEEDBACK";
	public static final String EXTRA_ERROR_CODE = "TPUSH.ERRORCODE";
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_ACCOUNT = "account";
	public static final String EXTRA_TAG = "tagName";
	public static final int FEEDBACK_REGISTER = 1;
	public static final int FEEDBACK_UNREGISTER = 2;
	public static final int FEEDBACK_SET_TAG = 3;
	public static final int FEEDBACK_DELETE_TAG = 4;
	public static final int FEEDBACK_CLICKED = 5;
	public static final int FEEDBACK_SHOWED = 6;

	@Override
	public final void onReceive(Context context, Intent intent) {
		String title = intent.getStringExtra(EXTRA_TITLE);
		String content = intent.getStringExtra(EXTRA_CONTENT);
		if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
			onTextMessage(context, new XGPushTextMessage(content));
			return;
		}
		if (!ACTION_FEEDBACK.equals(intent.getAction())) {
			return;
		}
		int code = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
		String tag = intent.getStringExtra(EXTRA_TAG);
		switch (intent.getIntExtra(EXTRA_FEEDBACK, 0)) {
		case FEEDBACK_REGISTER:
			onRegisterResult(context, code, new XGPushRegisterResult(
					intent.getStringExtra(EXTRA_TOKEN), intent.getStringExtra(EXTRA_ACCOUNT)));
			break;
		case FEEDBACK_UNREGISTER:
			onUnregisterResult(context, code);
			break;
		case FEEDBACK_SET_TAG:
			onSetTagResult(context, code, tag);
			break;
		case FEEDBACK_DELETE_TAG:
			onDeleteTagResult(context, code, tag);
			break;
		case FEEDBACK_CLICKED:
			onNotifactionClickedResult(context, new XGPushClickedResult(title, content));
			break;
		case FEEDBACK_SHOWED:
			onNotifactionShowedResult(context, new XGPushShowedResult(title, content));
			break;
		default:
			break;
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);
}
