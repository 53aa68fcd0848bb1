/*
 * The same confirm/cancel dialog with an added loading image that spins while the dialog is shown.
 * onCreate inflates the loading layout, loads the rotation animation with a linear interpolator,
 * caches the views and wires both buttons to dismiss and then tell the ButtonClickListener which
 * one was pressed. The setters change the text and visibility of cached views and do nothing
 * before onCreate has run, while show() starts the spin once the window is up.
 */
package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

public class ChoiceTipLoadingDialog extends MyDialog {
	private Context mContext = null;
	private Button btnConfirm;
	private Button btnCancel;

	private ImageView imgDivider;
	private TextView tvTitle;
	private TextView tvTip;
	private ButtonClickListener mListener;
	private ImageView imgLoading;
	private Animation rotateAnim;

	public ChoiceTipLoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}

	public ChoiceTipLoadingDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	public ChoiceTipLoadingDialog(Context context, ButtonClickListener listener) {
		super(context, R.style.Theme_Dialog);
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_choice_tip_loading);

		// Built once per creation and reused by every later show().
		rotateAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
		// A linear interpolator keeps the rotation rate constant instead of easing in and out on
		// each cycle.
		rotateAnim.setInterpolator(new LinearInterpolator());

		
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTip = (TextView) findViewById(R.id.tv_tip);
		imgDivider = (ImageView) findViewById(R.id.img_divider_vertical);
		imgLoading = (ImageView) findViewById(R.id.img_loading);

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both buttons dismiss before calling back; with a null listener, as after the two
				// constructors that take none, they only close the dialog.
				dismiss();
				if (mListener != null)
					mListener.onClick(true);
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null)
					mListener.onClick(false);
			}
		});
	}

	public interface ButtonClickListener{
		public void onClick(boolean bConfirmBtn);
	}

	public void setTitle(String strTitle){
		if(tvTitle != null)
			tvTitle.setText(strTitle);
	}

	@Override
	public void setTitle(int resID) {
		if(tvTitle != null)
			tvTitle.setText(resID);
	}

	public void setTip(int resID){
		if(tvTip != null)
			tvTip.setText(resID);
	}

	public void setTip(String strTip){
		if(tvTip != null)
			tvTip.setText(strTip);
	}

	public void setConfirm(int resID){
		if(btnConfirm != null)
			btnConfirm.setText(resID);
	}

	public void setConfirm(String strConfirm){
		if(btnConfirm != null)
			btnConfirm.setText(strConfirm);
	}

	public void setCancel(int resID){
		if(btnCancel != null)
			btnCancel.setText(resID);
	}

	public void setCancel(String strCancel){
		if(btnCancel != null)
			btnCancel.setText(strCancel);
	}

	/**
	 * Hiding cancel also hides the divider, so no separator is left beside the lone confirm
	 * button.
	 */
	public void setCancelVisible(boolean bIsShow){
		if(btnCancel != null){
			btnCancel.setVisibility(bIsShow ? View.VISIBLE : View.GONE);
		}
		if(imgDivider != null)
			imgDivider.setVisibility(bIsShow ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void show() {
		// super.show() must come first: on the first show it triggers onCreate, which is where
		// imgLoading and rotateAnim are assigned.
		super.show();
		imgLoading.startAnimation(rotateAnim);
	}
}
