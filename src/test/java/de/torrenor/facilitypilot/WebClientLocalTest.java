package de.torrenor.facilitypilot;

import static de.torrenor.facilitypilot.ServerStandInRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import de.torrenor.facilitypilot.util.CertificateUtils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J5 local connection and J6 trusting a certificate, against the stand-in's facility server. */
@RunWith(RobolectricTestRunner.class)
public class WebClientLocalTest
{
	@ClassRule
	public static ServerStandInRule standIn = new ServerStandInRule();

	private static String loadedUrl(WebClientActivity web)
	{
		return shadowOf(web.m_WebView).getLastLoadedUrl();
	}

	@Test
	public void localLoginLoadsTheFacilityPage()
	{
		settings("1", LOCAL_HTTP, "", "", false);
		WebClientActivity web = startWebClient("operator", "pilot").get();
		waitUntil(() -> loadedUrl(web) != null);
		assertTrue(loadedUrl(web).startsWith(LOCAL_HTTP + "/Default.aspx?Platform=Android&"));
		assertTrue(loadedUrl(web).endsWith("&UsrID=operator&HPWD=" + Util.Hash("pilot")));

		WebClientActivity reserved = startWebClient("Anna & Ben+1", "pilot").get();
		waitUntil(() -> loadedUrl(reserved) != null);
		assertTrue(loadedUrl(reserved).endsWith("&UsrID=Anna%20%26%20Ben%2B1&HPWD=" + Util.Hash("pilot")));
	}

	@Test
	public void addressWithoutServerShowsIncorrectAddress()
	{
		settings("1", NOTHING_ANSWERS, "", "", false);
		WebClientActivity web = startWebClient("operator", "pilot").get();
		waitForDialog(R.string.alert_incorrect_uri_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(web::isFinishing);
		assertNull(loadedUrl(web));
	}

	@Test
	public void withoutNetworkTheNoConnectionErrorShows()
	{
		settings("1", LOCAL_HTTP, "", "", false);
		ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		WebClientActivity web = startWebClient("operator", "pilot").get();
		waitForDialog(R.string.alert_noConnection_error);
		assertNull(loadedUrl(web));
	}

	private static X509Certificate standInCertificate() throws Exception
	{
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/truststore.p12"))
		{
			trustStore.load(in, "changeit".toCharArray());
		}
		return (X509Certificate) trustStore.getCertificate("standin");
	}

	@Test
	public void confirmedCertificateIsSavedAndTrusted() throws Exception
	{
		X509Certificate certificate = standInCertificate();
		settings("1", LOCAL_HTTPS, "", "", false);
		WebClientActivity web = startWebClient("operator", "pilot").get();
		AlertDialog dialog = waitForDialog(R.string.trust_certificate_dialog_title);
		String message = String.valueOf(shadowOf(dialog).getMessage());
		assertTrue(message, message.startsWith("Facility Pilot Stand-in\n\nPublic String\n"));

		// not saved yet: the web view does not proceed past an SSL error
		boolean[] proceeded = new boolean[2];
		SslErrorHandler handler = new SslErrorHandler()
		{
			@Override public void proceed() { proceeded[0] = true; }
			@Override public void cancel() { proceeded[1] = true; }
		};
		SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(certificate), LOCAL_HTTPS);
		shadowOf(web.m_WebView).getWebViewClient().onReceivedSslError(web.m_WebView, handler, error);
		assertArrayEquals(new boolean[] { false, true }, proceeded);

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> loadedUrl(web) != null);
		assertTrue(loadedUrl(web).startsWith(LOCAL_HTTPS + "/Default.aspx?"));
		assertTrue(new File(web.getFilesDir(), "certs/" + certificate.getSerialNumber() + ".pem").isFile());

		shadowOf(web.m_WebView).getWebViewClient().onReceivedSslError(web.m_WebView, handler, error);
		assertTrue(proceeded[0]);
	}

	@Test
	public void certificateOfAnotherServerWithTheSameSerialNumberIsAskedFor() throws Exception
	{
		// the user confirmed another server before, whose certificate carries the same serial number
		KeyStore authorities = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
		X509Certificate other = (X509Certificate) authorities.getCertificate(authorities.aliases().nextElement());
		assertTrue(CertificateUtils.encodeAndSaveCertificate(context(), other));
		File certs = new File(context().getFilesDir(), "certs");
		assertTrue(new File(certs, other.getSerialNumber() + ".pem").renameTo(new File(certs, standInCertificate().getSerialNumber() + ".pem")));

		settings("1", LOCAL_HTTPS, "", "", false);
		ActivityController<WebClientActivity> controller = startWebClient("operator", "pilot");
		waitForDialog(R.string.trust_certificate_dialog_title);
		assertNull(loadedUrl(controller.get()));

		// a configuration change while the dialog asks keeps its certificate
		controller.recreate();
		String message = String.valueOf(shadowOf(waitForDialog(R.string.trust_certificate_dialog_title)).getMessage());
		assertTrue(message, message.startsWith("Facility Pilot Stand-in\n\nPublic String\n"));
	}

	@Test
	public void declinedCertificateClosesLocalOrTriesRemote()
	{
		settings("1", LOCAL_HTTPS, "", "", false);
		WebClientActivity web = startWebClient("operator", "pilot").get();
		waitForDialog(R.string.trust_certificate_dialog_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(web::isFinishing);

		settings("0", LOCAL_HTTPS, "one@example.com", "remote", false);
		WebClientActivity automatic = startWebClient("operator", "pilot").get();
		waitForDialog(R.string.trust_certificate_dialog_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> String.valueOf(loadedUrl(automatic)).startsWith("https://remote-portal.example/proxy/dev-1/"));
	}
}
