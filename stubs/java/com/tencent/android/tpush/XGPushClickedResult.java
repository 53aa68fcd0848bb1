// Stand-in: Tencent XG push SDK (com.tencent.android.tpush), which no registry serves. Only the
// members the app calls.
package com.tencent.android.tpush;

/** A notification the push service saw opened: its title and content. */
public class XGPushClickedResult {

	final String title;
	final String content;

	XGPushClickedResult(String title, String content) {
		this.title = title;
		this.content = content;
	}
}
