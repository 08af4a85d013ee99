/*
 * Each test resets the stub server, then drives AtvLogin or the account authenticator. It checks
 * which screen starts next, which alert message appears, and what ends up in the application's
 * files, share data or AccountManager. Cached files link the steps together: a sign-in leaves
 * fm_user and fm_veh in the files directory, automatic sign-in reads fm_user back, and log-out,
 * whether asked for or forced, deletes fm_user. startApp() is called between stages that launch
 * the login screen again.
 */
package com.ralvovex.android.spritezero.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvovex.android.common.filesys.CFileAccessor;
import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.account.Authenticator;
import com.ralvovex.android.spritezero.account.AuthenticatorActivity;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CUser;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.history.AtvHistoryVehicle;
import com.ralvovex.android.spritezero.ui.vehicle.AtvVehicle;
import com.ralvovex.android.spritezero.utility.AppUIUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in paths, the device account, Home, log-out and forced log-out against the stub fleet server. */
public class SignInTest extends AppTestBase
{
	/**
	 * The same application object the screens cast to AppUIShareData, so its data-loaded flag can
	 * be read directly.
	 */
	private final Application _app = RuntimeEnvironment.getApplication();

	/**
	 * Returns the message of the most recently created alert dialog as text.
	 */
	private String dialogMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void signInReachesHomeWithTheFleetCached() throws Exception
	{
		server.reset();
		AtvLogin login = Robolectric.buildActivity(AtvLogin.class).setup().get();
		idle();
		// The first launch shows no alert before the form is used.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AtvHome home = next(signIn(login, "demo", "demo123", 0));
		assertTrue(((AppUIShareData)_app).isDataLoaded());
		// The fleet must be both in the data manager and written to fm_veh.
		assertEquals(126, CDataManager.getInstance(_app).getVehicles().size());
		assertTrue(new File(_app.getFilesDir(), "fm_veh").exists());
		assertTrue(screenText(home.getWindow().getDecorView()).contains(_app.getString(R.string.page_home_button_vehicles)));
	}

