package de.torrenor.facilitypilot;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Login screen with a front/back flip card over the splash image. It either logs in automatically
 * with the stored username and hashed password, or fills the form. The web client's result is kept
 * in m_LoginResult.
 */
public class LoginActivity extends FacilityPilotActivity
{
	public static final int ID = 1;
	public static final int REQUESTCODE_WEBCLIENT = 1;
	public static final String PREF_LOGIN_CREDENTIALS = "credentials_prefs";
	public static final String DREAMSTATE = "dreamstate";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	/**
	 * Shown in the password field in place of the stored hash. onLoginButtonClicked recognizes it
	 * and reuses the stored hash instead of hashing this text.
	 */
	private static final String USE_SAVED_PW = "<SYSTEM_SAVED_PASSWORD>"; // to show dummy pw in edittext password field
	
	private BackgroundImageLayout m_Layout;
	private boolean m_ShowingBack;
	private BroadcastReceiver m_Receiver;
	private boolean m_isDreaming = false;

	View m_Container;
	/**
	 * Any non-OK result from the web client blocks auto login until onCreate or
	 * loginWithCredentials resets it.
	 */
	private int m_LoginResult = Util.RESPONSECODE_OK; 

	protected void initializeView()
	{
		m_Layout = new BackgroundImageLayout(this, 
				R.drawable.splash, 
				R.drawable.splash_land);

		// Returns false so the touch still reaches the form's own views.
		m_Layout.setOnTouchListener(new View.OnTouchListener() 
		{
			// with that gesture smartphones will hide virtual keyboard
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				Util.hideSoftKeyboard(LoginActivity.this);
				return false;
			}
		});

		// Inflated without attaching so the view can get the fill-and-center params below before
		// being added.
		m_Container = LayoutInflater.from(this).inflate(R.layout.container, 
				m_Layout, 
				false);

