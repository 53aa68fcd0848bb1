/*
 * Draws the scanner overlay: a dim mask over the whole view except a centred square, then a
 * stroked border around that square. The square's size and place are worked out again from the
 * view size on every draw.
 */
package com.syvovio.smartalbum.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.syvovio.smartalbum.R;

/**
 * 扫描框: 预览之上的半透明遮罩, 中间留出方形取景框
 */
public class ViewfinderView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// The square side is five eighths of the shorter view edge. Example: for 1080x1920, side =
		// 1080*5/8 = 675, left = (1080-675)/2 = 202, top = (1920-675)/2 = 622, with integer
		// division dropping the halves.
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(R.color.viewfinder_mask));
		// Four rectangles cover the top band, the left and right strips beside the square, and the
		// bottom band, leaving the square clear.
		canvas.drawRect(0, 0, width, top, paint);
		canvas.drawRect(0, top, left, top + side, paint);
		canvas.drawRect(left + side, top, width, top + side, paint);
		canvas.drawRect(0, top + side, width, height, paint);
		paint.setStyle(Paint.Style.STROKE);
		// The 4-pixel stroke is centred on the square's edge, so half of it overlaps the mask.
		paint.setStrokeWidth(4);
		paint.setColor(getResources().getColor(R.color.viewfinder_frame));
		canvas.drawRect(left, top, left + side, top + side, paint);
	}
}
