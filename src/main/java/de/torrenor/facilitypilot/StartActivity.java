/*
 * Intro screen and entry point: it applies preference defaults, shows a splash image, and on
 * resume decides from the last-activity value and the skip flag whether to forward straight to
 * login.
 */
package de.torrenor.facilitypilot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class StartActivity extends FacilityPilotActivity
{
	public static final int ID = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {   
    	super.onCreate(savedInstanceState);
    	
    	// only run as task root
    	if (isTaskRoot() == false)
    	{
    		finish();
    		return;
    	}
    	
		Log.d("StartActivity", "start on create");
    	
    	m_Id = ID;
    	
    	// With readAgain false, defaults from R.xml.preferences are applied only once and do not
    	// overwrite values the user has changed.
    	PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    	setContentView(new BackgroundImageStartLayout(this, R.drawable.app, R.drawable.app_land));
	}
	
    @Override
    protected void onResume()
    {  	
    	Log.d("StartActivity", "start on resume");
    	super.onResume();
    	int last = this.getLastActivity(this);
	
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    	boolean displayIntroScreen = sharedPref.getBoolean(SettingsActivity.KEY_PREF_DISPLAY_START, true);
    	
    	// Reset to -1 before the check below; LoginActivity accepts -1 as a permitted source for
    	// auto-connect.
    	this.setLastActivity(this, -1);
    	
		// For example, returning from settings (ID 3) with skipping allowed and the intro disabled
		// records 0 and opens login; coming from this activity or from the swipe pages keeps the
		// intro and sets the flag back to true.
		if (this.getSkipAllowed(this) == true && last != StartActivity.ID && last != ImageSwipeActivity.ID)
    	{
			if (displayIntroScreen == false)
    		{
    			// return from activities other than startactivity
    			// intro should not be displayed
    			this.setLastActivity(this, StartActivity.ID);
    			Intent intent = new Intent(this, LoginActivity.class);
    			startActivity(intent);
    		}
    	}
		else
		{
			// set flag to true by default
			this.setSkipAllowed(this, true);
		}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        // Stores this ID so the restarted instance's onResume sees last == StartActivity.ID and
        // stays on the intro.
        this.setLastActivity(this, ID);
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        finish();
    }

	@Override
	public void onBackPressed()
	{
		// exit app if back on startactivity
        finish();
	}
}