		// set to fill the parent view
		RelativeLayout.LayoutParams lp = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
						RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		m_Container.setLayoutParams(lp);
		m_Layout.addView(m_Container);
	}
	
	private boolean _autoConnectAllowed(int lastActivityId)
	{
		Log.d("autologincheck", "setting = " + Settings.autoConnect(this) 
				   + "    skipallowed = " + this.getSkipAllowed(this)
				   + "    ID = " + lastActivityId);
		// Auto login needs the setting, the skip flag, and arrival from the start screen (or -1,
		// which StartActivity sets on resume), from settings, or from the web client.
		return (Settings.autoConnect(this) && 
				this.getSkipAllowed(this)  && 
				(   lastActivityId == StartActivity.ID
				 || lastActivityId == -1
				 || lastActivityId == SettingsActivity.ID
				 || lastActivityId == WebClientActivity.ID
				 ) 
				 );
	}
	

	@Override
	protected void onResume() 
	{
		// Hidden first so the form does not flash when auto login immediately starts the web
		// client.
		if (m_Layout != null)
			// hide the layout until it is clear whether auto login starts
			m_Layout.setVisibility(View.INVISIBLE);
		Log.d("LoginActivity", "onResume");
		super.onResume();
		int last = this.getLastActivity(this);
		
        // While the screen is off or a daydream runs, nothing happens: no auto login, and the last
        // activity stays unchanged.
        if(Settings.isInteractive(this) && !m_isDreaming)
        {	
			SharedPreferences prefs = getSharedPreferences(PREF_LOGIN_CREDENTIALS, MODE_PRIVATE);
			String username = prefs.getString(USERNAME, "");
			// The stored value is the hash from Util.Hash, and that hash is what the web client
			// receives.
			String password = prefs.getString(PASSWORD, ""); // hashed password			
			
		    // autologin
		    if(username.isEmpty() || password.isEmpty() || !_autoConnectAllowed(last) || m_LoginResult != Util.RESPONSECODE_OK)
		    {
		    	// Reached when the stored username or hash is empty, auto login is not allowed, or
		    	// the last web client result was not OK.
		    	if (m_Layout != null)
					// show the login form
					m_Layout.setVisibility(View.VISIBLE);
		    	// show placeholder for a saved password
		    	if (password.isEmpty() == false)
		    		password = USE_SAVED_PW;
		    	
		    	this.setSkipAllowed(this, true);
				
				if (username != null)
				{
					// Username
					EditText edTemp = findViewById(R.id.login_username_edittext);
					// The form fields exist only while the front fragment is shown, hence the null
					// checks.
					if (edTemp != null)
						edTemp.setText(username);
				
					// save password (checkbox)
					CheckBox saveCheck = findViewById(R.id.login_storepassword_checkbox);
					
					if (saveCheck != null)
					{
						boolean autoConnect = Settings.autoConnect(this);
						
						EditText et = findViewById(R.id.login_password_edittext);
						if (et != null)
						{
							// With auto connect off, the stored hash is also erased, so the
							// placeholder can no longer stand in for it.
							if (autoConnect)
								// "fill" password field with hint characters
								et.setText(password);
							else
							{
								// delete PW-field
								et.setText("");
								// also delete saved PW
								SharedPreferences.Editor editor = getSharedPreferences(PREF_LOGIN_CREDENTIALS, MODE_PRIVATE).edit();
								editor.putString(PASSWORD, "");
								editor.commit();
							}
						}
						
						// The checkbox mirrors the auto connect setting; clicking it writes that
						// same preference.
						saveCheck.setChecked(autoConnect);
					}
				}
	    	}
		    else
		    {
		    	loginWithCredentials(username, password);
		    }

	    	// Recorded after either branch. A later resume that still finds this ID as last
	    	// activity does not qualify for auto login.
	    	this.setLastActivity(this, LoginActivity.ID);
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("LoginActivity", "onCreate");
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null)
		{
			// The receiver only learns of later changes, so the dreaming flag is carried across
			// recreation.
			m_isDreaming = savedInstanceState.getBoolean("dreamstate", false);
		}
	
	    // Tracks the daydream state so onResume can skip auto login while the screen saver runs.
	    m_Receiver = new BroadcastReceiver()
	    {   
	    	@Override
	    	public void onReceive(Context context, Intent intent) 
	    	{
	    		Log.d("DreaminReceiver:", "Intent: " + intent.getAction());
	    		if(Intent.ACTION_DREAMING_STARTED.equals(intent.getAction()))
	    		{
	    			m_isDreaming = true;
	    		}
	    		else
	    		{
		    		if(Intent.ACTION_DREAMING_STOPPED.equals(intent.getAction()))
		    		{
		    			m_isDreaming = false;
		    		}
	    		}
	    	}
		};
	    
	    IntentFilter filter = new IntentFilter(Intent.ACTION_DREAMING_STARTED);
	    filter.addAction(Intent.ACTION_DREAMING_STOPPED);
	    // Registered here and unregistered in onDestroy, so the flag keeps updating while the
	    // activity is in the background.
	    registerReceiver(m_Receiver, filter);
					
		m_Id = ID;
		// Each new instance starts with a clean result and may try auto login again.
		m_LoginResult = Util.RESPONSECODE_OK;
		
		initializeView();		
		setContentView(m_Layout); 
		
		m_ShowingBack = false;
		
		// On recreation the fragment manager restores the shown fragment itself; adding another
		// would stack a second front.
		if (savedInstanceState == null) 
		{
			// If there is no saved instance state, create an initial fragment.
			getFragmentManager().beginTransaction()
			.add(R.id.container, new LoginFrontFragment())
			.commit();
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
	{
	  super.onSaveInstanceState(savedInstanceState);
	  savedInstanceState.putBoolean("dreamstate", m_isDreaming);
	}

	@Override
	public void onDestroy()
	{
		Log.d("LoginActivity", "onDestroy");
		super.onDestroy();
		if (m_Receiver != null)
		{
			unregisterReceiver(m_Receiver);
			m_isDreaming = false;
		}
	}
	
	public void onInfoButtonClicked(View v)
	{
		flipLoginFragment();
	}

	public void onSettingsQuickButtonClicked(View v)
	{
		openSettings();
	}
	
	public void onStorepasswordCheckboxClicked(View v)
	{
	    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
	    // The "store password" checkbox is stored as the auto connect preference, not as a
	    // separate flag.
	    editor.putBoolean(SettingsActivity.KEY_PREF_AUTO_CONNECT, ((CheckBox)v).isChecked());
	    editor.commit();
	}

	public void onLoginButtonClicked(View v)
	{
		String username = ((EditText)findViewById(R.id.login_username_edittext)).getText().toString();		
		// hash pw
		String password = ((EditText)findViewById(R.id.login_password_edittext)).getText().toString();
		String hashedPassword;
		boolean changed;
	    // An untouched placeholder means the stored hash is reused. Otherwise the typed text is
	    // hashed, and an empty field hashes to "".
	    if (password.equals(USE_SAVED_PW) == true)
	    {
	    	SharedPreferences prefs = getSharedPreferences(LoginActivity.PREF_LOGIN_CREDENTIALS, MODE_PRIVATE);
	    	hashedPassword = prefs.getString(LoginActivity.PASSWORD, ""); // hashed password
	    	changed = false;
	    }
	    else
	    {
	    	hashedPassword = Util.Hash(password);
	    	changed = true;
	    }
		//save data
	    SharedPreferences.Editor editor = getSharedPreferences(LoginActivity.PREF_LOGIN_CREDENTIALS, MODE_PRIVATE).edit();
	    editor.putString(LoginActivity.USERNAME, username);
	    // The username is always saved; the hash is saved only when a password was typed.
	    if (changed)
	    {
	    	// only save pw if changed (i.e. not the restored saved pw)
	    	editor.putString(LoginActivity.PASSWORD, hashedPassword);
	    }
	    editor.commit();
		
		loginWithCredentials(username, hashedPassword);
	}
	
	private void loginWithCredentials(String username, String password)
	{
		// login
		Bundle parameterBundle = new Bundle();
		parameterBundle.putString(USERNAME, username);
		// This is the hash, never the typed password.
		parameterBundle.putString(PASSWORD, password);
		
		Intent intent = new Intent(this, WebClientActivity.class);
		intent.putExtras(parameterBundle);
		// to be on the save side
		m_LoginResult = Util.RESPONSECODE_OK;
		// m_LoginResult is reset before the web client starts, so only its new result counts.
		startActivityForResult(intent, REQUESTCODE_WEBCLIENT);
	}
	
	// staying in LoginActivity (no switch)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("LoginActivity", "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
		switch(requestCode)
		{
			// onActivityResult runs before onResume, so a non-OK code stops the auto login that
			// the following onResume would otherwise start.
			case REQUESTCODE_WEBCLIENT:
			{
				// remember the result, stay in loginactivity
				m_LoginResult = resultCode;
				break;
			}
		}
	}

	private void flipLoginFragment() 
	{
		// started Back and called Back
		if (m_ShowingBack == true)
		{
			// Popping the back stack undoes the replace and plays the reverse flip animations.
			getFragmentManager().popBackStack();
			m_ShowingBack = false;
			return;
		}
		// showed Front and called Back
		else 
			m_ShowingBack = true;
		
		// Create and commit a new fragment transaction that adds the fragment for the back of
		// the card, uses custom animations, and is part of the fragment manager's back stack.
		getFragmentManager()
				.beginTransaction()

				// Use opposing animations for stacking and popping
				.setCustomAnimations(R.animator.login_flip_right_in, R.animator.login_flip_right_out, 
							         R.animator.login_flip_left_in, R.animator.login_flip_left_out)

				// switch out the fragment on top of the view
				.replace(R.id.container, new LoginBackFragment())

				// add this transaction to the back stack
				.addToBackStack(null).commit();
	}

	/**
	 * A fragment containing a simple view.
	 */
	public static class LoginFrontFragment extends Fragment 
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			// prepare view with front layout
			return inflater.inflate(R.layout.login, container, false);
		}
	}

	/**
	 * A fragment containing a simple view.
	 */
	public static class LoginBackFragment extends Fragment 
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			// prepare view with back layout
			View view = inflater.inflate(R.layout.login_info, container, false);
			TextView version = view.findViewById(R.id.login_info_text_version);
			if (version != null)
			{
				version.setText(getResources().getString(R.string.login_info_text_Version) + " 1.1.6"); 						
			}
			return view;
		}
	}
}
