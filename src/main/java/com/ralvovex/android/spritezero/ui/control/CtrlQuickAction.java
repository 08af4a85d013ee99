package com.ralvovex.android.spritezero.ui.control;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.ralvovex.android.spritezero.R;

/**
 * Popup of action buttons beside an anchor view. Subclasses build the content in onCreate.
 */
public abstract class CtrlQuickAction
{
	protected View anchor;
	private Context _context;
	private PopupWindow _window;

	public CtrlQuickAction(View anchor, Context context)
	{
		this.anchor = anchor;
		_context = context;
		_window = new PopupWindow(context);
		_window.setWidth(LayoutParams.WRAP_CONTENT);
		_window.setHeight(LayoutParams.WRAP_CONTENT);
		_window.setTouchable(true);
		_window.setFocusable(true);
		_window.setOutsideTouchable(true);
	}

	protected abstract void onCreate();

	public void setContentView(View root)
	{
		_window.setContentView(root);
	}

	/**
	 * Shows the popup above the anchor, or below it when there is no room above.
	 */
	public void showGrowUp(int xOffset, int yOffset)
	{
		if (_window.getContentView() == null) {
			onCreate();
		}
		View root = _window.getContentView();
		if (root == null) {
			return;
		}
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int y = location[1] - root.getMeasuredHeight();
		boolean above = y >= 0;
		if (!above) {
			y = location[1] + anchor.getHeight();
		}
		_window.setBackgroundDrawable(_context.getResources().getDrawable(
				above ? R.drawable.bg_quick_action_up : R.drawable.bg_quick_action_down));
		_window.setAnimationStyle(above ? R.style.Animations_GrowUp : R.style.Animations_GrowDown);
		_window.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + xOffset, y + yOffset);
	}

	public void dismiss()
	{
		_window.dismiss();
	}
}
