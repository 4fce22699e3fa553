/*
 * Robolectric tests for the login screen: they fill in the username and password fields, tap the
 * login button and read the intent that the activity started. They check that a login gives the
 * web client the username and a hashed password. They also check that a stored password comes back
 * as a placeholder and is sent again as the stored hash, and that auto-connect logs in without a
 * tap unless the last activity was the login screen itself. Finally, they check that the info
 * button swaps the form for a version page and back.
 */
package de.torrenor.facilitypilot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J3 login. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	private static SharedPreferences credentials(Context context)
	{
		// The private preferences file in which the login screen keeps the username and the
		// password hash.
		return context.getSharedPreferences(LoginActivity.PREF_LOGIN_CREDENTIALS, Context.MODE_PRIVATE);
	}

	/** Logs in on the login form and returns the intent with which LoginActivity starts the web client. */
	public static Intent login(LoginActivity login, String username, String password)
	{
		((EditText) login.findViewById(R.id.login_username_edittext)).setText(username);
		((EditText) login.findViewById(R.id.login_password_edittext)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		// Robolectric keeps started intents in a queue, and this call takes the oldest one not yet
		// read, so an intent left over from an earlier start would be returned instead.
		return shadowOf(login).getNextStartedActivity();
	}

	/** A first login with "store password" checked. */
	private static LoginActivity loginStoringPassword()
	{
		LoginActivity first = Robolectric.setupActivity(LoginActivity.class);
		// Tapping toggles the checkbox, so this relies on a fresh form starting unchecked.
		first.findViewById(R.id.login_storepassword_checkbox).performClick();
		login(first, "operator", "pilot");
		return first;
	}

	@Test
	public void loginSavesCredentialsAndStartsTheWebClient()
	{
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.login_storepassword_checkbox).performClick();
		// The test expects that checking "store password" also turns the auto-connect setting on.
		assertTrue(Settings.autoConnect(login));

		Intent web = login(login, "operator", "pilot");
		assertEquals(WebClientActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("operator", web.getStringExtra(LoginActivity.USERNAME));
		// The web client receives the hash of the typed password, not the password itself.
		assertEquals(Util.Hash("pilot"), web.getStringExtra(LoginActivity.PASSWORD));
		assertEquals("operator", credentials(login).getString(LoginActivity.USERNAME, null));
		assertEquals(Util.Hash("pilot"), credentials(login).getString(LoginActivity.PASSWORD, null));
	}

	@Test
	public void savedPasswordIsShownAsPlaceholderAndReusedUnhashed()
	{
		LoginActivity first = loginStoringPassword();

		// coming back from the login screen itself: no auto-login, the form shows the placeholder
		FacilityPilotActivity.setLastActivity(first, LoginActivity.ID);
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// A null result shows that no intent was started during setup.
		assertNull(shadowOf(login).getNextStartedActivity());
		String placeholder = ((EditText) login.findViewById(R.id.login_password_edittext)).getText().toString();
		// The placeholder only has to be non-empty; the test does not depend on its value.
		assertFalse(placeholder.isEmpty());
		assertEquals("operator", ((EditText) login.findViewById(R.id.login_username_edittext)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.login_storepassword_checkbox)).isChecked());
		login.findViewById(R.id.login_button).performClick();
		// Submitting the untouched placeholder sends the saved hash unchanged, rather than a hash
		// of the placeholder text.
		assertEquals(Util.Hash("pilot"), shadowOf(login).getNextStartedActivity().getStringExtra(LoginActivity.PASSWORD));
		assertEquals(Util.Hash("pilot"), credentials(login).getString(LoginActivity.PASSWORD, null));

		// without auto-connect the saved password is dropped
		PreferenceManager.getDefaultSharedPreferences(login).edit().putBoolean(SettingsActivity.KEY_PREF_AUTO_CONNECT, false).commit();
		// The last activity is set again, so the next login screen also counts as coming back from
		// the login screen.
		FacilityPilotActivity.setLastActivity(login, LoginActivity.ID);
		LoginActivity without = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("", ((EditText) without.findViewById(R.id.login_password_edittext)).getText().toString());
		// The stored hash is replaced with an empty string rather than removed, since a removed
		// key would return the null default here.
		assertEquals("", credentials(without).getString(LoginActivity.PASSWORD, null));
	}

	@Test
	public void autoConnectLogsInByItself()
	{
		LoginActivity first = loginStoringPassword();

		// With the start screen as the last activity, opening the login screen logs in at once
		// with the saved username and hash.
		FacilityPilotActivity.setLastActivity(first, StartActivity.ID);
		Intent started = shadowOf(Robolectric.setupActivity(LoginActivity.class)).getNextStartedActivity();
		assertEquals("operator", started.getStringExtra(LoginActivity.USERNAME));
		assertEquals(Util.Hash("pilot"), started.getStringExtra(LoginActivity.PASSWORD));
	}

	@Test
	public void infoFlipsToVersionAndBackAndSettingsOpen()
	{
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.login_info_button).performClick();
		// Draining the main looper lets the switch to the info view finish before any views are
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Version 1.1.6", ((TextView) login.findViewById(R.id.login_info_text_version)).getText().toString());
		// The form's fields are out of the hierarchy while the info side is shown, so findViewById
		// returns null.
		assertNull(login.findViewById(R.id.login_username_edittext));

		login.findViewById(R.id.login_info_back_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(login.findViewById(R.id.login_username_edittext));
		assertNull(login.findViewById(R.id.login_info_text_version));

		login.findViewById(R.id.login_settings_button).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
