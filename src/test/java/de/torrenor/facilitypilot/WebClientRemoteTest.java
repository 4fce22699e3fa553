package de.torrenor.facilitypilot;

import static de.torrenor.facilitypilot.ServerStandInRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.widget.ListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** J7 remote connection and J8 automatic connection, against the stand-in's portal. */
@RunWith(RobolectricTestRunner.class)
public class WebClientRemoteTest
{
	@ClassRule
	public static ServerStandInRule standIn = new ServerStandInRule();

	private static final String DEVICE_1 = "https://remote-portal.example/proxy/dev-1/Default.aspx?Platform=Android";

	private static ShadowWebView waitForPage(WebClientActivity web, String prefix)
	{
		waitUntil(() -> String.valueOf(shadowOf(web.m_WebView).getLastLoadedUrl()).startsWith(prefix));
		return shadowOf(web.m_WebView);
	}

	@Test
	public void connectedDeviceIsLoadedWithAuthorizationAndReusedWithAutoConnect()
	{
		settings("2", "", "one@example.com", "remote", false);
		WebClientActivity web = startWebClient("operator", "pilot").get();
		ShadowWebView page = waitForPage(web, DEVICE_1);
		assertTrue(page.getLastLoadedUrl().endsWith("&UsrID=operator&HPWD=" + Util.Hash("pilot")));
		assertEquals("Basic " + Base64.encodeToString("one@example.com:remote".getBytes(), Base64.NO_WRAP),
				page.getLastAdditionalHttpHeaders().get("Authorization"));
		assertEquals(context().getString(R.string.toast_remote_msg), ShadowToast.getTextOfLatestToast());

		// the portal would refuse this password: the saved device is used without asking it
		settings("2", "", "one@example.com", "wrong", true);
		waitForPage(startWebClient("operator", "pilot").get(), DEVICE_1);
	}

	@Test
	public void singleDisconnectedDeviceIsReported()
	{
		settings("2", "", "off@example.com", "remote", false);
		startWebClient("operator", "pilot");
		waitForDialog(R.string.alert_no_connected_remote_device);
	}

	@Test
	public void refusedAccountShowsNoDevicesAndCloses()
	{
		settings("2", "", "one@example.com", "wrong", false);
		WebClientActivity web = startWebClient("operator", "pilot").get();
		waitForDialog(R.string.alert_no_devices_title).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(web::isFinishing);
		assertEquals(2, shadowOf(web).getResultCode());
	}

	@Test
	public void severalDevicesAreOfferedForChoice()
	{
		settings("2", "", "many@example.com", "remote", false);
		WebClientActivity web = startWebClient("operator", "pilot").get();
		AlertDialog dialog = waitForDialog(R.string.alert_device_selection_title);
		ListView list = dialog.getListView();
		assertEquals(3, list.getAdapter().getCount());
		assertFalse(list.getAdapter().getView(1, null, list).isEnabled());
		assertTrue(list.getAdapter().getView(2, null, list).isEnabled());
		list.setItemChecked(2, true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForPage(web, "https://remote-portal.example/proxy/dev-5/Default.aspx?");

		// OK without a choice closes with result 2
		web = startWebClient("operator", "pilot").get();
		waitForDialog(R.string.alert_device_selection_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(web::isFinishing);
		assertEquals(2, shadowOf(web).getResultCode());
	}

	@Test
	public void automaticModeTriesLocalFirstThenRemote()
	{
		settings("0", LOCAL_HTTP, "one@example.com", "remote", false);
		waitForPage(startWebClient("operator", "pilot").get(), LOCAL_HTTP + "/Default.aspx?");

		settings("0", NOTHING_ANSWERS, "one@example.com", "remote", false);
		waitForPage(startWebClient("operator", "pilot").get(), DEVICE_1);

		settings("0", "", "one@example.com", "remote", false);
		waitForPage(startWebClient("operator", "pilot").get(), DEVICE_1);

		// no remote account: local in every mode
		settings("2", LOCAL_HTTP, "", "", false);
		waitForPage(startWebClient("operator", "pilot").get(), LOCAL_HTTP + "/Default.aspx?");
	}
}
