package com.calrotec.beacon.customcontrols;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Sections flattened into one list: each section's header (where it has one), then its rows. */
@RunWith(RobolectricTestRunner.class)
public class CalrotecListViewAdapterTest {

    private static List<Object> flatten(boolean[] headers, int[] rows) {
        CalrotecListViewAdapter adapter = new CalrotecListViewAdapter();
        adapter.setListDataModel(new CalrotecListViewAdapter.ListDataModel() {
            public int getNumberOfSections() { return rows.length; }
            public int RowsForSection(int section) { return rows[section]; }
            public boolean isSectionHavingHeaderView(int section) { return headers[section]; }
            public View viewForSectionHeader(int section, View convertView) { return tagged("H" + section); }
            public View viewAtSectionRow(int section, int row, View convertView) { return tagged(section + "." + row); }
        });
        List<Object> shown = new ArrayList<>();
        for (int i = 0, n = adapter.getCount(); i < n; i++) shown.add(adapter.getView(i, null, null).getTag());
        return shown;
    }

    private static View tagged(String tag) {
        View v = new View(RuntimeEnvironment.getApplication());
        v.setTag(tag);
        return v;
    }

    @Test
    public void eachPositionShowsItsSectionsHeaderOrRow() {
        assertEquals(Arrays.asList("0.0", "0.1", "H1", "1.0", "1.1", "1.2", "H2"),
                flatten(new boolean[]{false, true, true}, new int[]{2, 3, 0}));
        assertEquals(Arrays.asList("H0", "0.0", "1.0", "1.1", "H2", "2.0"),
                flatten(new boolean[]{true, false, true}, new int[]{1, 2, 1}));
    }
}
