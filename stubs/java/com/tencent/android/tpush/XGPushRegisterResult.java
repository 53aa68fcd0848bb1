// Stand-in: Tencent XG push SDK (com.tencent.android.tpush), which no registry serves. Only the
// members the app calls.
package com.tencent.android.tpush;

/** What a registration gave: the device token and the account bound to it. */
public class XGPushRegisterResult {

	final String token;
	final String account;

	XGPushRegisterResult(String token, String account) {
		this.token = token;
		this.account = account;
	}
}
