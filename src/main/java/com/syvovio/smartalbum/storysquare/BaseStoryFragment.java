/*
 * Base fragment that tracks two flags, whether it is shown to the user and whether its views are
 * ready, and turns visibility hints into onVisible or onInvisible calls that subclasses override.
 * A subclass sets isParepare once its views exist, so a later visible hint can trigger onVisible.
 */
package com.syvovio.smartalbum.storysquare;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.syvovio.smartalbum.KeyDownFragment;

public abstract class BaseStoryFragment extends KeyDownFragment {

	protected final String TAG = getClass().getName();

	// Fragment 当前状态是否可见
	protected boolean isVisible = false;
	// 是否initView初始化完成
	protected boolean isParepare = false;
	// 用来判断fragment中只加载一次数据
	protected View rootView;
	// 用来显示fragment的名称
	private String fragmentName;

	public String getFragmentName() {
		return fragmentName;
	}

	public void setFragmentName(String fragmentName, Context context) {
		this.fragmentName = fragmentName;
	}

	public BaseStoryFragment() {
		// getActivity() returns null while the fragment is not yet attached, so this constructor
		// leaves mContext null.
		mContext = getActivity();
	}

	public BaseStoryFragment(Context context) {
		mContext = context;
	}

	public BaseStoryFragment(String fragmentName, Context context) {
		this(context);
		this.fragmentName = fragmentName;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
		// onVisible runs only when both flags are true; any other combination, including a visible
		// hint that arrives before the views are prepared, calls onInvisible.
		if (isVisible && isParepare) {
			onVisible();
		} else {
			onInvisible();
		}
	}

	protected void onInvisible() {
		Log.v(TAG, getFragmentName() + "(" + TAG + ")" + " Fragment 不可见");
	}

	protected void onVisible() {
		Log.v(TAG, getFragmentName() + "(" + TAG + ")" + " Fragment 可见");
	}

}
