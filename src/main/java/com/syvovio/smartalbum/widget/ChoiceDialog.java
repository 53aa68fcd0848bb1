/*
 * Two-button confirm/cancel dialog that dismisses itself and then reports which button was pressed
 * through ButtonClickListener. Its views are bound in onCreate, so the text and visibility setters
 * do nothing when called before that.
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

public class ChoiceDialog extends MyDialog {
    private Context mContext;
    private ButtonClickListener mListener;

    private Button btnConfirm, btnCancel;
    private TextView tvTitle;
    private ImageView imgDivider;

    public interface ButtonClickListener {
        public void onClick(boolean confirm);
    }

    /**
     * The first two constructors set no listener, so a button press only dismisses the dialog.
     */
    public ChoiceDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    public ChoiceDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    public ChoiceDialog(Context context, ButtonClickListener l) {
        super(context, R.style.Theme_Dialog);
        mContext = context;
        mListener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_notip);
        // 设置监听器
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        imgDivider = (ImageView) findViewById(R.id.img_divider_vertical);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal happens before the callback, so the listener runs with the dialog
                // already closed.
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
     * Writes to the layout's title view rather than the window title, and is ignored while the
     * view is still null.
     */
    public void setTitle(String strTitle) {
        if (tvTitle != null)
            tvTitle.setText(strTitle);
    }

    @Override
    public void setTitle(int resID) {
        if (tvTitle != null)
            tvTitle.setText(resID);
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

    /**
     * Hides or shows the cancel button and the vertical divider together; GONE removes their space
     * from the layout, leaving a single-button dialog.
     */
    public void setCancelVisible(boolean visible) {
        if (btnCancel != null) {
            btnCancel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (imgDivider != null) {
            imgDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

}
