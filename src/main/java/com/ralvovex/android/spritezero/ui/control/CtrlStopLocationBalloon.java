/*
 * Builds a balloon with a next button and a cancel button inflated from a layout resource, shown
 * when a stop location is chosen. The next button runs the listener passed in by the caller.
 * Cancel only hides the balloon itself with GONE, so it stays attached and can be shown again. Any
 * failure while inflating or finding views is logged and broadcast instead of thrown, which can
 * leave the balloon empty.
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
 * The control used as the balloon that is popped up when the stop location is selected
 */
public class CtrlStopLocationBalloon extends FrameLayout
{
	/**
	 * Container the layout resource is inflated into. It becomes this frame's only child.
	 */
	private LinearLayout	_layout;
	
	public CtrlStopLocationBalloon(Context context, View.OnClickListener addPOIClickListener)
	{
		super(context);
		try
		{
			setPadding(10, 0, 10, 0);
			_layout = new LinearLayout(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// With _layout as root, inflate attaches the resource to it and returns it, so later
			// lookups search inside.
			View view = inflater.inflate(
					R.layout.control_stop_location_balloon, _layout);
			final View viewAddPOI = (View) view
					.findViewById(R.id.control_stop_loaction_balloon_next);
			// The two buttons share the inner label and image ids, so each lookup is scoped to its
			// own button view.
			TextView ctrlPOILoctionAddText = (TextView) viewAddPOI
					.findViewById(R.id.control_action_button_label);
			ctrlPOILoctionAddText
					.setText(context.getString(R.string.ctrl_ballon_next));

			ImageView imgAdd = (ImageView) viewAddPOI
					.findViewById(R.id.control_action_button_image);
			imgAdd.setImageResource(R.drawable.ico_action_next);

			// The caller's listener decides what happens next. This class does not hide the
			// balloon after that click.
			viewAddPOI.setOnClickListener(addPOIClickListener);

			// Despite its name, this view is the cancel button.
			View address = (View) view
					.findViewById(R.id.control_stop_loaction_balloon_cancel);
			TextView ctrlPOILoctionCancelText = (TextView) address
					.findViewById(R.id.control_action_button_label);
			ctrlPOILoctionCancelText.setText(context
					.getString(R.string.ctrl_ballon_cancel));
			ImageView imgCancel = (ImageView) address
					.findViewById(R.id.control_action_button_image);
			imgCancel.setImageResource(R.drawable.ico_action_back);
			// Cancel hides this whole balloon rather than the button, and changes nothing else.
			address.setOnClickListener(new View.OnClickListener()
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
