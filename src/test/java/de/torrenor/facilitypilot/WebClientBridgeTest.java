/*
 * Robolectric tests for the web client, run against the local server on 127.0.0.1. Each test sets
 * the connection preferences, logs in through the real login screen and waits until the web view
 * has been asked to load a URL. It then plays the page's part by calling the web view's callbacks:
 * progress reaching 100, fct: URLs the page would navigate to, load errors and JavaScript alerts.
 * The tests check the loading overlay, the dialogs, how the activity finishes, and the logout
 * script sent when leaving.
 */
package de.torrenor.facilitypilot;

import static de.torrenor.facilitypilot.ServerStandInRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J9 the web page bridge and J10 leaving the web client, on the stand-in's facility page. */
@RunWith(RobolectricTestRunner.class)
public class WebClientBridgeTest
{
	@ClassRule
	public static ServerStandInRule standIn = new ServerStandInRule();

	/**
	 * The URL the client is expected to load to log the page out.
	 */
	private static final String LOGOUT = "javascript:ESF.clientEventSender.logout();";

	/** Waits for the web client to load its page, then lets the page finish loading as the web view would. */
	private static WebClientActivity loadedPage(ActivityController<WebClientActivity> controller)
	{
		WebClientActivity web = controller.get();
		// Loading starts asynchronously, so the test polls until a URL has been handed to the web
		// view.
		waitUntil(() -> shadowOf(web.m_WebView).getLastLoadedUrl() != null);
		// Progress 100 marks a finished load, after which the tests expect the client to have
		// evaluated its API script.
		shadowOf(web.m_WebView).getWebChromeClient().onProgressChanged(web.m_WebView, 100);
		return web;
	}

