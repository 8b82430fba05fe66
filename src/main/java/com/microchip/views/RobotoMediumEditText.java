package com.microchip.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.calrotec.bleanalyser.R;

/**
 * A number field in the Roboto Medium font with a time unit (1 seconds, 2 milliseconds) shown as
 * its right-hand icon. The limits are only kept with the field: the screen checks the value
 * against its own ranges when it sends it, and typing is never blocked.
 */
public class RobotoMediumEditText extends AppCompatEditText {

    public static final int UNIT_SECONDS = 1;
    public static final int UNIT_MILLISECONDS = 2;

    private boolean mValidation = false;
    private int mMinValue = 0;
    private int mMaxValue = Integer.MAX_VALUE;
    private int mUnitType = UNIT_MILLISECONDS;

    public RobotoMediumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf"));
        // The unit icon must be there from the start: the screen measures it on every touch.
        setUnitDrawable(mUnitType);
    }

    public void enableValidation(boolean enable) {
        mValidation = enable;
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
    }

    /**
     * @param unitType 1 seconds; 2, or any other value, milliseconds
     */
    public void setTimeUnit(int unitType) {
        mUnitType = unitType == UNIT_SECONDS ? UNIT_SECONDS : UNIT_MILLISECONDS;
    }

    public int getmUnitType() {
        return mUnitType;
    }

    /**
     * The number typed, 0 when the field is empty or holds no number.
     */
    public int getFinalValue() {
        try {
            return Integer.parseInt(getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Shows the icon of the unit (1 seconds, otherwise milliseconds) on the right of the field.
     */
    public void setUnitDrawable(int unitType) {
        int icon = unitType == UNIT_SECONDS ? R.drawable.ic_unit_seconds : R.drawable.ic_unit_milliseconds;
        setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
    }
}
