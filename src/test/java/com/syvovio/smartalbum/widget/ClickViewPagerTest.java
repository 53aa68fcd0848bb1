/*
 * A single Robolectric test checks that ClickViewPager treats a drag released close to where it
 * began as a click while the pager still settles. The pager gets two plain views through
 * MyPagerAdapter and is laid out at 400×400 inside two FrameLayouts. A page-change listener
 * records scroll states and a click listener counts clicks. Touch events go straight to
 * dispatchTouchEvent with timestamps 20 ms apart.
 */
package com.syvovio.smartalbum.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClickViewPagerTest {

    @Test
    public void aDragReleasedNearItsStartIsAClickAndThePagerSettles() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClickViewPager pager = new ClickViewPager(activity);
        pager.setAdapter(new MyPagerAdapter(Arrays.asList(new View(activity), new View(activity))));
        FrameLayout inner = new FrameLayout(activity);
        inner.addView(pager, new FrameLayout.LayoutParams(400, 400));
        FrameLayout outer = new FrameLayout(activity);
        outer.addView(inner);
        activity.setContentView(outer);
        // Idling runs the layout pass, so the pager has its 400 px size before any touch arrives.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> states = new ArrayList<>();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
                states.add(state);
            }
        });
        int[] clicks = { 0 };
        pager.setOnClickListener(v -> clicks[0]++);

        // out 60 px towards the first page's edge, so the pager drags, and back to 5 px past the start
        long t = SystemClock.uptimeMillis();
        // The drag begins at x = 200.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 230, 200, 0));
        // At 260 the finger is 60 px from the start, far enough for the pager to start dragging.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 260, 200, 0));
        // Back at 195, the finger is 5 px from where it went down.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 195, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 195, 200, 0));

        // The first state recorded shows that the move did start a drag.
        assertEquals(ViewPager.SCROLL_STATE_DRAGGING, (int) states.get(0));
        // The looper is not idled after the up event, so the pager is still settling when checked.
        assertEquals(ViewPager.SCROLL_STATE_SETTLING, (int) states.get(states.size() - 1));
        // Exactly one click is counted despite the drag.
        assertEquals(1, clicks[0]);
    }
}