	private static void page(WebClientActivity web, String url)
	{
		WebViewClient client = shadowOf(web.m_WebView).getWebViewClient();
		// The client must claim the fct: URL by returning true, so the web view does not try to
		// load it.
		assertTrue(client.shouldOverrideUrlLoading(web.m_WebView, url));
		// Runs anything the handler posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginSuccessRemovesOverlayAndAlertsShow()
	{
		// Sets mode "1" with the local HTTP address, empty mail and password settings, and
		// auto-connect off.
		settings("1", LOCAL_HTTP, "", "", false);
		WebClientActivity web = loadedPage(startWebClient("operator", "pilot"));
		String api = shadowOf(web.m_WebView).getLastEvaluatedJavascript();
		// The evaluated script defines an API object whose login-success path navigates to
		// fct:LoginSuccess, which page() then feeds back in.
		assertTrue(api, api.startsWith("var API = {") && api.contains("window.location = 'fct:LoginSuccess'"));
		// The loading overlay stays attached until login success is reported.
		assertNotNull(web.m_Loading.getParent());

		page(web, "fct:LoginSuccess");
		assertNull(web.m_Loading.getParent());

		// The text after ? is URL-decoded before it is shown: %20 becomes a space and %3F a
		// question mark, giving "Door open? Check".
		page(web, "fct:AlertMessage?Door%20open%3F%20Check");
		AlertDialog alert = waitForDialog(R.string.alert_title);
		assertEquals("Door open? Check", String.valueOf(shadowOf(alert).getMessage()));
		// An unknown command neither finishes the client nor throws.
		page(web, "fct:Unknown");
		assertFalse(web.isFinishing());
	}

	@Test
	public void failedLoginReturnsToTheLoginForm()
	{
		// Auto-connect is on here so the test can show that a failed login does not log in again
		// on its own.
		settings("1", LOCAL_HTTP, "", "", true);
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		Intent started = LoginActivityTest.login(login.get(), "operator", "wrong");
		WebClientActivity web = loadedPage(Robolectric.buildActivity(WebClientActivity.class, started).setup());
		page(web, "fct:LoginFailed");
		waitForDialog(R.string.alert_login_failed_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(web::isFinishing);
		// RESULT_FIRST_USER is the result the login screen receives for a failed login.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(web).getResultCode());

		// back on the login form, auto-connect with saved credentials does not log in again
		login.pause();
		// Delivers the web client's result to the login screen between pause and resume, as the
		// framework would on return.
		shadowOf(login.get()).receiveResult(started, shadowOf(web).getResultCode(), null);
		login.resume();
		// Despite auto-connect and saved credentials, no new login starts, and the form is
		// visible.
		assertNull(shadowOf(login.get()).getNextStartedActivity());
		assertEquals(View.VISIBLE, login.get().findViewById(R.id.container).getVisibility());
	}

	@Test
	public void sessionEndsAndErrorsCloseTheClient()
	{
		settings("1", LOCAL_HTTP, "", "", false);
		WebClientActivity web = loadedPage(startWebClient("operator", "pilot"));
		page(web, "fct:SessionInvalid");
		waitForDialog(R.string.alert_session_invalid_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(web::isFinishing);

		// Skipping is set first so the test can see the client logout turn it off.
		FacilityPilotActivity.setSkipAllowed(context(), true);
		WebClientActivity loggedOut = loadedPage(startWebClient("operator", "pilot"));
		page(loggedOut, "fct:ClientLogout");
		assertTrue(loggedOut.isFinishing());
		assertFalse(FacilityPilotActivity.getSkipAllowed(context()));

		WebClientActivity failing = startWebClient("operator", "pilot").get();
		waitUntil(() -> shadowOf(failing.m_WebView).getLastLoadedUrl() != null);
		// A load error is reported before progress reaches 100.
		shadowOf(failing.m_WebView).getWebViewClient().onReceivedError(failing.m_WebView, -2, "host lookup", "x");
		shadowOf(failing.m_WebView).getWebChromeClient().onProgressChanged(failing.m_WebView, 100);
		waitForDialog(R.string.alert_loading_finished_with_error);
		// No API script is evaluated on a page that failed to load.
		assertNull(shadowOf(failing.m_WebView).getLastEvaluatedJavascript());

		// a later page that loads is no error
		shadowOf(failing.m_WebView).getWebChromeClient().onProgressChanged(failing.m_WebView, 100);
		// The error applies only to that load: the next completed progress evaluates the script
		// again.
		assertTrue(shadowOf(failing.m_WebView).getLastEvaluatedJavascript().startsWith("var API = {"));
	}

	@Test
	public void javascriptAlertCountsAsLoggedIn()
	{
		settings("1", LOCAL_HTTP, "", "", false);
		WebClientActivity web = startWebClient("operator", "pilot").get();
		waitUntil(() -> shadowOf(web.m_WebView).getLastLoadedUrl() != null);
		// A JavaScript alert during the first load counts as a successful login and clears the
		// login timer.
		shadowOf(web.m_WebView).getWebChromeClient().onJsAlert(web.m_WebView, "x", "hello", null);
		shadowOf(web.m_WebView).getWebChromeClient().onProgressChanged(web.m_WebView, 100);
		assertTrue(web.m_LoginSucceeded);
		assertNull(web.m_LoginTimer);
	}

	@Test
	public void leavingSendsTheLogoutScript()
	{
		settings("1", LOCAL_HTTP, "", "", false);
		WebClientActivity back = loadedPage(startWebClient("operator", "pilot"));
		back.onBackPressed();
		// Back loads the logout script and finishes the client.
		assertEquals(LOGOUT, shadowOf(back.m_WebView).getLastLoadedUrl());
		assertTrue(back.isFinishing());

		ActivityController<WebClientActivity> background = startWebClient("operator", "pilot");
		loadedPage(background);
		// Going to the background with auto-connect off also logs out and finishes.
		background.pause().stop();
		assertEquals(LOGOUT, shadowOf(background.get().m_WebView).getLastLoadedUrl());
		assertTrue(background.get().isFinishing());

		settings("1", LOCAL_HTTP, "", "", true);
		ActivityController<WebClientActivity> staying = startWebClient("operator", "pilot");
		loadedPage(staying);
		staying.pause().stop();
		// With auto-connect on, the client stays alive in the background and sends no logout.
		assertFalse(staying.get().isFinishing());
		assertNotEquals(LOGOUT, shadowOf(staying.get().m_WebView).getLastLoadedUrl());
		staying.get().onBackPressed();
	}
}
