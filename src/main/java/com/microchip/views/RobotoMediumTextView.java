/*
 * A TextView that swaps its typeface for the Roboto Medium font loaded from the app's assets, in
 * both inflation constructors.
 */
package com.microchip.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoMediumTextView extends TextView 
{
	public RobotoMediumTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		style(context);
	}

	public RobotoMediumTextView(Context context, AttributeSet attrs, int defStyleAttr) 
	{
		super(context, attrs, defStyleAttr);
		style(context);
	}

	

	private void style(Context context)
	{
		// The font is loaded again for each view instance, and the path is relative to the assets
		// folder.
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		this.setTypeface(font);
	}
}
