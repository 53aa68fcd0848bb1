package com.syvovio.smartalbum.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.syvovio.smartalbum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Drags a wheel by a number of rows (positive: towards earlier entries) and lets it settle. */
    private static void drag(WheelView wheel, float rows) {
        float step = wheel.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x,
                    y + rows * step * i / 4, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + rows * step, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void addressDialogPicksProvinceCityAndAreaFromTheAsset() {
        String[][] picked = new String[2][];
        AddressDialog dialog = new AddressDialog(activity, (address, id) -> {
            picked[0] = address;
            picked[1] = id;
        });
        dialog.show();
        int[] idx = dialog.getIndexs("四川", "绵阳市", "游仙区");
        assertArrayEquals(new int[] {3, 1, 1}, idx);
        dialog.setWheelData(idx[0], idx[1], idx[2]);
        shadowOf(Looper.getMainLooper()).idle();

        WheelView province = (WheelView) dialog.findViewById(R.id.id_province);
        WheelView city = (WheelView) dialog.findViewById(R.id.id_city);
        WheelView area = (WheelView) dialog.findViewById(R.id.id_area);
        assertEquals("游仙区", area.getSelectedText());
        // One row back from 四川 is 广东: its first city and that city's first area follow.
        drag(province, 1);
        assertEquals("广东", province.getSelectedText());
        assertEquals("广州市", city.getSelectedText());
        assertEquals("越秀区", area.getSelectedText());
        drag(city, -1);
        assertEquals("福田区", area.getSelectedText());

        dialog.findViewById(R.id.btn_confirm).performClick();
        assertArrayEquals(new String[] {"广东", "深圳市", "福田区"}, picked[0]);
        assertArrayEquals(new String[] {"19", "291", "3060"}, picked[1]);
        assertFalse(dialog.isShowing());
        assertNull(dialog.getCityID("不存在"));
    }
}
