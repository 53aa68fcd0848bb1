/*
 * A ViewPager that catches IllegalArgumentException from the superclass's touch handling and
 * reports the event as not handled.
 */
package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 承载ZoomImageView的ViewPager。双指缩放时ViewPager会因触点索引越界抛出
 * IllegalArgumentException，这里吞掉该异常。
 */
public class ZoomViewPager extends ViewPager {

	public ZoomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Not intercepting lets the child view keep receiving the event.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// The event is reported as unconsumed instead of crashing.
			return false;
		}
	}
}
