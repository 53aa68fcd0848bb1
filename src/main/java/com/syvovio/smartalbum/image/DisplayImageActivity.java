package com.syvovio.smartalbum.image;

/**
 * Holds the touch callbacks of the zoomable image (ZoomImageView.setOnViewTouchListener), which
 * the story image viewer (storysquare.DisplayImageActivity) implements.
 */
public class DisplayImageActivity {

	/** 触摸回调 */
	public interface OnViewTouchListener {
		void onTouchDown(float x, float y);

		void onSingleTouch();

		void onDoubleTouch();
	}
}
