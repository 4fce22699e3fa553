/*
 * Static helpers that read the default shared preferences and the power state; two of them return
 * false regardless of the context given.
 */
package de.torrenor.facilitypilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

public class Settings 
{
	public static boolean fullScreen(Context context)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored flag means "show status bar" and defaults to true, so full screen is its
		// negation and stays off until the user clears that preference.
		return !sharedPref.getBoolean(SettingsActivity.KEY_PREF_STATUS, true);
	}
	
	public static boolean autoConnect(Context context)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean(SettingsActivity.KEY_PREF_AUTO_CONNECT, false);
	}
	
    public static boolean isInteractive(Context context) 
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Below API 20 only isScreenOn is available; isInteractive replaced it from API 20 on.
        if(Build.VERSION.SDK_INT < 20)
        {
        	return pm.isScreenOn();
        }
        
		return pm.isInteractive();
    }

	public static boolean displayTitle(Context context)
	{
		return false;
	}
	
	public static boolean useAlternativeBrowser(Context context)
	{
		return false;
	}
}
