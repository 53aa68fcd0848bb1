/*
 * A menu dialog that can show one of two menus: initHeaderMenu offers take-photo and pick-image,
 * and initShareMenu offers four share targets. Each init call replaces the content view, stores
 * its listener, wires every option to dismiss first and then call the listener, and ends by
 * calling show() itself, so callers do not show the dialog separately. The overridden show() sets
 * the window animation style before every display.
 */
package com.syvovio.smartalbum.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

public class MenuDialog extends Dialog{
    private Context mContext;
    private TextView tvTakeImage;
    private TextView tvPickImage;
    private TextView tvCancel;
    private LinearLayout layoutWeixin;
    private LinearLayout layoutCircle;
    private LinearLayout layoutQQ;
    private LinearLayout layoutSina;
    private LinearLayout layoutBlank;
    private HeaderMenuListener mHeaderListener;
    private ShareMenuListener mShareListener;
    /**
     * Stays set after initShareMenu(listener, true), so a later single-argument initShareMenu on
     * the same dialog still hides the circle option.
     */
    private boolean textShare = false;//文字分享
    
    public MenuDialog(Context context) {
    	super(context, R.style.Theme_Dialog);
    	mContext = context;
    }

    public MenuDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    public MenuDialog(Context context, boolean cancelable,
                      DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces show() for this menu: it installs the header layout, and its final show() call is
     * what displays the dialog.
     */
    public void initHeaderMenu(HeaderMenuListener listener){
        setContentView(R.layout.menu_header);

        mHeaderListener = listener;

        // The layout_blank view closes the menu without calling the listener.
        findViewById(R.id.layout_blank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        tvTakeImage = (TextView) findViewById(R.id.tv_take_photo);
        tvTakeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mHeaderListener.onTakePhoto();
            }
        });

        tvPickImage = (TextView) findViewById(R.id.tv_pick_image);
        tvPickImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mHeaderListener.onPickImage();
            }
        });

        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        show();
    }

    /**
     * The flag must be stored first because the single-argument overload reads it while wiring the
     * layout.
     */
    public void initShareMenu(ShareMenuListener listener, boolean textshare){
    	textShare = textshare;
    	initShareMenu(listener);
    }
    public void initShareMenu(ShareMenuListener listener){
        setContentView(R.layout.menu_share);
        mShareListener = listener;
        
        findViewById(R.id.layout_blank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        layoutWeixin = (LinearLayout) findViewById(R.id.layout_weixin);
        layoutWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mShareListener.onWeixin();
            }
        });
        
       
        layoutCircle = (LinearLayout) findViewById(R.id.layout_circle);
        layoutCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mShareListener.onCircle();
            }
        });
        layoutBlank = (LinearLayout) findViewById(R.id.layout_blank1);
        // For text-only sharing the circle option and the layout_blank1 view are set GONE, though
        // the circle click handler stays attached.
        if (textShare) {
        	layoutCircle.setVisibility(View.GONE);
        	layoutBlank.setVisibility(View.GONE);
		}
        

        layoutQQ = (LinearLayout) findViewById(R.id.layout_qq);
        layoutQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mShareListener.onQQ();
            }
        });

        layoutSina = (LinearLayout) findViewById(R.id.layout_sina);
        layoutSina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mShareListener.onSina();
            }
        });

        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        show();
    }

    @Override
    public void show() {
        // Applied on every show, just before the window appears, so the enter and exit animations
        // come from dialog_bottomanim_style whichever menu was built.
        getWindow().setWindowAnimations(R.style.dialog_bottomanim_style);
        super.show();
    }

    /**
     * Header menu callbacks, each invoked after dismiss() has been called.
     */
    public interface HeaderMenuListener{
        void onTakePhoto();
        void onPickImage();
    }

    /**
     * Share menu callbacks, one per target; onCircle cannot fire while the text-only flag hides
     * that option.
     */
    public interface ShareMenuListener{
        void onWeixin();
        void onCircle();
        void onQQ();
        void onSina();
    }
}
