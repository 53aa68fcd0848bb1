// Stand-in: Tencent XG push SDK (com.tencent.android.tpush), which no registry serves. Only the
// members the app calls.
package com.tencent.android.tpush;

/** The outcome of an XG operation such as {@link XGPushManager#registerPush}. */
public interface XGIOperateCallback {

	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
