/*
 * Update prompt dialog with confirm and cancel buttons and text views for version, date and size,
 * and a tip. Views are looked up in onCreate, so until then every setter finds a null field and
 * does nothing; they only take effect after the dialog is created. Both buttons dismiss the dialog
 * and then report the choice through ButtonClickListener. Only the constructor that takes a
 * listener sets mListener; with the other two, clicks just dismiss.
 */
package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

public class UpdateDialog extends MyDialog {
	private Context mContext;
	private Button btnConfirm;
	private Button btnCancel;
	private ButtonClickListener mListener;
	private TextView tvVersion;
	private TextView tvDateSize;
	private TextView tvTip;

	public UpdateDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

		mContext = context;
	}

	public UpdateDialog(Context context, int theme) {
		super(context, theme);

		mContext = context;
	}

	public UpdateDialog(Context context, ButtonClickListener listener) {
		// Always uses the R.style.Theme_Dialog style.
		super(context, R.style.Theme_Dialog);

		mContext = context;

		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_choice_update);
		
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		tvVersion = (TextView) findViewById(R.id.tv_version);
		tvDateSize = (TextView) findViewById(R.id.tv_date_size);
		tvTip = (TextView) findViewById(R.id.tv_tip);

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses before the callback, so the listener runs while the dialog is already
				// closing.
				dismiss();
				if (mListener != null) {
					mListener.onClick(true);
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null) {
					mListener.onClick(false);
				}
			}
		});
	}
	
	/**
	 * Sets the version text view rather than the window title.
	 */
	public void setTitle(String strTitle) {
		if (tvVersion != null) {
			tvVersion.setText(strTitle);
		}
	}

	@Override
	public void setTitle(int resID) {
		if (tvVersion != null) {
			tvVersion.setText(resID);
		}
	}

	public void setConfirm(int resID) {
		if (btnConfirm != null) {
			btnConfirm.setText(resID);
		}
	}

	public void setConfirm(String strConfirm) {
		if (btnConfirm != null) {
			btnConfirm.setText(strConfirm);
		}
	}

	public void setCancel(int resID) {
		if (btnCancel != null) {
			btnCancel.setText(resID);
		}
	}

	public void setCancel(String strCancel) {
		if (btnCancel != null) {
			btnCancel.setText(strCancel);
		}
	}

	public void setTip(int resID) {
		if (tvTip != null) {
			tvTip.setText(resID);
		}
	}

	public void setTip(String strTip) {
		if (tvTip != null) {
			tvTip.setText(strTip);
		}
	}

	/**
	 * setSizeDate(int) and setDateSize(String) both write the same text view.
	 */
	public void setSizeDate(int resID) {
		if (tvDateSize != null) {
			tvDateSize.setText(resID);
		}
	}

	public void setDateSize(String strSizeDate) {
		if (tvDateSize != null) {
			tvDateSize.setText(strSizeDate);
		}
	}
	
	/**
	 * Receives true from the confirm button and false from the cancel button.
	 */
	public interface ButtonClickListener {
		void onClick(boolean confirm);
	}
}
