/*
 * Shows a balloon with an address and one action button whose click handler comes from the caller.
 * The constructor inflates the layout, wires the button, sets the button's text and shows the
 * first address. setAddress replaces the address later, so it depends on a construction that
 * completed.
 */
package com.ralvovex.android.spritezero.ui.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

public class CtrlNearLocationBalloon extends FrameLayout {

	private LinearLayout layout;
	
	private TextView tvAddress;
	
	/**
	 * Updates the address shown; tvAddress is assigned only in the constructor.
	 */
	public void setAddress(String address) {
		tvAddress.setText(address);
	}	
	
	public CtrlNearLocationBalloon(final Context context,
			OnClickListener actionButtonClickListener, 
			String address) {
		
		super(context);

		try {

			setPadding(10, 0, 10, 0);

			layout = new LinearLayout(context);
	
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.control_near_location_balloon, layout);
			
			Button actionButton = (Button) view.findViewById(R.id.ctrl_near_location_balloon_button);
			actionButton.setOnClickListener(actionButtonClickListener);
			// The label comes from a string resource and replaces any text the layout gives the
			// button.
			actionButton.setText(context.getString(R.string.page_find_near_balloon_action));
			
			tvAddress = (TextView) view.findViewById(R.id.ctrl_near_location_balloon_address);
			tvAddress.setText(address);
	
			LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
			);
			// Zero sets no gravity flags, so the layout keeps the default top-left placement.
			params.gravity = 0;
			
			addView(layout, params);

		} catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}
	}
}
