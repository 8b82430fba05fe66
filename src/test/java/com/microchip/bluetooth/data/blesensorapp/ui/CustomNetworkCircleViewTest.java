package com.microchip.bluetooth.data.blesensorapp.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The network view: a tap toggles one circle and reports 0 for the centre, 1..N for the devices, -1 for none. */
@RunWith(RobolectricTestRunner.class)
public class CustomNetworkCircleViewTest {

    private final List<Integer> reported = new ArrayList<>();
    private CustomNetworkCircleView view;

    private boolean tap(float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        boolean handled = view.onTouchEvent(e);
        e.recycle();
        return handled;
    }

    @Test
    public void tapsSelectAndDeselectTheCentreAndTheDevices() {
        view = new CustomNetworkCircleView(RuntimeEnvironment.getApplication());
        view.setSmallCircleText(Arrays.asList("A", "B", "C", "D"));
        view.setOnCircleSelectedListener(reported::add);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1080);
        view.draw(new Canvas(Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888)));

        // centre (540,540) r 135; devices 463 px out: A right, B below
        tap(540, 540);
        tap(600, 600);
        tap(1003, 540);
        tap(540, 1003);
        tap(560, 990);
        assertEquals(Arrays.asList(0, -1, 1, 2, -1), reported);

        assertFalse(tap(5, 5));
        assertEquals(5, reported.size());
    }
}
