/*
 * Runs a login session to a facility server inside a WebClientView. It connects either directly to
 * a stored server address or through a remote proxy device. onCreate builds the view and then
 * calls initializeConnection, which picks remote, local or automatic mode from preferences and the
 * stored online credentials. The local path first probes the server with an HTTP request before
 * loading the page. The remote path restores a saved device or fetches a device list, and
 * logInToDevice then loads the device's proxy URL with a Basic header. After each page load an API
 * object is injected into the page, and a 35-second timer shows an error unless m_LoginSucceeded
 * is set first; m_IsFinishing, set by finishWebClientActivity, silences later error paths.
 */
package de.torrenor.facilitypilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import de.torrenor.facilitypilot.dialogs.CertificateDialogFragment;
import de.torrenor.facilitypilot.dialogs.DeviceDialogFragment;
import de.torrenor.facilitypilot.exceptions.CertificateNotFoundException;
import de.torrenor.facilitypilot.model.Device;
import de.torrenor.facilitypilot.model.DeviceList;
import de.torrenor.facilitypilot.util.CertificateUtils;
import de.torrenor.facilitypilot.util.RestUtil;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebClientActivity extends FacilityPilotActivity implements WebClientView.WebViewListener,
        DeviceDialogFragment.DeviceDialogCallback {
    /**
     * Stored into m_Id in onCreate and passed to setLastActivity on every resume.
     */
    public static final int ID = 2;

    RelativeLayout m_Layout;
    WebClientView m_WebView;
    View m_Loading;
    /**
     * Toast shown while a remote proxy page loads; onFinishedLoading cancels it once the page has
     * finished.
     */
    protected Toast m_RemoteMessage;
    /**
     * Resource id of the preference key under which the chosen remote device is kept as JSON.
     * Saving, clearing and restoring all read this field when they run.
     */
    protected int m_RemoteDeviceStringID = R.string.remote_device_key;
    /**
     * Set in onStop just before the logout script is injected, so onLogout can tell a
     * stop-triggered logout from one the page started itself.
     */
    private boolean m_logoutInjectedByOnStop = false;
    /**
     * Set by loginSuccess and onJavascriptModalDialog, and reset by _loadUrl before a local page
     * load; the login timer reads it to decide whether to report an error.
     */
    boolean m_LoginSucceeded = false;
    /**
     * At most one pending login timeout; onFinishedLoading cancels the old timer before replacing
     * it, and finishing or destroying cancels it too.
     */
    Timer m_LoginTimer = null;
    /**
     * Only finishWebClientActivity sets this, and nothing resets it, so once finishing starts,
     * load errors and the login timeout are ignored.
     */
    boolean m_IsFinishing = false;

    /**
     * The single dialog currently on screen; every dialog method dismisses the previous one before
     * replacing this reference.
     */
    private AlertDialog m_Alert = null;

    /*
     * Javascript - Interface
     */

    public void showAlert(final String message) {
        // Shows the page's message in a non-cancelable dialog whose OK button only closes it; the
        // activity keeps running.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Dismissing the earlier dialog first keeps at most one alert on screen.
        _DismissAlertDialog();
        m_Alert = builder.create();
        m_Alert.show();
    }

    /**
     * OK finishes the activity without calling setResult, so the caller gets whatever result was
     * set before.
     */
    public void sessionInvalid() {
        Log.d("WebClientActivity", "loginFailed()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_session_invalid_title)
                .setMessage(R.string.alert_session_invalid_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finishWebClientActivity();
                    }
                });
        _DismissAlertDialog();
        m_Alert = builder.create();
        m_Alert.show();
    }

    /**
     * onLogout finishes the activity, so it is posted to the UI thread; runOnUiThread runs it at
     * once if already there.
     */
    public void clientLogout() {
        Log.d("WebClientActivity", "clientLogout()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onLogout();
            }
        });
    }

    /**
     * Unlike sessionInvalid, this reports RESULT_FIRST_USER, so the caller can tell a rejected
     * login apart from a connection error.
     */
    public void loginFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_login_failed_title)
                .setMessage(R.string.alert_login_failed_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();


                        // The result must be set before finish, or the caller would not receive
                        // it.
                        setResult(RESULT_FIRST_USER, new Intent());
                        Runnable finisher = new Runnable() {
                            @Override
                            public void run() {
                                finishWebClientActivity();
                            }
                        };
                        runOnUiThread(finisher);
                    }
                });
        _DismissAlertDialog();
        m_Alert = builder.create();
        m_Alert.show();
    }

    /**
     * Removes the loading overlay and marks the login as done, which stops the pending timeout
     * from showing an error.
     */
    public void loginSuccess() {

        Log.d("WebClientActivity", "loginSuccess()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The parent check makes repeated calls harmless, because after the first removal
                // the overlay has no parent.
                if (m_Loading.getParent() != null) {
                    ((ViewGroup) m_Loading.getParent()).removeView(m_Loading);
                }
            }
        });

        // Set on the calling thread right away, while the overlay removal is only posted to the UI
        // thread.
        m_LoginSucceeded = true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d("WebClientActivity", "webview onCreate");
        super.onCreate(savedInstanceState);

        // m_Id is set before the view and the connection start. initializeWebView must run before
        // initializeConnection, because connection callbacks load into m_WebView.
        m_Id = ID;
        initializeWebView();
        initializeConnection();

    }


    @Override
    protected void onStop() {
        Log.d("WebClientActivity", "webview onStop");

        //first check for preferences
        if (Settings.autoConnect(this)) {
            // stay logged in
        } else {
            //then log out
            m_logoutInjectedByOnStop = true;
            // Without auto-connect the server session is ended by calling the page's logout
            // script, and then the activity finishes, so returning starts a fresh login.
            m_WebView.loadUrl("javascript:" + "ESF.clientEventSender.logout();");
            finishWebClientActivity();
        }

        super.onStop();
    }


    @Override
    protected void onResume() {
        Log.d("WebClientActivity", "webview onResume");
        super.onResume();

        // Records this screen as the last one visited, under ID.
        setLastActivity(this, ID);

        // The null check guards lifecycle calls that could arrive before initializeWebView has
        // created the view.
        if (m_WebView != null) {
            m_WebView.onResume();
            m_WebView.resumeTimers();
            Log.d("WebClientActivity", "resume Timers");
        }
    }


    @Override
    protected void onPause() {
        Log.d("WebClientActivity", "webview onPause");

        super.onPause();

        if (m_WebView != null) {
            m_WebView.onPause();
            // pauseTimers pauses JavaScript timers for all WebViews in the process, and onResume
            // calls resumeTimers to undo it.
            m_WebView.pauseTimers();
            Log.d("WebClientActivity", "pause Timers");
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("WebClientActivity", "webview onDestroy");
        _DismissAlertDialog();
        // Cancelling the timer keeps its task from posting an error dialog after the activity is
        // gone.
        if (m_LoginTimer != null) {
            m_LoginTimer.cancel();
        }
        m_WebView.destroy();
        if (!this.isFinishing()) {
            this.finish();
        }
        super.onDestroy();
    }

    private void onLogout() {
        // Only a logout the page started itself calls setSkipAllowed(this, false); a logout caused
        // by onStop skips it.
        if (!m_logoutInjectedByOnStop) {
            setSkipAllowed(this, false);
            m_logoutInjectedByOnStop = false;
        }

        finishWebClientActivity();
    }

    public void initializeWebView() {
        m_Layout = new RelativeLayout(this);
        // The loading layout is added after the web view, so it covers the page until loginSuccess
        // removes it.
        m_Loading = LayoutInflater.from(this).inflate(R.layout.loading, null, false);

        m_WebView = new WebClientView(this);
        m_WebView.addWebViewListener(this);

        m_Layout.addView(m_WebView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_Layout.addView(m_Loading, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        CookieManager cookieManager = CookieManager.getInstance();
        // From Lollipop on, third-party cookies need a per-WebView opt-in; older levels only have
        // the global accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(m_WebView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        setContentView(m_Layout);
        // Undoes any earlier pauseTimers, which works process-wide, so scripts on the new page
        // run.
        m_WebView.resumeTimers();
    }


    /**
     * Stores the device as JSON so a later remote start with auto-connect can skip the device
     * list. A null device or a failed conversion leaves the stored value as it was, and apply
     * writes in the background.
     */
    private void _saveRemoteDevicetoSharedPreferences(Device device) {
        if (device != null) {
            String json = null;
            try {
                Gson gson = new Gson();
                json = gson.toJson(device);
            } catch (Exception e) {
                Log.d("saveRemoteDevice", "Could not convert Device to json");
            }
            if (json != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(m_RemoteDeviceStringID), json);
                editor.apply();
            }
        }
    }

    /**
     * Putting null removes the key from SharedPreferences, so the next _connectRemote reads null
     * and fetches the device list again.
     */
    private void _clearRemoteDevice() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(m_RemoteDeviceStringID), null);
        editor.apply();
    }

    public void initializeConnection() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The mode is stored as a string and defaults to the connection_mode_local integer.
        // parseInt throws on a non-numeric value, and a number matching none of the cases connects
        // nowhere.
        Integer connection_mode = Integer.parseInt(prefs.getString("pref_connection_mode",
                Integer.toString(getResources().getInteger(R.integer.connection_mode_local))));


        // Null unless both online mail and password are stored and non-empty.
        String autorizationHeader = _GetAuthHeader(prefs);
        String server_address = prefs.getString("pref_address", null);

        // Without online credentials the connection is always local, whatever the mode preference
        // says.
        if (autorizationHeader != null) {
            switch (connection_mode) {
                case Util.CONNECTION_MODE_REMOTE:
                    _connectRemote(autorizationHeader);
                    break;
                case Util.CONNECTION_MODE_LOCAL:
                    _connectLocal(server_address);
                    break;
                case Util.CONNECTION_MODE_AUTO:
                    _connectAutomatically(autorizationHeader, server_address);
                    break;
            }

        } else {
            // local connection
            Log.d("WebClientActivity", "No remote credentials available. Connecting local.");
            _connectLocal(server_address);
        }
    }


    private void _connectAutomatically(final String autorizationHeader, final String server_address) {

        // With a non-empty server address, the address is probed first and remote is the fallback;
        // with no address, the connection goes straight to remote.
        if (server_address != null && !server_address.isEmpty()) {
            _checkConnection(autorizationHeader, server_address);
        } else {
            _connectRemote(autorizationHeader);
        }
    }


    /**
     * Probes the local server with the same login URL the page would use. A response of any kind
     * hands over to _connectLocal. A failure falls back to the remote connection, unless the
     * server certificate is unknown, in which case the user is asked to accept it first.
     */
    private void _checkConnection(final String autorizationHeader, final String server_address) {
        Bundle extras = this.getIntent().getExtras();
        // Username and password come from the intent extras and are URI-encoded into the query
        // string, after the device information from Util.
        String url = server_address + "/Default.aspx?" + Util.GetDeviceInfosAsQueryString(this.getContentResolver()) + "&UsrID=" + Uri.encode(extras.getString("username")) + "&HPWD=" + Uri.encode(extras.getString("password"));
        try {
            // Uses the client from RestUtil, whose failures can wrap a
            // CertificateNotFoundException carrying the server certificate.
            OkHttpClient client = RestUtil.getAllTrustingClient(this.getApplicationContext());
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On connection error try remote connection
                    boolean continue_local_connect = false;
                    // The certificate exception is looked for two causes deep in the IOException
                    // chain; any other failure takes the fallback below.
                    if (e.getCause() != null && e.getCause().getCause() != null) {
                        Throwable cause = e.getCause().getCause();
                        if (cause instanceof CertificateNotFoundException) {
                            continue_local_connect = true;

                            X509Certificate cert = ((CertificateNotFoundException)cause).getX509Certificate();

                            CertificateDialogFragment dialog = new CertificateDialogFragment();
                            dialog.show(cert, getFragmentManager(), new CertificateDialogFragment.Callback() {
                                @Override
                                public void onCertificateConfirmed(X509Certificate cert) {
                                    // Once the certificate is saved, the whole probe runs again,
                                    // so the retried request can pass the certificate check.
                                    boolean success = CertificateUtils.encodeAndSaveCertificate(getApplicationContext(), cert);
                                    if(success) {
                                        _checkConnection(autorizationHeader, server_address);
                                    }
                                }

                                @Override
                                public void onCertificateDeclined() {
                                    // OkHttp and dialog callbacks can arrive off the UI thread, so
                                    // each fallback is posted with runOnUiThread.
                                    if (!autorizationHeader.isEmpty()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                _connectRemote(autorizationHeader);
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                displayConnectionError(R.string.alert_no_connected_remote_device);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }

                    // The fallback is skipped while the certificate dialog is open, so the
                    // dialog's answer alone decides what happens next.
                    if(!continue_local_connect) {
                        Log.d("WebClientActivity", "Error, could not connect local, try remote: " + e.getMessage());
                        if (!autorizationHeader.isEmpty()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _connectRemote(autorizationHeader);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayConnectionError(R.string.alert_no_connected_remote_device);

                                }
                            });
                        }
                    }

                }

                // OkHttp calls onResponse for any HTTP status, so even an error page counts as
                // reachable. Closing the body frees the connection, and _connectLocal then sends
                // its own request.
                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    response.close();
                    // connect local
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _connectLocal(server_address);
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.d("WebClientActivity", "Error, could not connect local, try remote: " + e.getMessage());
            if (!autorizationHeader.isEmpty()) {
                _connectRemote(autorizationHeader);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayConnectionError(R.string.alert_no_connected_remote_device);
                    }
                });
            }
        }
    }

    /**
     * With auto-connect on and a stored device, logs straight in to that device. Otherwise it
     * fetches the device list for the online account and hands it to _LogInToMyJung. Stored JSON
     * that cannot be read shows the login-failed error instead of falling back to the list.
     */
    protected void _connectRemote(final String autorizationHeader) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Device device = null;

        String serial_device = prefs.getString(getString(m_RemoteDeviceStringID), null);

        // check if we connect automatically
        if (Settings.autoConnect(this) && serial_device != null) {
            try {
                device = new Gson().fromJson(serial_device, Device.class);
            } catch (Exception e) {
                Log.d("WebClientActivity", "Could not get deserialize remote device");
            }
            if (device != null) {
                logInToDevice(device);
            } else {
                displayConnectionError(R.string.alert_login_failed_message);

            }
        } else {
            // fetch the device list
            try {
                // A default OkHttpClient, unlike the RestUtil client used for local connections.
                OkHttpClient client = new OkHttpClient();

                //Always the same ID
                Request request = new Request.Builder()
                        .url("https://remote-portal.example/api/0.2/devices/APP_ID_PLACEHOLDER")
                        .addHeader("Authorization", autorizationHeader)
                        .build();

                // Both callbacks run on OkHttp's worker threads, which is why the dialogs are
                // posted to the UI thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // this call could be a redundance to an error in the webservice
                        Log.d("WebClientActivity", "Error, while getting Devices: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayConnectionError(R.string.alert_remote_login_failed_message);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {

                        try {
                            // Reads the whole body as text. A missing body, invalid JSON or any
                            // exception from the login step ends in the remote-login error.
                            String respString = response.body().string();
                            Gson gson = new Gson();
                            //TODO: check for authorizationProblem
                            DeviceList list = gson.fromJson(respString, DeviceList.class);
                            _LogInToMyJung(list);
                        } catch (final Exception e) {
                            Log.d("WebClientActivity", "Error, while parsing Devices: " + e.getMessage());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayConnectionError(R.string.alert_remote_login_failed_message);

                                }
                            });
                        }
                    }
                });
            } catch (Exception e) {
                Log.d("WebClientActivity", "Error, while getting Devices: " + e.getMessage());
                displayConnectionError(R.string.alert_remote_login_failed_message);
            }
        }

    }

    private void _LogInToMyJung(DeviceList devices) {

        // Exactly one device logs in directly, if it is connected. A null list, an empty list or
        // several devices open the picker dialog, which answers through onItemSelected or
        // onDeviceDialogCanceled.
        if (devices != null && devices.getDevices() != null && devices.getDevices().size() == 1) {
            Device device = devices.getDevices().get(0);
            if (device.getConnection().isConnected()) {
                logInToDevice(device);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayConnectionError(R.string.alert_no_connected_remote_device);
                    }
                });
            }
        } else {
            DeviceDialogFragment dialog = new DeviceDialogFragment();
            dialog.setDevices(devices);
            dialog.show(getFragmentManager(), DeviceDialogFragment.class.getName());
        }
    }

    /**
     * Builds the Basic header again from preferences and stores the device for later auto-connect.
     * It then loads the device's proxy URL plus the login query, with the header attached. A null
     * device or missing credentials finish the activity with RESPONSECODE_CONNECTIONERROR.
     */
    public void logInToDevice(final Device device) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String authorizationHeader = _GetAuthHeader(prefs);
        if (device != null && authorizationHeader != null) {
            final HashMap<String, String> header = new HashMap<String, String>();
            header.put("Authorization", authorizationHeader);

            Bundle extras = this.getIntent().getExtras();

            // Saved before loading, so if the load fails or times out, onFinishedWithError or the
            // login timer clears it again.
            _saveRemoteDevicetoSharedPreferences(device);

            final String url = device.getLinks().getProxyUrl() + "/Default.aspx?" + Util.GetDeviceInfosAsQueryString(this.getContentResolver()) + "&UsrID=" + Uri.encode(extras.getString("username")) + "&HPWD=" + Uri.encode(extras.getString("password"));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    m_RemoteMessage = Toast.makeText(WebClientActivity.this, R.string.toast_remote_msg, Toast.LENGTH_LONG);
                    m_RemoteMessage.show();

                    m_WebView.loadUrl(url, header);
                    // Drops any SSL error decisions the WebView has remembered.
                    m_WebView.clearSslPreferences();
                }
            });
        } else {
            _setResultAndFinish("", Util.RESPONSECODE_CONNECTIONERROR);
        }
    }

    /**
     * The device picked in the dialog goes through the same login path as a single-device list.
     */
    @Override
    public void onItemSelected(Device device) {
        logInToDevice(device);

    }

    /**
     * Builds a Basic header from "mail:password". For example, mail "a@b" and password "p" give
     * "a@b:p", which becomes "Basic YUBiOnA=". NO_WRAP keeps the Base64 text free of line breaks
     * so the header stays on one line.
     */
    private String _GetAuthHeader(SharedPreferences prefs) {
        String onlineMail = prefs.getString("pref_myjung_mail", null);
        String onlinePassword = prefs.getString("pref_myjung_pw", null);

        if (onlineMail != null && onlinePassword != null && !onlineMail.isEmpty() && !onlinePassword.isEmpty()) {
            return "Basic " + Base64.encodeToString((onlineMail + ":" + onlinePassword).getBytes(), Base64.NO_WRAP);
        } else {
            return null;
        }
    }


    /*
    RESPONSE BUTTON CLICKED
     */
    @Override
    public void onDeviceDialogCanceled() {
        // Closing the device picker without a choice ends the activity with a connection-error
        // result.
        _setResultAndFinish("", Util.RESPONSECODE_CONNECTIONERROR);
    }

    protected void _setResultAndFinish(String message, int resultId) {
        // A null or empty message is not logged.
        if (message != null && !message.isEmpty()) {
            Log.d("WebClientActivity", message);
        }
        // The result is set before finishing so it reaches the caller.
        setResult(resultId, new Intent());
        finishWebClientActivity();
    }


    /**
     * Probes the server first, then loads the login page in the web view once any response
     * arrives. The certificate flow matches _checkConnection, except that declining finishes the
     * activity. Any other failure reports an incorrect address.
     */
    private void _connectLocal(final String server_address) {

        Bundle extras = this.getIntent().getExtras();
        String url = server_address + "/Default.aspx?" + Util.GetDeviceInfosAsQueryString(this.getContentResolver()) + "&UsrID=" + Uri.encode(extras.getString("username")) + "&HPWD=" + Uri.encode(extras.getString("password"));

        try {
            OkHttpClient client = RestUtil.getAllTrustingClient(this.getApplicationContext());
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    boolean continue_local_connect = false;
                    if (e.getCause() != null && e.getCause().getCause() != null) {
                        Throwable cause = e.getCause().getCause();
                        if (cause instanceof CertificateNotFoundException) {
                            continue_local_connect = true;

                            X509Certificate cert = ((CertificateNotFoundException)cause).getX509Certificate();

                            CertificateDialogFragment dialog = new CertificateDialogFragment();
                            dialog.show(cert, getFragmentManager(), new CertificateDialogFragment.Callback() {
                                @Override
                                public void onCertificateConfirmed(X509Certificate cert) {
                                    boolean success = CertificateUtils.encodeAndSaveCertificate(getApplicationContext(), cert);
                                    if(success) {
                                        // Once the certificate is saved, the probe is repeated
                                        // from the start.
                                        _connectLocal(server_address);
                                    }
                                }

                                @Override
                                public void onCertificateDeclined() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finishWebClientActivity();
                                        }
                                    });
                                }
                            });
                        }
                    }

                    // Skipped while the certificate dialog decides the outcome.
                    if (!continue_local_connect) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayConnectionError(R.string.alert_incorrect_uri_message);
                            }
                        });
                    }

                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // Only reachability matters here, so the body is closed unread and the page
                    // itself is loaded by _loadUrl.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _loadUrl(server_address);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Thrown before sending, for example when Request.Builder rejects a URL built from a
            // missing or malformed address.
            displayConnectionError(R.string.alert_incorrect_uri_message);
        }

    }


    private void _loadUrl(String server_address) {
        // A null address would make a URL starting with "null", so it is rejected here by
        // throwing.
        if (server_address == null) throw new RuntimeException();

        Bundle extras = this.getIntent().getExtras();
        String url = server_address + "/Default.aspx?" + Util.GetDeviceInfosAsQueryString(this.getContentResolver()) + "&UsrID=" + Uri.encode(extras.getString("username")) + "&HPWD=" + Uri.encode(extras.getString("password"));

        Log.d("WebClientView", "connect to " + server_address);
        // Reset before each load so that only a success reported by the new page counts against
        // the timeout.
        m_LoginSucceeded = false;
        // Shows the no-connection error instead of loading when no network is active.
        if (isNetworkConnected(this)) {
            m_WebView.loadUrl(url);
            m_WebView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            displayConnectionError(R.string.alert_noConnection_error);
        }
    }


    /**
     * True only when an active network exists and reports itself connected.
     */
    protected boolean isNetworkConnected(Context c) {
        ConnectivityManager conMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Logs the session out on the page and clears cookies where the API level needs it, then
        // finishes.
        m_WebView.loadUrl("javascript:" + "ESF.clientEventSender.logout();");
        clearWebViewSessions();
        super.onBackPressed();
        finishWebClientActivity();
    }

    /**
     * Once finishing has started, errors are ignored. Otherwise the stored remote device is
     * cleared so the next start shows the device list again.
     */
    @Override
    public void onFinishedWithError() {
        if (!m_IsFinishing) {
            _clearRemoteDevice();
            displayConnectionError(R.string.alert_loading_finished_with_error);
        }
    }

    /**
     * Runs after every page load. It injects an API object whose functions navigate to fct: URLs
     * named after the handler methods above, passing the showAlert message URI-encoded.
     */
    @Override
    public void onFinishedLoading() {
        // Inject API for Login true | false

        String js = "var API = {\n" +
                "    'loginFailed' : function(message){\n" +
                "        window.location = 'fct:LoginFailed';\n" +
                "    },\n" +
                "    'showAlert' : function(message){\n" +
                "        window.location = 'fct:AlertMessage?' + encodeURIComponent(message);\n" +
                "    },\n" +
                "    'loginSuccess' : function(){\n" +
                "        window.location = 'fct:LoginSuccess';\n" +
                "    },\n" +
                "    'sessionInvalid' : function(){\n" +
                "        window.location = 'fct:SessionInvalid';\n" +
                "    },\n" +
                "    'clientLogout' : function(){\n" +
                "        window.location = 'fct:ClientLogout';\n" +
                "    }\n" +
                "}";
        m_WebView.evaluateJavascript(js, null);

        // The timeout is started only while no login has succeeded. Each load replaces the earlier
        // timer, so only the latest page's 35 seconds count.
        if (!m_IsFinishing && !m_LoginSucceeded) {
            if (m_LoginTimer != null) {
                m_LoginTimer.cancel();
            }
            m_LoginTimer = new Timer();
            // 3500 * 10 gives 35000 ms. The task runs on the Timer thread, checks both flags
            // again, and posts the error dialog to the UI thread.
            m_LoginTimer.schedule(new TimerTask() {
                public void run() {
                    if (!m_LoginSucceeded && !m_IsFinishing) {
                        // A login that times out also discards the stored remote device, just as
                        // onFinishedWithError does.
                        _clearRemoteDevice();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    displayConnectionError(R.string.alert_loading_finished_with_error);
                                } catch (Exception e) {
                                    Log.d("WebClientActivity", "Error: " + e.getMessage());
                                }
                            }
                        });
                    }
                }
            }, 3500 * 10); // wait 35 Seconds
        }

        // The remote toast is no longer needed once a page has finished loading.
        if (m_RemoteMessage != null) {
            m_RemoteMessage.cancel();
        }
    }

    @Override
    public void onJavascriptModalDialog() {
        Log.d("WebClientActivity", "Javascript.alert()");
        // A JavaScript modal dialog counts as a successful login, so the timeout does not replace
        // the page's own dialog with an error.
        this.m_LoginSucceeded = true;
    }


    /**
     * Shows a login error with two buttons. OK finishes without setting a result, and Cancel
     * finishes with RESPONSECODE_CONNECTIONERROR. If neither is pressed, the dialog and the
     * activity close after 10 seconds.
     */
    protected void displayConnectionError(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_login_failed_title)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Log.d("WebClientActivity", "failed to connect");
                        finishWebClientActivity();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        _setResultAndFinish(null, Util.RESPONSECODE_CONNECTIONERROR);
                    }
                });

        _DismissAlertDialog();
        m_Alert = builder.create();
        // The owner activity is read by the auto-close task, so it skips the close once the
        // activity is finishing.
        m_Alert.setOwnerActivity(this);

        // The dialog is not shown once the activity is finishing, but the auto-close task is still
        // posted.
        if (!isFinishing()) {
            m_Alert.show();
        }
        // close the dialog and the activity automatically after 10 seconds
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Activity ownerActivity = m_Alert.getOwnerActivity();
                if (ownerActivity != null && !ownerActivity.isFinishing()) {
                    m_Alert.dismiss();
                    finishWebClientActivity();
                }
            }
        };

        // Any dismissal cancels the auto-close. This covers a button press and also
        // _DismissAlertDialog replacing this dialog with a newer one.
        m_Alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(runnable);
            }
        });


        // 10000 ms gives the 10-second auto-close.
        handler.postDelayed(runnable, 10000);
    }

    private void _DismissAlertDialog() {
        // Dismisses only a dialog that is actually showing; a null or already closed alert is left
        // alone.
        if (m_Alert != null && m_Alert.isShowing()) {
            m_Alert.dismiss();
        }
    }

    private void clearWebViewSessions() {
        Log.d("WebClientActivity", "clearSessions");

        // Cookies are removed only below Lollipop; on newer API levels this method only logs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }
    }

    private void finishWebClientActivity() {
        Log.d("WebClientActivity", "finish web client activity");
        // The flag is set first, so a timer task or load callback still in flight finds it and
        // shows no error.
        m_IsFinishing = true;


        if (m_LoginTimer != null) {
            m_LoginTimer.cancel();
            // purge drops the cancelled tasks from the timer's queue.
            m_LoginTimer.purge();
        }

        clearWebViewSessions();
        finish();
    }
}
