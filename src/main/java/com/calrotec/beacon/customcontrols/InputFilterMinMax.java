package com.calrotec.beacon.customcontrols;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the whole resulting text is an integer between min and max, so a
 * field holding it always parses. Deleting everything is allowed.
 */
public class InputFilterMinMax implements InputFilter {

    private int mMin, mMax;

    public InputFilterMinMax(int min, int max) {
        this.mMin = min;
        this.mMax = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            int input = Integer.parseInt(result);
            if (input >= mMin && input <= mMax) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: rejected below
        }
        return "";
    }
}
