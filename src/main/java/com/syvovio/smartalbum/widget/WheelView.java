/*
 * Draws a vertical list of strings with the selected one centered between two lines, and moves
 * them by touch drags. Dragging changes mOffset and shifts mSelected each time the offset passes
 * half a row, calling selecting. Lifting the finger animates the offset back to 0 and calls
 * endSelect only when that animation ends without being cancelled. A new touch, setData or
 * setDefault cancels any running settle first, so the animator stops writing mOffset before the
 * state changes.
 */
package com.syvovio.smartalbum.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * 滚轮选择器：竖直排列的文字，中间一行为选中项。拖动时回调selecting，
 * 松手后滚到最近的一项停稳，再回调endSelect。
 */
public class WheelView extends View {

	/** 可见行数(奇数) */
	private static final int VISIBLE_ITEMS = 5;

	public interface OnSelectListener {
		/** 拖动中经过的项 */
		void selecting(int id, String text);

		/** 停稳后选中的项 */
		void endSelect(int id, String text);
	}

	private ArrayList<String> mData = new ArrayList<String>();
	private int mSelected = 0;
	/** 内容相对选中位置的偏移(像素)，向下为正 */
	private float mOffset = 0;
	private float mLastY;
	/**
	 * A row is 2.4 times the text size, and five rows make the preferred height.
	 */
	private float mItemHeight;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint();
	private OnSelectListener mListener;
	private ValueAnimator mSettle;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				getResources().getDisplayMetrics());
		mTextPaint.setTextSize(textSize);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mItemHeight = textSize * 2.4f;
		mLinePaint.setColor(Color.rgb(0xd2, 0xd2, 0xd2));
		// The line width scales with text size but is at least 1 pixel.
		mLinePaint.setStrokeWidth(Math.max(1, textSize / 16));
	}

	/** 设置数据，null视为空列表；选中项回到第一项 */
	public void setData(ArrayList<String> data) {
		stopSettle();
		// The caller's list is stored itself, so later changes to it show on the next draw.
		mData = data == null ? new ArrayList<String>() : data;
		mSelected = 0;
		mOffset = 0;
		invalidate();
	}

	/** 选中第index项(不回调监听器) */
	public void setDefault(int index) {
		if (index >= 0 && index < mData.size()) {
			stopSettle();
			mSelected = index;
			mOffset = 0;
			invalidate();
		}
	}

	/** 选中项的文字，没有数据时为"" */
	public String getSelectedText() {
		return mSelected < mData.size() ? mData.get(mSelected) : "";
	}

	public void setOnSelectListener(OnSelectListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for five rows of height, cut down to the parent's limit when one applies.
		int height = resolveSize((int) (mItemHeight * VISIBLE_ITEMS), heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		canvas.drawLine(0, centerY - mItemHeight / 2, getWidth(), centerY - mItemHeight / 2, mLinePaint);
		canvas.drawLine(0, centerY + mItemHeight / 2, getWidth(), centerY + mItemHeight / 2, mLinePaint);
		// One row beyond each visible edge is drawn so rows sliding in during a drag appear; with
		// 5 rows, half is 3 and indices selected-3 to selected+3 are drawn.
		int half = VISIBLE_ITEMS / 2 + 1;
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		for (int i = -half; i <= half; i++) {
			int index = mSelected + i;
			if (index < 0 || index >= mData.size())
				continue;
			float y = centerY + i * mItemHeight + mOffset;
			// The fade grows with distance from the center: with half at 3 it is complete at 2.5
			// rows, where alpha falls to 255*0.3, which truncates to 76.
			float distance = Math.min(1f, Math.abs(y - centerY) / (mItemHeight * (half - 0.5f)));
			mTextPaint.setColor(i == 0 ? Color.rgb(0x33, 0x33, 0x33) : Color.rgb(0x99, 0x99, 0x99));
			mTextPaint.setAlpha((int) (255 * (1 - 0.7f * distance)));
			// Subtracting the mean of ascent and descent centers the glyphs vertically on y.
			canvas.drawText(mData.get(index), centerX, y - (fm.ascent + fm.descent) / 2, mTextPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no data, touches are still consumed but do nothing, and no callbacks fire.
		if (mData.isEmpty())
			return true;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			stopSettle();
			mLastY = event.getY();
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy(event.getY() - mLastY);
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			settle();
			break;
		}
		return true;
	}

	/** 内容移动dy像素，越过半行时换选中项 */
	private void scrollBy(float dy) {
		int old = mSelected;
		mOffset += dy;
		// Example with a 50-pixel row: the offset grows to 30, past 25, so the selection moves up
		// one and the offset becomes -20, which keeps the same content on screen.
		while (mOffset > mItemHeight / 2 && mSelected > 0) {
			mSelected--;
			mOffset -= mItemHeight;
		}
		while (mOffset < -mItemHeight / 2 && mSelected < mData.size() - 1) {
			mSelected++;
			mOffset += mItemHeight;
		}
		// 两端不能拖出半行以外
		mOffset = Math.max(-mItemHeight / 2, Math.min(mItemHeight / 2, mOffset));
		// Only one selecting call is made per move, even when several rows were crossed.
		if (old != mSelected && mListener != null) {
			mListener.selecting(mSelected, getSelectedText());
		}
		invalidate();
	}

	/** 滚回选中项的位置，停稳后回调endSelect */
	private void settle() {
		mSettle = ValueAnimator.ofFloat(mOffset, 0);
		mSettle.setDuration(150);
		mSettle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mOffset = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mSettle.addListener(new AnimatorListenerAdapter() {
			// Cancellation is tracked because onAnimationEnd also runs after cancel, and endSelect
			// must fire only for a settle that finished.
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mSettle = null;
				if (!cancelled && mListener != null) {
					mListener.endSelect(mSelected, getSelectedText());
				}
			}
		});
		mSettle.start();
	}

	private void stopSettle() {
		if (mSettle != null) {
			mSettle.cancel();
			mSettle = null;
		}
	}
}
