// Stand-in: Tencent XG push SDK (com.tencent.android.tpush), which no registry serves. Only the
// members the app calls.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

import java.security.MessageDigest;

/**
 * Registers the device with the push service. There is no push service here: the token is
 * derived from the package name and the account, the callback hears of it at once, and the app's
 * receiver gets the same result as a FEEDBACK broadcast (as the service would send it).
 */
public class XGPushManager {

	public static void registerPush(Context context, XGIOperateCallback callback) {
		registerPush(context, null, callback);
	}

	public static void registerPush(Context context, String account, XGIOperateCallback callback) {
		String token = token(context.getPackageName() + "/" + (account == null ? "" : account));
		Intent feedback = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
		feedback.setPackage(context.getPackageName());
		feedback.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0);
		context.sendBroadcast(feedback);
		if (callback != null) {
			callback.onSuccess(token, 0);
		}
	}

	private static String token(String seed) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(seed.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return seed;
		}
	}
}
