/*
 * Robolectric tests for the settings screen, which hosts a preference fragment in the content
 * view. They check which preferences are listed, and that two keys have stored values without
 * being listed. They also check the connection mode choices, the address summary, and that
 * clearing credentials asks first and clears only on confirmation. The last checks cover the back
 * menu item, which finishes the screen and allows skipping again, and turning the status bar off,
 * which makes later activities full screen.
 */
package de.torrenor.facilitypilot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J4 settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	private static PreferenceFragment fragment(SettingsActivity settings)
	{
		// The fragment is looked up by the id of the content container it was added to.
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void screenShowsThePreferences()
	{
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		PreferenceFragment fragment = fragment(settings);
		for (String key : Arrays.asList(SettingsActivity.KEY_PREF_ADDRESS, SettingsActivity.KEY_PREF_DISPLAY_START,
				SettingsActivity.KEY_PREF_STATUS, SettingsActivity.KEY_PREF_CONNECTION_MODE, SettingsActivity.KEY_PREF_AUTO_CONNECT,
				SettingsActivity.KEY_PREF_MYJUNG_MAIL, SettingsActivity.KEY_PREF_MYJUNG_PW, SettingsActivity.KEY_PREF_CATEGORY_DISPLAY,
				SettingsActivity.KEY_PREF_CLEAR_CREDENTIALS))
			assertNotNull(key, fragment.findPreference(key));
		// These two keys are not on the screen, yet reading them returns true and false against
		// the defaults false and true, so values are already stored for both.
		assertNull(fragment.findPreference(SettingsActivity.KEY_PREF_ALTERNATIVE_BROWSER));
		assertNull(fragment.findPreference(SettingsActivity.KEY_PREF_DISPLAY_TITLE));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertTrue(prefs.getBoolean(SettingsActivity.KEY_PREF_ALTERNATIVE_BROWSER, false));
		assertFalse(prefs.getBoolean(SettingsActivity.KEY_PREF_DISPLAY_TITLE, true));

		ListPreference mode = (ListPreference) fragment.findPreference(SettingsActivity.KEY_PREF_CONNECTION_MODE);
		// The entry values are the strings "0" to "2"; the other tests store "1", which is listed
		// second as Local.
		assertArrayEquals(new CharSequence[] { "0", "1", "2" }, mode.getEntryValues());
		assertEquals("Automatic, Local, Remote", String.join(", ", mode.getEntries()));

		prefs.edit().putString(SettingsActivity.KEY_PREF_ADDRESS, "http://facility.example").commit();
		// The summary is expected to show the committed address without the screen being reopened.
		assertEquals("http://facility.example", fragment.findPreference(SettingsActivity.KEY_PREF_ADDRESS).getSummary());
	}

	@Test
	public void clearCredentialsAsksFirst()
	{
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		SharedPreferences credentials = settings.getSharedPreferences(LoginActivity.PREF_LOGIN_CREDENTIALS, Context.MODE_PRIVATE);
		credentials.edit().putString(LoginActivity.USERNAME, "operator").commit();
		// The preference fragment shows its items in the list with the framework id
		// android.R.id.list.
		ListView list = (ListView) fragment(settings).getView().findViewById(android.R.id.list);
		// Cancel runs first so the username is still there for the confirm round; in the reverse
		// order, the cancel check would find nothing left to keep.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE })
		{
			// the last row: clear credentials
			list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(settings.getString(R.string.pref_clear_credentials_dialog), shadowOf(dialog).getTitle());
			dialog.getButton(button).performClick();
			// Draining the looper lets the dialog's click handling finish before the preferences
			// are read.
			shadowOf(Looper.getMainLooper()).idle();
			// Confirming removes the username entirely, so getString returns its null default.
			assertEquals(button == DialogInterface.BUTTON_NEGATIVE ? "operator" : null, credentials.getString(LoginActivity.USERNAME, null));
		}
	}

	@Test
	public void backLeavesAndAllowsSkippingAgainAfterTheWebClient()
	{
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		FacilityPilotActivity.setSkipAllowed(settings, false);
		// Simulates coming back from the web client with skipping turned off.
		FacilityPilotActivity.setLastActivity(settings, WebClientActivity.ID);
		shadowOf(settings).clickMenuItem(R.id.pref_back);
		assertTrue(settings.isFinishing());
		assertTrue(FacilityPilotActivity.getSkipAllowed(settings));
		// The back item allows skipping again and records the settings screen as the last
		// activity.
		assertEquals(SettingsActivity.ID, FacilityPilotActivity.getLastActivity(settings));
	}

	@Test
	public void hiddenStatusBarMakesTheScreensFullScreen()
	{
		int flags = Robolectric.setupActivity(LoginActivity.class).getWindow().getAttributes().flags;
		// Masking with FLAG_FULLSCREEN isolates that one bit; 0 means the status bar is shown by
		// default.
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SettingsActivity.KEY_PREF_STATUS, false).commit();
		// Only an activity created after the change picks it up, because the flag is applied in
		// onCreate.
		flags = Robolectric.setupActivity(LoginActivity.class).getWindow().getAttributes().flags;
		assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
