/*
 * Static helpers that show a toast with a custom layout centred on screen. Each overload inflates
 * layout_toast, puts the text into its tv_toast view, installs that as the toast view with centre
 * gravity and zero offsets, and shows it. The resource-id forms always show something, while the
 * string forms skip null or empty messages.
 */
package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.smartalbum.R;

public class MyToast extends Toast {
	
	public MyToast(Context context) {
		super(context);
	}

	/**
	 * Uses LENGTH_SHORT; the overload below takes the duration from the caller.
	 */
	public static void show(Context context, int resID) {
		Toast ctx = new Toast(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root element's layout_ attributes are not applied.
        View layout = inflater.inflate(R.layout.layout_toast, null);
        TextView textView = (TextView) layout.findViewById(R.id.tv_toast);
        textView.setText(resID);
        ctx.setView(layout);
		ctx.setGravity(Gravity.CENTER, 0, 0);
        ctx.setDuration(LENGTH_SHORT);
        ctx.show();
	}
	
	public static void show(Context context, int resID, int duration) {
		Toast ctx = new Toast(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_toast, null);
        TextView textView = (TextView) layout.findViewById(R.id.tv_toast);
        textView.setText(resID);
        ctx.setView(layout);
		ctx.setGravity(Gravity.CENTER, 0, 0);
        // duration is passed through unchanged; Toast expects LENGTH_SHORT or LENGTH_LONG here.
        ctx.setDuration(duration);
        ctx.show();
	}

	public static void show(Context context, String msg) {
		// TextUtils.isEmpty covers both null and "", so a blank message shows no toast at all.
		if (!TextUtils.isEmpty(msg)) {
			Toast ctx = new Toast(context);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View layout = inflater.inflate(R.layout.layout_toast, null);
	        TextView textView = (TextView) layout.findViewById(R.id.tv_toast);
	        textView.setText(msg);
	        ctx.setView(layout);
			ctx.setGravity(Gravity.CENTER, 0, 0);
	        ctx.setDuration(LENGTH_SHORT);
	        ctx.show();
		}
	}
	
	public static void show(Context context, String msg, int duration) {
		if (!TextUtils.isEmpty(msg)) {
			Toast ctx = new Toast(context);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View layout = inflater.inflate(R.layout.layout_toast, null);
	        TextView textView = (TextView) layout.findViewById(R.id.tv_toast);
	        textView.setText(msg);
	        ctx.setView(layout);
			ctx.setGravity(Gravity.CENTER, 0, 0);
	        ctx.setDuration(duration);
	        ctx.show();
		}
	}
}
