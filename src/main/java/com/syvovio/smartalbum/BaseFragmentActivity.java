package com.syvovio.smartalbum;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.syvovio.smartalbum.widget.LoadingDialog;

/**
 * 基类FragmentActivity
 */
public class BaseFragmentActivity extends FragmentActivity {

	/** 上下文 */
	protected Context mContext;

	/** loading框 */
	protected LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	/**
	 * 启动加载框 <br>
	 * 
	 * @param strInfo
	 *            显示信息
	 * @param cancelable
	 *            是否可点返回关闭
	 */
	protected void startDialog(String strInfo, boolean cancelable) {
		if (loadingDialog == null)
			loadingDialog = new LoadingDialog(mContext, cancelable);
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
			loadingDialog.setText(strInfo);
		}
	}

	/**
	 * 启动加载框 <br>
	 * 
	 * @param resID
	 *            显示信息
	 * @param cancelable
	 *            是否可点返回关闭
	 */
	protected void startDialog(int resID, boolean cancelable) {
		if (loadingDialog == null)
			loadingDialog = new LoadingDialog(mContext, cancelable);
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
			loadingDialog.setText(resID);
		}
	}

	/**
	 * 关闭加载框 <br>
	 */
	protected void stopDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

}
