/*
 * Builds one TextView tab per ViewPager page in a horizontally scrolling row and draws an
 * underline plus a moving indicator. setViewPager registers a page-change listener and then builds
 * the tabs. The listener's scroll callback stores the current page and fraction, scrolls the row
 * and redraws, while page selection recolors the tabs. onDraw reads the stored position and offset
 * to place the indicator. The pager must already have its adapter, because tab building reads its
 * count and titles.
 */
package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager的标签栏：每页一个标签(文字取自adapter的getPageTitle)，点击切换页面，
 * 当前页下方画指示条，翻页时指示条跟随滑动。
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private LinearLayout mTabsContainer;
	private ViewPager mPager;
	private int mTabCount;
	/**
	 * The page index and the fraction (0 to 1) of the swipe toward the next page, set by
	 * onPageScrolled and read by onDraw.
	 */
	private int mCurrentPosition = 0;
	private float mCurrentOffset = 0f;

	private int mTextColor = Color.rgb(0x66, 0x66, 0x66);
	private int mIndicatorColor = Color.rgb(0xff, 0x66, 0x66);
	private int mUnderlineColor = Color.rgb(0xe5, 0xe5, 0xe5);
	private int mIndicatorHeight;
	private int mUnderlineHeight;
	private int mTabPadding;
	/**
	 * Pixels to the left of the current tab that stay in view when the row scrolls to it.
	 */
	private int mScrollOffset;
	private int mTabTextSize;

	private final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		// A ViewGroup skips onDraw by default; without this line the underline and indicator would
		// not be drawn.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mIndicatorHeight = dp(2);
		mUnderlineHeight = dp(1);
		mTabPadding = dp(16);
		mScrollOffset = dp(52);
		// The size is already in pixels and is later applied with COMPLEX_UNIT_PX, so it is not
		// scaled twice.
		mTabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
				getResources().getDisplayMetrics());
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/** 绑定ViewPager(须已设置adapter)，按页面重建标签 */
	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mCurrentPosition = position;
				mCurrentOffset = positionOffset;
				if (position < mTabsContainer.getChildCount()) {
					// The scroll follows the swipe: at offset 0.5 over a 200-pixel tab, the row
					// scrolls 100 pixels past that tab's left edge.
					scrollToChild(position, (int) (positionOffset
							* mTabsContainer.getChildAt(position).getWidth()));
				}
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				updateTabStyles(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		notifyDataSetChanged();
	}

	private void notifyDataSetChanged() {
		// Old tabs are removed first, so repeated calls do not duplicate them.
		mTabsContainer.removeAllViews();
		mTabCount = mPager.getAdapter().getCount();
		for (int i = 0; i < mTabCount; i++) {
			CharSequence title = mPager.getAdapter().getPageTitle(i);
			TextView tab = new TextView(getContext());
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTabTextSize);
			tab.setPadding(mTabPadding, 0, mTabPadding, 0);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT));
		}
		// The initial selection is read from the pager, because no onPageSelected call arrives for
		// it.
		mCurrentPosition = mPager.getCurrentItem();
		updateTabStyles(mCurrentPosition);
	}

	private void updateTabStyles(int selected) {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			((TextView) mTabsContainer.getChildAt(i)).setTextColor(i == selected ? mIndicatorColor
					: mTextColor);
		}
	}

	private void scrollToChild(int position, int offset) {
		if (mTabCount == 0)
			return;
		int newScrollX = mTabsContainer.getChildAt(position).getLeft() + offset;
		// At the first tab with no swipe the row scrolls to 0; in every other case mScrollOffset
		// is subtracted, so the current tab does not sit flush with the left edge.
		if (position > 0 || offset > 0) {
			newScrollX -= mScrollOffset;
		}
		scrollTo(newScrollX, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// In edit mode, or before any tabs exist, only the default drawing happens.
		if (isInEditMode() || mTabCount == 0)
			return;
		int height = getHeight();
		// 底线
		mRectPaint.setColor(mUnderlineColor);
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);
		// 指示条，翻页时在当前与下一个标签之间插值
		View current = mTabsContainer.getChildAt(mCurrentPosition);
		if (current != null) {
			float left = current.getLeft();
			float right = current.getRight();
			if (mCurrentOffset > 0f && mCurrentPosition < mTabCount - 1) {
				View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
				// This is a linear mix of the two tabs' edges: offset 0.25 between lefts 0 and 200
				// puts the indicator's left edge at 50.
				left = mCurrentOffset * next.getLeft() + (1f - mCurrentOffset) * left;
				right = mCurrentOffset * next.getRight() + (1f - mCurrentOffset) * right;
			}
			mRectPaint.setColor(mIndicatorColor);
			canvas.drawRect(left, height - mIndicatorHeight, right, height, mRectPaint);
		}
	}
}
