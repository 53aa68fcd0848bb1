/*
 * Shows a drawable fitted and centered, with pinch zoom, double-tap zoom, and panning when zoomed.
 * The drawn matrix is mBaseMatrix (fit-center for the current size and drawable) followed by
 * mSuppMatrix (user zoom and pan). applyMatrix combines the two and adds a translation to
 * mSuppMatrix that keeps the image within the view. Touch events feed a scale detector and a
 * gesture detector, whose callbacks change mSuppMatrix and then call applyMatrix.
 */
package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片：居中适应显示，双指缩放，双击在原始大小与2倍之间切换，放大后可拖动。
 * 按下、单击、双击通过OnViewTouchListener通知。
 */
public class ZoomImageView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	/** 触摸回调 */
	public interface OnViewTouchListener {
		void onTouchDown(float x, float y);

		void onSingleTouch();

		void onDoubleTouch();
	}

	private OnViewTouchListener mListener;
	private final Matrix mBaseMatrix = new Matrix();
	/**
	 * Holds only user zoom and pan; its X scale is the zoom level read by getScale, where 1 means
	 * fitted.
	 */
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				if (mListener != null)
					mListener.onTouchDown(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mListener != null)
					mListener.onSingleTouch();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The 1.01 margin absorbs float error: any zoom above fitted returns to 1, and
				// otherwise the image goes to 2.
				float target = getScale() > 1.01f ? 1f : DOUBLE_TAP_SCALE;
				zoomTo(target, e.getX(), e.getY());
				if (mListener != null)
					mListener.onDoubleTouch();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// At fitted scale, drags do nothing here, which leaves horizontal swipes to the
				// parent.
				if (getScale() > 1.01f) {
					mSuppMatrix.postTranslate(-dx, -dy);
					applyMatrix();
				}
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = getScale();
						float factor = detector.getScaleFactor();
						// The scale is clamped to 1..4: at scale 3.5, a factor of 1.5 gives 5.25,
						// which is cut to 4, so postScale applies 4/3.5.
						float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
						mSuppMatrix.postScale(target / scale, target / scale, detector.getFocusX(),
								detector.getFocusY());
						applyMatrix();
						return true;
					}
				});
	}

	public void setOnViewTouchListener(OnViewTouchListener listener) {
		mListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView的构造函数也会调用这里(android:src)，此时矩阵还未创建
		if (mSuppMatrix != null) {
			// A new drawable resets user zoom and pan before it is fitted.
			mSuppMatrix.reset();
			updateBaseMatrix();
		}
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		// A size change refits the base matrix while keeping the user's zoom.
		if (changed && mSuppMatrix != null)
			updateBaseMatrix();
		return changed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// 放大时由本控件处理拖动，不让ViewPager翻页
		if (getParent() != null) {
			// Disallowing during multi-touch as well keeps the parent out of a pinch that starts
			// at fitted scale.
			getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f || event.getPointerCount() > 1);
		}
		return true;
	}

	/**
	 * Reads the zoom from mSuppMatrix alone; it only ever receives uniform scales and
	 * translations, so MSCALE_X is the zoom.
	 */
	private float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoomTo(float target, float x, float y) {
		float scale = getScale();
		// Scaling by target/scale about the tap point lands exactly on target: from scale 2, a
		// target of 1 applies 0.5.
		mSuppMatrix.postScale(target / scale, target / scale, x, y);
		applyMatrix();
	}

	/** 居中适应控件大小 */
	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		mBaseMatrix.reset();
		// Without a drawable, a laid-out size, or an intrinsic size, the base matrix stays the
		// identity.
		if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	/** 合成矩阵，并把图片限制在控件内(小于控件时居中) */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d != null) {
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mSuppMatrix);
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mDrawMatrix.mapRect(rect);
			int w = getWidth() - getPaddingLeft() - getPaddingRight();
			int h = getHeight() - getPaddingTop() - getPaddingBottom();
			float dx = 0, dy = 0;
			// Example with w at 400: a 300-wide image moves by 50 minus its left edge to be
			// centered, and a 600-wide image with left at 20 moves by -20 so no gap shows on the
			// left.
			if (rect.width() <= w) {
				dx = (w - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < w) {
				dx = w - rect.right;
			}
			if (rect.height() <= h) {
				dy = (h - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < h) {
				dy = h - rect.bottom;
			}
			// The correction goes into mSuppMatrix so later gestures start from the clamped
			// position, and then the draw matrix is recombined.
			mSuppMatrix.postTranslate(dx, dy);
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mSuppMatrix);
		} else {
			mDrawMatrix.reset();
		}
		setImageMatrix(mDrawMatrix);
	}
}
