package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.content.res.TypedArray;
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

import com.syvovio.smartalbum.R;

/**
 * ViewPager的标签栏：每页一个标签(文字取自adapter的getPageTitle)，点击切换页面，
 * 当前页下方画指示条，翻页时指示条跟随滑动。外观由psts*属性设置。
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private LinearLayout mTabsContainer;
	private ViewPager mPager;
	private int mTabCount;
	private int mCurrentPosition = 0;
	private float mCurrentOffset = 0f;

	private int mTabWidth;
	private int mTextColor = Color.rgb(0x66, 0x66, 0x66);
	private int mSelectedTextColor;
	private int mIndicatorColor;
	private int mUnderlineColor;
	private int mDividerColor;
	private int mIndicatorHeight;
	private int mUnderlineHeight;
	private int mDividerPadding;
	private int mTabPadding;
	private int mIndicatorPadding;
	private int mScrollOffset;
	private int mTabBackground;
	private boolean mShouldExpand;
	private boolean mTextAllCaps;
	private int mTabTextSize;

	private final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
		mTabWidth = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabWidth, 0);
		mIndicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor,
				Color.rgb(0xff, 0x66, 0x66));
		mSelectedTextColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsSelectedTabTextColor,
				mIndicatorColor);
		mUnderlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor,
				Color.rgb(0xe5, 0xe5, 0xe5));
		mDividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, Color.TRANSPARENT);
		mIndicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, dp(2));
		mUnderlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, dp(1));
		mDividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, dp(12));
		mTabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, dp(16));
		mIndicatorPadding = a.getDimensionPixelSize(
				R.styleable.PagerSlidingTabStrip_pstsIndicatorPaddingLeftRight, 0);
		mScrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, dp(52));
		mTabBackground = a.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, 0);
		mShouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, false);
		mTextAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, false);
		mTabTextSize = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabTextSize,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
						getResources().getDisplayMetrics()));
		a.recycle();
		mDividerPaint.setStrokeWidth(dp(1));
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/** 绑定ViewPager(须已设置adapter)，按页面重建标签 */
	public void setViewPager(ViewPager pager) {
		mPager = pager;
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mCurrentPosition = position;
				mCurrentOffset = positionOffset;
				if (position < mTabsContainer.getChildCount()) {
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
		mTabsContainer.removeAllViews();
		mTabCount = mPager.getAdapter().getCount();
		for (int i = 0; i < mTabCount; i++) {
			CharSequence title = mPager.getAdapter().getPageTitle(i);
			TextView tab = new TextView(getContext());
			tab.setText(title == null ? "" : (mTextAllCaps ? title.toString().toUpperCase() : title));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTabTextSize);
			tab.setPadding(mTabPadding, 0, mTabPadding, 0);
			if (mTabBackground != 0)
				tab.setBackgroundResource(mTabBackground);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			LinearLayout.LayoutParams lp;
			if (mShouldExpand) {
				lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
			} else {
				lp = new LinearLayout.LayoutParams(mTabWidth > 0 ? mTabWidth : LayoutParams.WRAP_CONTENT,
						LayoutParams.MATCH_PARENT);
			}
			mTabsContainer.addView(tab, lp);
		}
		mCurrentPosition = mPager.getCurrentItem();
		updateTabStyles(mCurrentPosition);
	}

	private void updateTabStyles(int selected) {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			((TextView) mTabsContainer.getChildAt(i)).setTextColor(i == selected ? mSelectedTextColor
					: mTextColor);
		}
	}

	private void scrollToChild(int position, int offset) {
		if (mTabCount == 0)
			return;
		int newScrollX = mTabsContainer.getChildAt(position).getLeft() + offset;
		if (position > 0 || offset > 0) {
			newScrollX -= mScrollOffset;
		}
		scrollTo(newScrollX, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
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
				left = mCurrentOffset * next.getLeft() + (1f - mCurrentOffset) * left;
				right = mCurrentOffset * next.getRight() + (1f - mCurrentOffset) * right;
			}
			mRectPaint.setColor(mIndicatorColor);
			canvas.drawRect(left + mIndicatorPadding, height - mIndicatorHeight,
					right - mIndicatorPadding, height, mRectPaint);
		}
		// 分隔线
		mDividerPaint.setColor(mDividerColor);
		for (int i = 0; i < mTabCount - 1; i++) {
			View tab = mTabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), mDividerPadding, tab.getRight(), height - mDividerPadding,
					mDividerPaint);
		}
	}
}
