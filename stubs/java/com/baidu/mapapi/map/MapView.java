package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;

/**
 * Stand-in: the Baidu map SDK's map view (inflatable from a layout). It draws a plain map ground
 * with the markers' images where the projection puts them, loads once it is attached to a window,
 * and turns taps into marker clicks. SDKInitializer.initialize must have run, as with the SDK.
 */
public class MapView extends View {
    private final BaiduMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean scaleControl = true;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (SDKInitializer.getContext() == null) {
            throw new IllegalStateException("SDKInitializer.initialize(Context) has not been called");
        }
        map = new BaiduMap(this);
        setClickable(true);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showScaleControl(boolean show) {
        scaleControl = show;
        invalidate();
    }

    /** The map view draws no zoom controls. */
    public void showZoomControls(boolean show) {
    }

    /** This map view holds no native resources, so the lifecycle calls have nothing to do. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                map.onLoaded();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.width = w;
        map.height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift of a touch is used, as a tap on a marker; drags and pinches neither pan
        // nor zoom the map here, unlike the SDK's map view, which moves and zooms its camera with
        // these gestures.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.onTap(event.getX(), event.getY());
            performClick();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(236, 232, 222));
        Projection projection = map.getProjection();
        for (Marker m : map.markers()) {
            if (m.icon != null) {
                Point p = projection.toScreenLocation(m.position);
                canvas.drawBitmap(m.icon.bitmap, p.x - m.icon.bitmap.getWidth() / 2f, p.y - m.icon.bitmap.getHeight(), null);
            }
        }
        // The scale bar is a fixed 60 dp line whatever the zoom, unlike the SDK's scale control,
        // which labels a distance that follows the zoom.
        if (scaleControl) {
            paint.setColor(Color.DKGRAY);
            paint.setStrokeWidth(2 * map.density);
            float y = getHeight() - 12 * map.density;
            canvas.drawLine(12 * map.density, y, 72 * map.density, y, paint);
        }
    }
}
