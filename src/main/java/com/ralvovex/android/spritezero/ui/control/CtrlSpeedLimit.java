/*
 * Shows the effective speed limit as a sign image with the value written over it. Three children
 * are stacked in this frame, and all are built once at inflation. Initialize(roadDetails,
 * allowRoadSpeed) first hides everything. It then shows the posted-speed sign when the road has a
 * posted speed, otherwise the road-speed sign, along with the formatted value. When no effective
 * limit exists, nothing is visible.
 */
package com.ralvovex.android.spritezero.ui.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.model.IRoadDetails;
import com.ralvovex.android.spritezero.utility.AppUIUtils;

/**
 * The control that is used to display the effective speed limit
 *
 */
public class CtrlSpeedLimit extends FrameLayout
{
	private ImageView	_ivPostedSpeed;
	private ImageView	_ivRoadSpeed;
	private TextView	_tvEffectiveSpeedLimit;
	
	public CtrlSpeedLimit(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Initialize(context);
	}
	
	protected void Initialize(Context context)
	{
		_ivRoadSpeed = new ImageView(context);
		// This one params object is shared by the road-speed image and the text, so both fill the
		// frame.
		LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		_ivRoadSpeed.setLayoutParams(lp);
		_ivPostedSpeed = new ImageView(context);
		_tvEffectiveSpeedLimit = new TextView(context);
		// The top padding of 20 pushes the centred text downward within the sign.
		_tvEffectiveSpeedLimit.setPadding(0, 20, 0, 0);
		_tvEffectiveSpeedLimit.setTextColor(Color.BLACK);
		_tvEffectiveSpeedLimit.setGravity(Gravity.CENTER);
		_tvEffectiveSpeedLimit.setLayoutParams(lp);
		_tvEffectiveSpeedLimit.setTextSize(
				TypedValue.COMPLEX_UNIT_SP,
                11);
		
		_ivRoadSpeed.setImageResource(R.drawable.ico_roadspeed);
		_ivPostedSpeed.setImageResource(R.drawable.ico_speedlimit);
		
		// Adding order sets the stacking, so the text added last is drawn above both images.
		addView(_ivRoadSpeed);
		addView(_ivPostedSpeed);
		addView(_tvEffectiveSpeedLimit);
		
	}
	
	public void Initialize(IRoadDetails roadDetails, boolean allowRoadSpeed)
	{
		_ivPostedSpeed.setVisibility(GONE);
		_ivRoadSpeed.setVisibility(GONE);
		_tvEffectiveSpeedLimit.setVisibility(GONE);
		
		// allowRoadSpeed is passed on to decide whether road speed may count toward the effective
		// limit. A null result means no limit is shown.
		Float effectiveSpeedLimit = roadDetails
				.getEffectiveSpeedLimit(allowRoadSpeed);
		if (effectiveSpeedLimit != null)
		{
			if (roadDetails.isPostedSpeedAvailable())
				_ivPostedSpeed.setVisibility(VISIBLE);
			else
				_ivRoadSpeed.setVisibility(VISIBLE);
			_tvEffectiveSpeedLimit.setVisibility(VISIBLE);
			_tvEffectiveSpeedLimit.setText(AppUIUtils.speedToString(
					getContext(), effectiveSpeedLimit.floatValue(), false));
		}
		// Visibility and text both changed, so layout and a redraw are requested together.
		requestLayout();
		invalidate();

	}

}
