/*
 * An ImageView whose height always follows its width.
 */
package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 正方形的ImageView：高度等于宽度，用于网格中的缩略图
 */
public class MyImageView extends ImageView {

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the width spec as the height spec makes ImageView size its height by the width
		// constraint and ignore the parent's height limit.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
