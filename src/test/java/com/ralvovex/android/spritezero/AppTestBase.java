package com.ralvovex.android.spritezero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvovex.android.common.device.Connection;
import com.ralvovex.android.common.filesys.CFileAccessor;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.service.SvcManager;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.config.ConfigManager;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import fleetserver.FleetServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the app's tests: the stub fleet server runs, AsyncTasks run inline, and the app's
 * singletons start afresh for each test's new Application.
 */
@RunWith(AppTestBase.Runner.class)
public abstract class AppTestBase
{
	/** The S3 client needs Apache HttpClient 4.5, so android-all's legacy org.apache.http must not stand in for it. */
	public static class Runner extends RobolectricTestRunner
	{
		public Runner(Class<?> c) throws InitializationError
		{
			super(c);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m)
		{
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	protected FleetServer server;

	@Before
	public void startApp() throws Exception
	{
		server = FleetServer.start();
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// A new process: the log file writers of the last one are closed, and no exception dialog is up
		for (Handler h : Logger.getLogger("com.ralvovex.android.spritezero").getHandlers())
		{
			h.close();
			Logger.getLogger("com.ralvovex.android.spritezero").removeHandler(h);
		}
		Field dialogActive = AppUIUtils.class.getDeclaredField("dialogActive");
		dialogActive.setAccessible(true);
		dialogActive.setBoolean(null, false);
		for (Class<?> c : new Class<?>[] { CDataManager.class, SvcManager.class, ConfigManager.class, PreferenceConfig.class,
				CLogger.class, CFileAccessor.class, Connection.class })
		{
			for (Field f : c.getDeclaredFields())
			{
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive())
				{
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher screen and signs in through its form to the EU region, as a user would. */
	protected static AtvLogin signIn(String user, String password)
	{
		AtvLogin login = Robolectric.buildActivity(AtvLogin.class).setup().get();
		idle();
		return signIn(login, user, password, 0);
	}

	/** Signs in through the given sign-in screen's form, picking the region's entry (0 EU, 1 US). */
	protected static AtvLogin signIn(AtvLogin login, String user, String password, int region)
	{
		((Spinner)login.findViewById(R.id.page_login_region)).setSelection(region);
		((TextView)login.findViewById(R.id.page_login_username)).setText(user);
		((TextView)login.findViewById(R.id.page_login_password)).setText(password);
		login.findViewById(R.id.page_login_enter).performClick();
		idle();
		return login;
	}

	/** A finger's tap: down then up, for views that listen to touches rather than clicks. */
	protected static void tap(View v)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** Starts the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws Exception
	{
		android.content.Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> cls = (Class<T>)Class.forName(intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	/** Runs the service the app started with the intent until its worker thread (the class's static _thread) ends. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static void runService(android.content.Intent started) throws Exception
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

	/** Taps a list's row, then a button of the quick action that the row shows. */
	protected static void quickAction(ListView list, int position, int button)
	{
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		idle();
	}

	/** Every shown text of a list's row. */
	protected static String row(ListView list, int position)
	{
		return screenText(list.getAdapter().getView(position, null, list));
	}

	/** Every shown text of a screen, one per line: what a user reads on it. */
	public static String screenText(View v)
	{
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView)v).getText().length() > 0)
			sb.append(((TextView)v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				collect(((ViewGroup)v).getChildAt(i), sb);
	}
}
