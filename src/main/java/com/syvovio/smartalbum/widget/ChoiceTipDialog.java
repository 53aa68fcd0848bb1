/*
 * A two-button confirmation dialog: onCreate inflates the layout, caches the title, tip, button
 * and divider views, and wires both buttons to dismiss the dialog and then tell a
 * ButtonClickListener whether confirm (true) or cancel (false) was pressed. The text and
 * visibility setters write to those cached views, so they take effect only once onCreate has run,
 * which happens when the dialog is first created or shown; before that each setter silently does
 * nothing.
 */
package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

public class ChoiceTipDialog extends MyDialog {
	private Context mContext = null;
	private Button btnConfirm;
	private Button btnCancel;

	private ImageView imgDivider;
	private TextView tvTitle;
	private TextView tvTip;
	/**
	 * Set only by the listener constructor; with the other two constructors it stays null and both
	 * buttons only close the dialog.
	 */
	private ButtonClickListener mListener;

	public ChoiceTipDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}

	public ChoiceTipDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	public ChoiceTipDialog(Context context, ButtonClickListener listener) {
		super(context, R.style.Theme_Dialog);
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_choice_tip);

		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTip = (TextView) findViewById(R.id.tv_tip);
		imgDivider = (ImageView) findViewById(R.id.img_divider_vertical);

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissal is requested before the callback, so the listener runs after the
				// dialog has been asked to close.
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

	/**
	 * One callback for both buttons; the flag is true for confirm and false for cancel.
	 */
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
	 * GONE removes cancel and its vertical divider from the layout together, leaving confirm as
	 * the only button.
	 */
	public void setCancelVisible(boolean bIsShow){
		if(btnCancel != null){
			btnCancel.setVisibility(bIsShow ? View.VISIBLE : View.GONE);
		}
		if(imgDivider != null)
			imgDivider.setVisibility(bIsShow ? View.VISIBLE : View.GONE);
	}
		
}
