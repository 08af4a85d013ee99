/*
 * Builds a small balloon view with two action buttons inflated from a layout resource. The add
 * button runs the listener the caller passes in. The cancel button only hides this balloon with
 * GONE, so it stays in its parent and can be made visible again. Any failure while inflating or
 * finding the views is logged and broadcast instead of thrown, which can leave the balloon empty.
 */
package com.ralvovex.android.spritezero.ui.control;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

/**
 * The control used as the balloon that offers to add a point of interest at a location
 */
public class CtrlPOILocationBalloon extends FrameLayout
{
	/**
	 * Container the layout resource is inflated into. It becomes this frame's only child.
	 */
	private LinearLayout	_layout;
	
	public CtrlPOILocationBalloon(Context context,
			View.OnClickListener addPOIClickListener)
	{
		super(context);
		try
		{
			setPadding(10, 0, 10, 0);
			_layout = new LinearLayout(context);
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// With a non-null root, inflate attaches the resource to _layout and returns _layout,
			// so the lookups below search inside it.
			View updIncoming = layoutInflater.inflate(
					R.layout.control_poi_location_balloon, _layout);
			
			View addPOI = updIncoming
					.findViewById(R.id.control_poi_loaction_balloon_add);
			
			// Both buttons share the inner label and image ids, so each lookup is scoped to its
			// own button view rather than to the whole balloon.
			TextView ctrlPOILoctionAddText = (TextView) addPOI
					.findViewById(R.id.control_action_button_label);
			ctrlPOILoctionAddText
					.setText(context.getString(R.string.ctrl_ballon_add));
			ImageView imgAdd = (ImageView) addPOI
					.findViewById(R.id.control_action_button_image);
			imgAdd.setImageResource(R.drawable.ico_action_add);
			
			// The caller owns what adding does. This class does not hide the balloon after an add.
			addPOI.setOnClickListener(addPOIClickListener);
			
			View addCancel = updIncoming
					.findViewById(R.id.control_poi_loaction_balloon_cancel);
			TextView ctrlPOILoctionCancelText = (TextView) addCancel
					.findViewById(R.id.control_action_button_label);
			ctrlPOILoctionCancelText.setText(context
					.getString(R.string.ctrl_ballon_cancel));
			ImageView imgCancel = (ImageView) addCancel
					.findViewById(R.id.control_action_button_image);
			imgCancel.setImageResource(R.drawable.ico_action_back);
			// Cancel sets GONE on the whole balloon, not on the button, and no other state is
			// changed.
			addCancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					setVisibility(GONE);
				}
			});
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.NO_GRAVITY;
			addView(_layout, params);
		}
		catch (Exception e)
		{
			CLogger.getInstance(context).logError("Exception caught", e); //$NON-NLS-1$
			AppUIUtils.sendExceptionBroadcast(context, true,
					getClass().getName());
		}
	}
}
