package com.melverex.client.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws its text in the app's label font (condensed sans-serif, bold), used for
 * the "Play Ad" / "Stop Ad" label of the ad screen.
 */
public class CustomFontTextView extends TextView {

	private static final String FONT_FAMILY = "sans-serif-condensed";

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the XML-inflation constructor exists. If the device lacks this family,
		// Typeface.create falls back to the default family.
		setTypeface(Typeface.create(FONT_FAMILY, Typeface.BOLD));
	}
}
