package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syvovio.smartalbum.R;

/**
 * 按形状裁剪显示的ImageView(头像)。属性shape：0圆形(默认)，1圆角矩形，2矩形。
 * svg_raw_resource(SVG轮廓)在这里不解析，按圆形显示。
 */
public class CustomShapeImageView extends ImageView {

	public static final int SHAPE_CIRCLE = 0;
	public static final int SHAPE_ROUNDED = 1;
	public static final int SHAPE_RECTANGLE = 2;

	private int mShape = SHAPE_CIRCLE;
	private final Path mClip = new Path();

	public CustomShapeImageView(Context context) {
		super(context);
	}

	public CustomShapeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomShapeImageView);
		mShape = a.getInt(R.styleable.CustomShapeImageView_shape, SHAPE_CIRCLE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mShape == SHAPE_RECTANGLE) {
			super.onDraw(canvas);
			return;
		}
		int w = getWidth();
		int h = getHeight();
		mClip.reset();
		if (mShape == SHAPE_ROUNDED) {
			float r = Math.min(w, h) / 8f;
			mClip.addRoundRect(0, 0, w, h, r, r, Path.Direction.CW);
		} else {
			mClip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		}
		int save = canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
