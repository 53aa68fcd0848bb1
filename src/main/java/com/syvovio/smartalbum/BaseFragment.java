/*
 * Abstract fragment base with the same loading-dialog helpers as BaseActivity, except that
 * mContext is the host activity and is set only in onViewCreated. A startDialog call made before
 * onViewCreated builds the dialog while mContext is still null.
 */
package com.syvovio.smartalbum;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.syvovio.smartalbum.widget.LoadingDialog;

/**
 * 基类Fragment
 */
public abstract class BaseFragment extends Fragment {
	
	/** 上下文 */
	protected Context mContext;
	
	/** loading框  */
	protected LoadingDialog loadingDialog;
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//初始化全局Context
		mContext = getActivity();
	}
	
	/**
	 * 启动加载框   <br>
	 * 
	 * @param strInfo 显示信息
	 * @param cancelable 是否可点返回关闭
	 */
	protected void startDialog(String strInfo, boolean cancelable){
		// The first call fixes the cancelable flag, and a dialog already showing keeps its current
		// text; stopDialog does nothing when none is showing.
		if(loadingDialog == null)
			loadingDialog = new LoadingDialog(mContext, cancelable);
		if(!loadingDialog.isShowing()){
			loadingDialog.show();
			loadingDialog.setText(strInfo);
		}
	}
	
	/**
	 * 启动加载框   <br>
	 * 
	 * @param resID 显示信息
	 * @param cancelable 是否可点返回关闭
	 */
	protected void startDialog(int resID, boolean cancelable){
		if(loadingDialog == null)
			loadingDialog = new LoadingDialog(mContext, cancelable);
		if(!loadingDialog.isShowing()){
			loadingDialog.show();
			loadingDialog.setText(resID);
		}
	}
	
	/**
	 * 关闭加载框  <br>
	 * 
	 */
	protected void stopDialog(){
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}
	
}
