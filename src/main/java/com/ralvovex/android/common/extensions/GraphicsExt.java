/*
 * Measures the pixel width a string would take at a TextView's text size.
 */
package com.ralvovex.android.common.extensions;

import android.content.Context;
import android.graphics.Paint;
import android.widget.TextView;

public class GraphicsExt {

	static Paint paint = new Paint();
	
	public static int getTextWidth(Context context, TextView textview, String text) {

		float textSize = textview.getTextSize();

		// One static Paint is reused and only its text size is set, so the view's typeface is not
		// applied; the width is truncated to an int.
		paint.setTextSize(textSize);
		int width = (int)paint.measureText(text);
		
		return width;
	}
}
