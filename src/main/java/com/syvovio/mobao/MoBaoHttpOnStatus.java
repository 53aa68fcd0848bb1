/*
 * Listener pair for one sign request: a start notice, then the result string.
 */
package com.syvovio.mobao;

/**
 * Callbacks of MoBaoHttpNetTask, both on the UI thread: onStart before the sign request goes out,
 * onResult with the reply body (or the "cannot connect" text).
 */
public interface MoBaoHttpOnStatus {
	void onStart();

	void onResult(String data);
}
