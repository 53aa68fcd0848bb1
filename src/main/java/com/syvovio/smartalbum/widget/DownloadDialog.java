/*
 * A download progress dialog: onCreate inflates the layout and caches a percent label and a
 * progress bar, which setDownloadPercent then updates. Its two buttons differ: Hide only dismisses
 * the dialog, while Cancel only notifies the CancelButtonClickListener and leaves any dismissing
 * to that listener.
 */
package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

public class DownloadDialog extends MyDialog {
	private Context mContext = null;
	private TextView tvPercent;
	private ProgressBar pbPercent;
	private Button btnHide;
	private Button btnCancel;
	private CancelButtonClickListener mListener;
	
	public DownloadDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}

	public DownloadDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	public DownloadDialog(Context context, CancelButtonClickListener listener) {
		super(context, R.style.Theme_Dialog);
		mContext = context;
		mListener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_download);
		
		tvPercent = (TextView) findViewById(R.id.tv_percent);
		pbPercent = (ProgressBar) findViewById(R.id.pb_download);
		
		btnHide = (Button) findViewById(R.id.btn_hide);
		btnHide.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismisses without notifying the listener.
				dismiss();
			}
		});
		
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog stays open here; with a null listener, as after the two constructors
				// that take none, this button does nothing.
				if (mListener != null)
					mListener.onClick();
			}
		});
	}
	
	public interface CancelButtonClickListener{
		public void onClick();
	}
	
	
	/**
	 * Both views are null until onCreate, so earlier calls are dropped. percent goes to the bar
	 * unchanged, and the label is the localized prefix followed by the number and a percent sign,
	 * so 42 shows the prefix then "42%".
	 */
	public void setDownloadPercent(int percent){
		if(pbPercent != null){
			pbPercent.setProgress(percent);
		}
		
		if(tvPercent != null){
			tvPercent.setText(mContext.getString(R.string.update_download_percent) + percent + "%");
		}
	}
	
	/**
	 * Relabels only the Cancel button; Hide keeps its layout text.
	 */
	public void setBtnText(int resId){
		if(btnCancel != null){
			btnCancel.setText(resId);
		}
	}

}
