/*
 * Lays children out in rows, starting a new row when the next child wouldn't fit. onMeasure and
 * onLayout walk the visible children in the same way, so the measured height matches where
 * children are placed. onSizeChanged reports height changes to the listener, and addLableView
 * keeps the last child at the end.
 */
package com.syvovio.smartalbum.createstory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行的布局：子视图从左到右排列，放不下时换到下一行。
 * marginH为同一行子视图的间距，marginV为行间距。高度变化时通知OnHeightChangeListener。
 */
public class WordWrapView extends ViewGroup {

	private int marginH = 0;
	private int marginV = 0;
	/**
	 * -1 means not sized yet, so the first size doesn't notify the listener.
	 */
	private int lastHeight = -1;
	private OnHeightChangeListener mListener;

	public interface OnHeightChangeListener {
		void onHeightChange();
	}

	public WordWrapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMarginH(int margin) {
		marginH = margin;
		requestLayout();
	}

	public void setMarginV(int margin) {
		marginV = margin;
		requestLayout();
	}

	public void setOnHeightChangeListener(OnHeightChangeListener listener) {
		mListener = listener;
	}

	/**
	 * 添加标签：放在最后一个子视图(输入框)之前；没有子视图时直接添加
	 */
	public void addLableView(View view) {
		int count = getChildCount();
		// With children [a, b, input], count is 3 and the new tag goes in at index 2, just before
		// the input.
		addView(view, count > 0 ? count - 1 : 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// An unspecified width means no limit, so every child lands on one row.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int rowHeight = 0;
		int height = 0;
		int usedWidth = 0;
		boolean firstRow = true;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			// The x > 0 test puts a child wider than the row alone on its own row, instead of
			// leaving an empty row before it.
			if (x > 0 && x + cw > maxWidth) {
				// marginV is added only between rows. Example: maxWidth 300, child widths 100,
				// marginH 10. x runs 110, then 220, and 220 + 100 > 300 wraps the third child; two
				// rows 40 high with marginV 8 give 88.
				height += rowHeight + (firstRow ? 0 : marginV);
				firstRow = false;
				x = 0;
				rowHeight = 0;
			}
			x += cw;
			usedWidth = Math.max(usedWidth, x);
			x += marginH;
			rowHeight = Math.max(rowHeight, ch);
		}
		if (rowHeight > 0) {
			height += rowHeight + (firstRow ? 0 : marginV);
		}
		int w = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
				: resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int h = resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			// Same wrap test as onMeasure, with the left padding as the row start.
			if (x > getPaddingLeft() && x + cw > maxRight) {
				x = getPaddingLeft();
				y += rowHeight + marginV;
				rowHeight = 0;
			}
			child.layout(x, y, x + cw, y + ch);
			x += cw + marginH;
			rowHeight = Math.max(rowHeight, ch);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (lastHeight != -1 && h != lastHeight && mListener != null) {
			mListener.onHeightChange();
		}
		lastHeight = h;
	}
}
