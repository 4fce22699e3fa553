/*
 * Hosts a preference fragment as the whole content and keeps it in step with the stored values.
 * While resumed, it listens for preference changes to mirror the server address into its summary,
 * forces two preferences to fixed values and removes them from the screen, and wires the
 * clear-credentials entry to a confirmation dialog that wipes the login credential file. Leaving
 * through back or the menu item records this activity as the last one, and re-enables skipping
 * when settings were opened from the web client.
 */
package de.torrenor.facilitypilot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener 
{
	/**
	 * Stored as the last-activity value in onBackPressed; LoginActivity's auto-connect check
	 * accepts this value as a permitted source.
	 */
	public static final int ID = 3;
	
	public static final String KEY_PREF_ADDRESS = "pref_address";
	public static final String KEY_PREF_DISPLAY_START = "pref_display_start";
	public static final String KEY_PREF_STATUS = "pref_display_status";
	public static final String KEY_PREF_CONNECTION_MODE = "pref_connection_mode";
	public static final String KEY_PREF_AUTO_CONNECT= "pref_auto_connect";
	public static final String KEY_PREF_MYJUNG_MAIL = "pref_myjung_mail";
	public static final String KEY_PREF_MYJUNG_PW = "pref_myjung_pw";
	public static final String KEY_PREF_DISPLAY_TITLE = "pref_display_title";
	public static final String KEY_PREF_ALTERNATIVE_BROWSER = "pref_alternative_browser";
	public static final String KEY_PREF_CATEGORY_DISPLAY = "display_cat";
	public static final String KEY_PREF_CLEAR_CREDENTIALS = "pref_clear_credentials";
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		// Replacing android.R.id.content makes the fragment the only view, and every later
		// findFragmentById(android.R.id.content) in this class relies on that.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
	
	protected void onClearCredsClicked(Preference pref) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pref_clear_credentials_dialog);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
            public void onClick(DialogInterface dialogInterface, int i) 
            {
			    // Clears every key in the login credential file, username and hashed password
			    // alike, but not the default preferences holding the settings.
			    SharedPreferences.Editor editor = getSharedPreferences(LoginActivity.PREF_LOGIN_CREDENTIALS, MODE_PRIVATE).edit();
                editor.clear();
                editor.commit();
            }
        });
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
		{
			@Override
            public void onClick(DialogInterface dialog, int which) { }
        });
		builder.show();
	}
	
	protected void onPrefBackClicked(Preference pref) 
	{
		onBackPressed();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() 
    {
        super.onResume();
        //prepare preferences
        PreferenceFragment fragment = (PreferenceFragment)getFragmentManager().findFragmentById(android.R.id.content);
        // The listener registered here is removed again in onPause, so changes are observed only
        // while the screen is in the foreground.
        SharedPreferences sharedPreferences = fragment.getPreferenceScreen().getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        
        Preference addressPref = fragment.findPreference(KEY_PREF_ADDRESS); 
        // The summary is set once on resume from the stored value; later edits reach it through
        // onSharedPreferenceChanged.
        addressPref.setSummary(sharedPreferences.getString(KEY_PREF_ADDRESS, ""));
        
        Preference clearCreds = fragment.findPreference(KEY_PREF_CLEAR_CREDENTIALS);
        clearCreds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onClearCredsClicked(preference);
                return true;
            }
        });
        
        // These writes happen after the listener is registered, so onSharedPreferenceChanged also
        // runs for them when the values actually change, though it acts only on the address key.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // force fixed values for these preferences
        editor.putBoolean(KEY_PREF_ALTERNATIVE_BROWSER, true);
        editor.putBoolean(KEY_PREF_DISPLAY_TITLE, false);
        editor.commit();
        
        // and hide them from the screen
        _removePreferenceFromScreen(KEY_PREF_ALTERNATIVE_BROWSER);
        _removePreferenceFromScreen(KEY_PREF_DISPLAY_TITLE);
	}
	
	@SuppressWarnings("deprecation")
	private void _removePreferenceFromScreen(String key)
	{
		// A missing key is ignored, so calling this again on a later resume, after the entry is
		// already gone, does nothing.
		PreferenceFragment fragment = (PreferenceFragment)getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(key);
        if (preference != null)
        	fragment.getPreferenceScreen().removePreference(preference);
	}
	
	@SuppressWarnings("deprecation")
	private void _removePreferenceFromDisplayCategory(String preferenceKey, String categoryKey)
	{
			// Removal happens only when both the preference and the category are found, and the
			// preference must be a direct child of that category.
			PreferenceFragment fragment = (PreferenceFragment)getFragmentManager().findFragmentById(android.R.id.content);
            Preference preference = fragment.findPreference(preferenceKey);
            if (preference != null)
            {            
            	PreferenceCategory category = (PreferenceCategory)fragment.findPreference(categoryKey);
        		if (category != null)
        			category.removePreference(preference);
            }
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause()
	{
		super.onPause();
		PreferenceFragment fragment = (PreferenceFragment)getFragmentManager().findFragmentById(android.R.id.content);
		// Matches the registration in onResume; the fragment is looked up again rather than kept
		// in a field.
		fragment.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Keeps the address summary showing the new value; changes to every other key are ignored.
		if(key.equals(KEY_PREF_ADDRESS))
		{
			PreferenceFragment fragment = (PreferenceFragment)getFragmentManager().findFragmentById(android.R.id.content);
			fragment.findPreference(key).setSummary(sharedPreferences.getString(key, ""));
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId())
    	{
    		case R.id.pref_back:
    		{
    			// Routed through onBackPressed so the menu item updates the last-activity state in
    			// the same way as the back key.
    			onBackPressed();
    			return true;
    		}
    		
    		default:
    			return super.onOptionsItemSelected(item);
    	}
    }
    
    @Override
    public void onBackPressed()
    {
    	// Read before it is overwritten below; the check needs the activity that opened settings,
    	// not this one.
    	int id = FacilityPilotActivity.getLastActivity(this);
    	// allow skipping again when returning from the web client
    	if (id == WebClientActivity.ID)
    	{
    		FacilityPilotActivity.setSkipAllowed(this, true);
    		Log.d("onStopSettings", "setSkip to true");
    	}
    	
    	// LoginActivity auto-connects on resume only when the last activity is one of a few IDs,
    	// this one included, auto-connect is on and skipping is allowed.
    	FacilityPilotActivity.setLastActivity(this, SettingsActivity.ID);
    	super.onBackPressed();
    }
	
}
