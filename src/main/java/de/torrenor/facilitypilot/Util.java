/*
 * Shared constants plus three helpers: one builds a device-info query string, one produces the
 * password hash used by login, and one hides the soft keyboard.
 */
package de.torrenor.facilitypilot;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util 
{
	public static final String			DEVICE_REQUEST_URL = "https://start.remote.example/api/0.2/devices/<DEVICE_ID>";
	public static final String			AUTHORIZATION = "Authorization";
	public static final String			PREFIX_BASIC = "Basic ";
	public static final String			COLON = ":";
	/**
	 * Result codes compared with the value handed back to LoginActivity from the web client; any
	 * value other than RESPONSECODE_OK keeps the login form shown.
	 */
	public static final int				RESPONSECODE_OK = 0;
	public static final int				RESPONSECODE_WRONG_CREDENTIALS = 1;
	public static final int				RESPONSECODE_CONNECTIONERROR = 2;
	public static final float			SCALE = 1f;
	/**
	 * 0xFF * 0.0f evaluates to alpha 0.
	 */
	public static final int				BUTTON_ALPHA = (int)(0xFF * 0.0f);
	public static final int				CONNECTION_MODE_AUTO = 0;
	public static final int				CONNECTION_MODE_LOCAL = 1;
	public static final int				CONNECTION_MODE_REMOTE = 2;
	
	
	public static String GetDeviceInfosAsQueryString(ContentResolver resolver)
	{
		String result;
		result = "Platform=" + "Android";
		result += "&PlatformVersion=" + android.os.Build.VERSION.RELEASE;
		// ANDROID_ID from Settings.Secure; like the other values, it is appended without URL
		// encoding.
		result += "&Uuid=" + android.provider.Settings.Secure.getString(resolver, android.provider.Settings.Secure.ANDROID_ID);
		result += "&Name=" + android.os.Build.PRODUCT;
		return result;
	}
	
	public static String Hash(String input)
	{
		// Null or empty input yields "", which LoginActivity treats as having no saved password.
		if(input == null || input.length() == 0)
	        return "";
		
		// MD5 digest as dash-separated hex bytes
		MessageDigest digest;
		try 
		{
			// The bytes use the default charset, are decoded as UTF-8, and are encoded again with
			// the default charset before digesting.
			byte[] bytes = input.getBytes();
			String text = new String(bytes, "UTF-8");
			
			digest = MessageDigest.getInstance("MD5");
			digest.update(text.getBytes());
			byte messageDigest[] = digest.digest();
	
			StringBuffer hexString = new StringBuffer();
			for (int i=0;i<messageDigest.length;i++) {
				// Masking with 0xFF maps signed bytes to 0–255; for example byte -1 gives "ff" and
				// 10 gives "a", which is padded to "0a", so the MD5 output is 16 pairs joined by
				// 15 dashes, 47 characters in all.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
				if (i != messageDigest.length -1 )
					hexString.append("-");
			}
			return hexString.toString();
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only after a caught exception, so a failure also yields "".
		return "";
	}
	
    public static void hideSoftKeyboard(Activity activity) 
    {
        InputMethodManager inputMethodManager = 
        		(InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        
        if (inputMethodManager == null || activity == null)
        	return;
        	
        // Without a focused view there is no window token to target, so nothing is hidden.
        View iv = activity.getCurrentFocus();
        if (iv == null)
        	return;
        	
        IBinder ib = iv.getWindowToken();
        if (ib == null)
        	return;
        	
        inputMethodManager.hideSoftInputFromWindow(ib, 0);
    }
}
