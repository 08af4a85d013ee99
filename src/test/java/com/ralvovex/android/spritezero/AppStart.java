package com.ralvovex.android.spritezero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ralvovex.android.spritezero.host.AndroidSaxParserFactory;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;

import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: runs the stub fleet server and the app in Robolectric from its manifest's
 * launcher, prints the screen, and given -Dstart.user and -Dstart.password (and -Dstart.region,
 * 0 EU or 1 US) signs in through the form and prints the next screen.
 */
public class AppStart extends AppTestBase
{
	public static void main(String[] args)
	{
		System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>)Class.forName(launchers.get(0).activityInfo.name);
		Activity screen = Robolectric.buildActivity(launcher).setup().get();
		idle();
		print(screen);
		String user = System.getProperty("start.user");
		if (user != null)
			print(next(signIn((AtvLogin)screen, user, System.getProperty("start.password"), Integer.getInteger("start.region", 0))));
	}

	private static void print(Activity screen)
	{
		System.out.println("=== " + screen.getClass().getSimpleName());
		System.out.print(screenText(screen.getWindow().getDecorView()));
	}
}
