package com.microchip.views;

import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The grid takes as many columns as android:columnWidth fits in its width, at least one. */
@RunWith(RobolectricTestRunner.class)
public class AutofitRecyclerViewTest {

    private static int spansAt(AutofitRecyclerView view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    public void columnsFollowTheMeasuredWidth() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.columnWidth, "300px").build();
        AutofitRecyclerView grid = new AutofitRecyclerView(RuntimeEnvironment.getApplication(), attrs);
        assertEquals(3, spansAt(grid, 1080));
        assertEquals(1, spansAt(grid, 200));

        assertEquals(1, spansAt(new AutofitRecyclerView(RuntimeEnvironment.getApplication()), 1080));
    }
}
