package com.microchip.animations;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the device list. DefaultItemAnimator already fades an added row in (alpha 0
 * to 1); this one gives the fade a longer duration and keeps RSSI refreshes of a row unanimated.
 */
public class FadeInAnimator extends DefaultItemAnimator {

    private static final long FADE_DURATION = 400;

    public FadeInAnimator() {
        setAddDuration(FADE_DURATION);
        setSupportsChangeAnimations(false);
    }
}
