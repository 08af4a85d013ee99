/*
 * Draws its text with a white bold outline behind it so the text stays readable over a map. onDraw
 * replaces the normal TextView drawing and paints the whole string on one line at the padding
 * position. It draws the stroked outline first, then the view's own paint in the current text
 * colour on top.
 */
package com.ralvovex.android.spritezero.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The control that is used to display the text on the map
 */
public class CtrlTextViewOnMap extends TextView
{
	private Paint outlineTextPaint;
	private Paint foregroundPaint;

	
	public CtrlTextViewOnMap(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Initialize();
	}
	
	protected void Initialize()
	{
		setTextColor(Color.BLACK);
	}
	
	protected void onDraw(Canvas canvas)
	{
		// Outline before fill, so the fill covers the inner half of the 4-pixel stroke. The
		// baseline is paddingTop minus ascent, and ascent is negative, so the glyph tops sit at
		// the top padding.
		canvas.drawText(getText().toString(), getPaddingLeft(),
				getPaddingTop() - getPaint().ascent(), getOutlineTextPaint());
		canvas.drawText(getText().toString(), getPaddingLeft(),
				getPaddingTop() - getPaint().ascent(), getForegroundPaint());
	}

	private Paint getForegroundPaint()
	{
		// Reuses the view's own paint, so the font and size set on the view apply, and only the
		// colour is reset to the current text colour.
		foregroundPaint = getPaint();
		foregroundPaint.setColor(getCurrentTextColor());
		return foregroundPaint;
	}

	private Paint getOutlineTextPaint()
	{
		// Created once on first draw, so its text size is the one in effect at that moment.
		if (outlineTextPaint == null)
		{
			outlineTextPaint = new Paint();
			outlineTextPaint.setAntiAlias(true);
			outlineTextPaint.setTextSize(getTextSize());
			outlineTextPaint.setColor(0xFFFFFFFF);
			outlineTextPaint.setStyle(Style.STROKE);
			outlineTextPaint.setStrokeWidth(4.0f);
			outlineTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		}
		return outlineTextPaint;
	}
}
