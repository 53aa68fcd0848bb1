/*
 * A ProgressDialog given its own view: onCreate loads a rotation animation, and each setText call
 * swaps in either a plain spinner layout or one with a tip line, finds the newly inflated image
 * and starts the animation on it. setText relies on the animation loaded in onCreate, so it is
 * meant to run after the dialog has been created.
 */
package com.syvovio.smartalbum.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

public class LoadingDialog extends ProgressDialog {
	private Context mContext;
	private ImageView imgLoading;
	private TextView tvTip;
	private Animation rotateAnimation;

	public LoadingDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	public LoadingDialog(Context context, boolean cancel) {
		super(context);
		mContext = context;
		setCancelable(cancel);
	}
	
	public LoadingDialog(Context context, int theme) {
	    super(context, theme);
	    mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    rotateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
		rotateAnimation.setInterpolator( new LinearInterpolator() );
	}
	
	
	public void setText(int resID){
		// -1 selects the layout without a tip; any other value is used as a string resource id.
		if(resID == -1){
			setContentView(R.layout.layout_loading_notip);
		}else{
			setContentView(R.layout.layout_loading_tip);
			tvTip = (TextView) findViewById(R.id.tv_tip);
			tvTip.setText(resID);
		}
		// Looked up again after every setContentView, because the previous image view was replaced
		// along with the layout.
		imgLoading = (ImageView) findViewById(R.id.img_loading);
		imgLoading.startAnimation(rotateAnimation);
	}

	public void setText(String strInfo){
		// Null and empty strings both select the layout without a tip.
		if(TextUtils.isEmpty(strInfo)){
			setContentView(R.layout.layout_loading_notip);
		}else{
			setContentView(R.layout.layout_loading_tip);
			tvTip = (TextView) findViewById(R.id.tv_tip);
			tvTip.setText(strInfo);
		}
		
		imgLoading = (ImageView) findViewById(R.id.img_loading);
		imgLoading.startAnimation(rotateAnimation);
	}
}
