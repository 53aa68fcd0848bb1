/*
 * A Dialog subclass that only passes its two constructors through to Dialog and adds no behavior
 * of its own.
 */
package com.syvovio.smartalbum.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * 自定义对话框的基类
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int theme) {
		super(context, theme);
	}

	public MyDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
}
