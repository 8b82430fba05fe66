package com.calrotec.beacon.customcontrols;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A popover laid over the radar; dismissing it takes it off its parent.
 */
public class PopoverView extends RelativeLayout {

    public PopoverView(Context context) {
        super(context);
    }

    public void dissmissPopover(boolean animated) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