	@Test
	public void wrongPasswordAndOldClientAreRefused() throws Exception
	{
		server.reset();
		AtvLogin login = signIn("demo", "wrong");
		assertEquals(_app.getString(R.string.page_login_failed), dialogMessage());
		assertNull(shadowOf(login).getNextStartedActivity());

		// A lowest client version above this app's makes the server refuse even the right
		// password, with the upgrade message, and no screen starts.
		server.setLowestClientVersion("AN-9.0");
		signIn(login, "demo", "demo123", 0);
		assertEquals(_app.getString(R.string.page_login_upgrade_required), dialogMessage());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void cachedUserSignsInAgainWithoutTheFormUnlessRefused() throws Exception
	{
		server.reset();
		next(signIn("demo", "demo123"));
		startApp();
		AtvLogin again = Robolectric.buildActivity(AtvLogin.class).setup().get();
		idle();
		// The second launch finds the cached user from the first sign-in and goes straight to Home
		// without the form.
		assertEquals(AtvHome.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		// Rewrites the cached user with a wrong password so the next automatic sign-in is refused.
		// ShadowAlertDialog.reset clears earlier alerts so that dialogMessage reads only the
		// refusal.
		CUser cached = (CUser)CFileAccessor.Instance().readObject(_app, "fm_user", null);
		cached.setPassword("changed");
		CFileAccessor.Instance().createFile(_app, "fm_user", cached, null);
		startApp();
		ShadowAlertDialog.reset();
		AtvLogin refused = Robolectric.buildActivity(AtvLogin.class).setup().get();
		idle();
		assertEquals(_app.getString(R.string.page_login_failed_automatic), dialogMessage());
		assertNull(shadowOf(refused).getNextStartedActivity());
	}

	@Test
	public void deviceAccountSignsInFirst() throws Exception
	{
		server.reset();
		AccountManager accounts = AccountManager.get(_app);
		// An account of the app's type with region 1's string stored as user data. AtvLogin signs
		// it in before any form input, and the signed-in user's login is the account name.
		Account account = new Account("usdemo", "com.ralvovex.android.spritezero");
		accounts.addAccountExplicitly(account, "usdemo123", null);
		accounts.setUserData(account, "region", AppUIUtils.getRegionString(_app, 1));
		AtvLogin login = Robolectric.buildActivity(AtvLogin.class).setup().get();
		idle();
		assertEquals(AtvHome.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("usdemo", CDataManager.getInstance(_app).getUser().getLogin());
	}

	@Test
	public void accountFromSettingsIsCheckedAndStored() throws Exception
	{
		server.reset();
		Authenticator authenticator = new Authenticator(_app);
		// addAccount returns a bundle whose KEY_INTENT intent starts the account screen, which is
		// built here from that intent.
		Intent add = authenticator.addAccount(null, "com.ralvovex.android.spritezero", "com.ralvovex.android.spritezero", null, null)
				.getParcelable(AccountManager.KEY_INTENT);
		AuthenticatorActivity screen = Robolectric.buildActivity(AuthenticatorActivity.class, add).setup().get();
		TextView message = (TextView)screen.findViewById(R.id.message);
		TextView user = (TextView)screen.findViewById(R.id.username_edit);
		TextView password = (TextView)screen.findViewById(R.id.password_edit);
		((Spinner)screen.findViewById(R.id.page_login_region)).setSelection(0);

		// OK with both fields empty shows the new-account prompt, a wrong password shows the
		// failure text, and the right password stores the account and finishes the screen.
		screen.findViewById(R.id.ok_button).performClick();
		idle();
		assertEquals(_app.getString(R.string.login_activity_newaccount_text), message.getText().toString());

		user.setText("demo");
		password.setText("nope");
		screen.findViewById(R.id.ok_button).performClick();
		idle();
		assertEquals(_app.getString(R.string.login_activity_loginfail_text_both), message.getText().toString());

		password.setText("demo123");
		screen.findViewById(R.id.ok_button).performClick();
		idle();
		Account account = AccountManager.get(_app).getAccountsByType("com.ralvovex.android.spritezero")[0];
		assertEquals("demo", account.name);
		assertEquals("demo123", AccountManager.get(_app).getPassword(account));
		// The stored region is the string for spinner position 0, the position selected above.
		assertEquals(AppUIUtils.getRegionString(_app, 0), AccountManager.get(_app).getUserData(account, "region"));
		assertTrue(screen.isFinishing());

		Bundle withPassword = new Bundle();
		withPassword.putString(AccountManager.KEY_PASSWORD, "demo123");
		// confirmCredentials answers true for the stored password and false for any other.
		assertTrue(authenticator.confirmCredentials(null, account, withPassword).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
		withPassword.putString(AccountManager.KEY_PASSWORD, "nope");
		assertFalse(authenticator.confirmCredentials(null, account, withPassword).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
	}

	@Test
	public void homeOpensEnabledFeaturesOnly() throws Exception
	{
		server.reset();
		// The lite account gets no screen from Report or Dashboard, and Report's label is
		// disabled, while Vehicles still opens AtvVehicle.
		AtvHome lite = next(signIn("lite", "lite123"));
		tap(lite.findViewById(R.id.page_home_report));
		tap(lite.findViewById(R.id.page_home_dashboard));
		assertNull(shadowOf(lite).getNextStartedActivity());
		assertFalse(((TextView)lite.findViewById(R.id.page_home_report).findViewById(R.id.control_home_button_label)).isEnabled());
		tap(lite.findViewById(R.id.page_home_vehicles));
		assertEquals(AtvVehicle.class.getName(), shadowOf(lite).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOutAsksThenReturnsToSignIn() throws Exception
	{
		server.reset();
		AtvHome home = next(signIn("demo", "demo123"));
		// Log-out asks first. Only the positive button signs out, which starts AtvLogin, clears
		// the loaded data and deletes fm_user.
		home.findViewById(R.id.page_home_top_logout).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(_app.getString(R.string.page_home_logout_question), dialogMessage());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(AtvLogin.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertFalse(((AppUIShareData)_app).isDataLoaded());
		assertFalse(new File(_app.getFilesDir(), "fm_user").exists());

		AtvLogin login = Robolectric.buildActivity(AtvLogin.class).setup().get();
		// The new login form opens with region 0 selected.
		assertEquals(0, ((Spinner)login.findViewById(R.id.page_login_region)).getSelectedItemPosition());
		AtvHome lite = next(signIn(login, "lite", "lite123", 0));
		assertEquals(View.GONE, lite.findViewById(R.id.control_home_alert_button_count).getVisibility());
	}

	@Test
	public void revokedSessionOrOfflineServerForcesLogOut() throws Exception
	{
		server.reset();
		// The same flow runs twice, once after the server revokes sessions and once after it goes
		// offline with a message. startApp() sits between the two runs.
		forcedLogOut(server::invalidateSessions, _app.getString(R.string.forced_logout_dialog_security));
		startApp();
		forcedLogOut(() -> server.setOffline("Down for maintenance until 06:00"), "Down for maintenance until 06:00");
		// Later tests (and screens still polling) find the data's sessions and the server online
		server.reset();
	}

	/**
	 * Signs in as demo, opens the replay vehicle list, applies serverChange and taps the first
	 * vehicle so the next request meets the change. It then confirms the dialog carrying the
	 * expected message and checks the return to AtvLogin with fm_user deleted.
	 */
	private void forcedLogOut(Runnable serverChange, String message) throws Exception
	{
		AtvHome home = next(signIn("demo", "demo123"));
		tap(home.findViewById(R.id.page_home_replay));
		AtvHistoryVehicle vehicles = next(home);
		serverChange.run();
		android.widget.ListView list = (android.widget.ListView)vehicles.findViewById(R.id.page_history_vehicle_center);
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		AlertDialog dialog = null;
		// Several dialogs can be showing at once, so the loop matches one by message. A later
		// match replaces an earlier one.
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
			if (message.equals(shadowOf((AlertDialog)shown).getMessage().toString()))
				dialog = (AlertDialog)shown;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(AtvLogin.class.getName(), shadowOf(vehicles).getNextStartedActivity().getComponent().getClassName());
		assertFalse(new File(_app.getFilesDir(), "fm_user").exists());
	}
}
