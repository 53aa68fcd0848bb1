// Stand-in: Tencent XG push SDK (com.tencent.android.tpush), which no registry serves. Only the
// members the app calls.
package com.tencent.android.tpush;

/** What a registration gave; the app reads nothing of it. */
public class XGPushRegisterResult {
}
