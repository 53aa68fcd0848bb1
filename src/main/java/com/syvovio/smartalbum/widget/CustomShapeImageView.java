/*
 * Draws the image clipped to a circle that is rebuilt on every onDraw, then restores the canvas so
 * later drawing is unclipped.
 */
package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 裁成圆形显示的ImageView(头像)。
 */
public class CustomShapeImageView extends ImageView {

	private final Path mClip = new Path();

	public CustomShapeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		mClip.reset();
		// The radius is half the shorter side, so a 100x60 view clips to radius 30 centered at
		// (50,30).
		mClip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
