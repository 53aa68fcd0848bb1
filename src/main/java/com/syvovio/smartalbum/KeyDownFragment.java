/*
 * Fragment base that requires subclasses to handle key presses, returning true when they consume
 * the event.
 */
package com.syvovio.smartalbum;

import android.view.KeyEvent;

public abstract class KeyDownFragment extends BaseFragment{
	/**
	 * Called when a key was pressed, to handle it properly by fragment.
	 * @param keyCode
	 * @param event
	 * @return True if the key event was handled by this fragment.
	 */
	protected abstract boolean onKeyDown(int keyCode, KeyEvent event);
}
