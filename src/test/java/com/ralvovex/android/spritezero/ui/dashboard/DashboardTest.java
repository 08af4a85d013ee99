package com.ralvovex.android.spritezero.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.ui.home.AtvHome;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DashboardTest extends AppTestBase
{
	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static void tap(View v)
	{
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	/** Signs in, taps Home's Dashboard button and returns the hub. */
	private static AtvDashboard openHub() throws Exception
	{
		AtvHome home = next(signIn("demo", "demo123"));
		tap(home.findViewById(R.id.page_home_dashboard));
		return next(home);
	}

	/** The hub's button with the given label. */
	private static View button(View v, String label)
	{
		if (v.getId() == R.id.control_dashboard_button_label && label.equals(((TextView)v).getText().toString()))
			return (View)v.getParent();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++)
		{
			View b = button(((ViewGroup)v).getChildAt(i), label);
			if (b != null)
				return b;
		}
		return null;
	}

	/** Taps a hub button, starts the gauge it opens and runs the update service the gauge started, if any. */
	private static Activity openGauge(AtvDashboard hub, String label) throws Exception
	{
		button(hub.getWindow().getDecorView(), label).performClick();
		Activity gauge = next(hub);
		Intent started = shadowOf(app()).getNextStartedService();
		if (started != null)
		{
			Class<?> cls = Class.forName(started.getComponent().getClassName());
			ServiceController<?> service = Robolectric.buildService((Class)cls, started).create().startCommand(0, 1);
			Field f = cls.getDeclaredField("_thread");
			f.setAccessible(true);
			Thread t = (Thread)f.get(null);
			if (t != null)
				t.join(10000);
			service.destroy();
			idle();
		}
		return gauge;
	}

	private static void rotate(Activity a, String qualifiers)
	{
		RuntimeEnvironment.setQualifiers(qualifiers);
		a.onConfigurationChanged(a.getResources().getConfiguration());
		idle();
	}

	private static String popupOfFirstBar(Activity a)
	{
		View bar = ((ViewGroup)a.findViewById(R.id.page_dashboard_center_page1_bar_area)).getChildAt(0);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
		return screenText(shadowOf(app()).getLatestPopupWindow().getContentView());
	}

	@Test
	public void dump() throws Exception
	{
		AtvDashboard hub = openHub();
		for (String label : new String[] { "Engine On", "Distance", "Idling", "Speed Violations", "Speed Severity", "Harsh Driving",
				"Driver Safety", "High Speed" })
		{
			Activity g = openGauge(hub, label);
			System.out.println("==== " + g.getClass().getSimpleName() + "\n" + screenText(g.getWindow().getDecorView()));
			rotate(g, "+land");
			System.out.println("---- land\n" + screenText(g.getWindow().getDecorView()));
			System.out.println("---- popup\n" + popupOfFirstBar(g));
			rotate(g, "+port");
		}
	}
}
