/*
 * An ImageView that drops to half opacity when a touch goes down on it and returns to full opacity
 * on release.
 */
package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PressTranslucentImageView extends ImageView {

    public PressTranslucentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressTranslucentImageView(Context context) {
        super(context);
    }

    public PressTranslucentImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setAlpha(0.5f);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setAlpha(1f);
        }
        // The base handling still runs and its result is returned, so clicks and long presses
        // behave as on a plain ImageView.
        return super.onTouchEvent(event);
    }
}
