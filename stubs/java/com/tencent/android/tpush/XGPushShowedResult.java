// Stand-in: Tencent XG push SDK (com.tencent.android.tpush), which no registry serves. Only the
// members the app calls.
package com.tencent.android.tpush;

/** A notification the push service showed: its title and content. */
public class XGPushShowedResult {

	final String title;
	final String content;

	XGPushShowedResult(String title, String content) {
		this.title = title;
		this.content = content;
	}
}
