/*
 * Draws a filled pie chart from a list of items, each giving a colour and a fraction of the full
 * circle. The pie is a square fitted to the view's width inside its padding. In mirror mode it
 * starts at the left and draws the items, then the same items again in reverse order, so the
 * second half reflects the first. Drawing errors are logged and broadcast instead of thrown.
 */
package com.ralvovex.android.spritezero.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.List;

/**
 *
 * An instance of this class can be used to represent information using a pie graph
 * It can also be mirrored
 */
public class CtrlPie extends View
{
	private List<CtrlPieItem>	_pieItems;
	private Paint				_piePaint;
	private RectF				_oval;
	private float				_start;
	private float				_sweep;
	private boolean				_isMirror;
	
	public CtrlPie(Context context, List<CtrlPieItem> pieItems, boolean isMirror)
	{
		super(context);
		try
		{
			_pieItems = pieItems;
			_piePaint = new Paint();
			_piePaint.setAntiAlias(true);
			_piePaint.setStyle(Paint.Style.FILL);
			// The start colour is replaced by each item's own colour before any arc is drawn.
			_piePaint.setColor(0x88FF0400);
			_isMirror = isMirror;
		}
		catch (Exception e)
		{
			CLogger.getInstance(getContext()).logError("Exception caught", e); //$NON-NLS-1$
			AppUIUtils.sendExceptionBroadcast(getContext(), true,
					getClass().getName());
		}
	}
	
	protected void onDraw(Canvas canvas)
	{
		try 
		{

			// Height is derived from width, so the oval is always a square. For width 200 and
			// padding 10 on every side, it spans (10,10) to (190,190).
			_oval = new RectF(getPaddingLeft(), getPaddingTop(), getWidth()
					- getPaddingRight(), getWidth() - getPaddingRight()
					- getPaddingLeft() + getPaddingTop());

			if (_isMirror)
			{
				// Android measures angles clockwise from three o'clock, so -180 starts at nine
				// o'clock and -90 at twelve.
				_start = -180;
			}
			else
			{
				_start = -90;
			}
			for (int i = 0; i < _pieItems.size(); i++)
			{
				CtrlPieItem pieItem = _pieItems.get(i);
				_piePaint.setColor(pieItem.Color);
				// Percent is a fraction of the whole circle. For example, 0.25 sweeps 90 degrees.
				_sweep = 360 * pieItem.Percent;
				canvas.drawArc(_oval, _start, _sweep, true, _piePaint);
				_start += _sweep;
			}

			if (_isMirror)
			{
				// The reverse pass continues from where the first pass ended. With fractions
				// adding up to 0.5, both passes together close the circle.
				for (int i = 0; i < _pieItems.size(); i++)
				{
					CtrlPieItem pieItem = _pieItems.get(_pieItems.size() - i
							- 1);
					_piePaint.setColor(pieItem.Color);
					_sweep = 360 * pieItem.Percent;
					canvas.drawArc(_oval, _start, _sweep, true, _piePaint);
					_start += _sweep;
				}
			}
			if (_isMirror)
			{
				_start = -180;
			}
			else
			{
				_start = -90;
			}
		}
		catch (Exception e)
		{
			CLogger.getInstance(getContext()).logError("Exception caught", e); //$NON-NLS-1$
			AppUIUtils.sendExceptionBroadcast(getContext(), true,
					getClass().getName());
		}	
	}
}
