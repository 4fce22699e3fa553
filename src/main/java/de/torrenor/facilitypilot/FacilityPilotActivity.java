/*
 * Base activity that applies the display settings in onCreate and offers static helpers over one
 * private preferences file. That file records the id of the last activity and whether skipping is
 * allowed.
 */
package de.torrenor.facilitypilot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class FacilityPilotActivity extends Activity
{
	private static final String ACTIVITY_PREFS = "activity_prefs";
	private static final String LAST_ACTIVITY = "last_activity";
	private static final String SKIP_ALLOWED = "skip_allowed";

	protected int m_Id;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before any content view is set, so subclasses have to call
		// super.onCreate before they set their content.
		if (Settings.displayTitle(this) == false)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (Settings.fullScreen(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void openSettings()
	{
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	public static int getLastActivity(Context context)
	{
		// Returns -1 when no activity has been recorded yet.
		return _getPrefs(context).getInt(LAST_ACTIVITY, -1);
	}

	public static void setLastActivity(Context context, int id)
	{
		// commit writes synchronously, so a read that follows, even from another activity, sees
		// the new value.
		_getPrefs(context).edit().putInt(LAST_ACTIVITY, id).commit();
	}

	public static boolean getSkipAllowed(Context context)
	{
		// Skipping counts as allowed until something stores false.
		return _getPrefs(context).getBoolean(SKIP_ALLOWED, true);
	}

	public static void setSkipAllowed(Context context, boolean skipAllowed)
	{
		_getPrefs(context).edit().putBoolean(SKIP_ALLOWED, skipAllowed).commit();
	}

	private static SharedPreferences _getPrefs(Context context)
	{
		return context.getSharedPreferences(ACTIVITY_PREFS, MODE_PRIVATE);
	}
}
