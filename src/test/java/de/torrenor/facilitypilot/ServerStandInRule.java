/*
 * A JUnit resource that runs a local HTTP and HTTPS server script from the stubs folder as a
 * separate Java process for one test class. Before the tests, it waits until ports 8080 and 443
 * accept connections, and afterwards it stops the process. The static helpers drive the app as a
 * user would: they write the connection settings into the default preferences and log in on a new
 * login screen. The web client is then built from the intent that login started, and the main
 * looper is polled until a condition holds or an alert dialog appears.
 */
package de.torrenor.facilitypilot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs stubs/ServerStandIn.java as its own process for a test class, and joins the app to it the way
 * its users do: settings first, then the login form, whose login starts the web client.
 */
public class ServerStandInRule extends ExternalResource
{
	public static final String LOCAL_HTTP = "http://127.0.0.1:8080";
	public static final String LOCAL_HTTPS = "https://127.0.0.1";
	public static final String NOTHING_ANSWERS = "http://127.0.0.1:8081";

	private Process m_Process;

	@Override
	protected void before() throws Exception
	{
		// Uses the java launcher of the JVM running the tests; passing a .java file relies on the
		// launcher's single-file source mode.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// inheritIO sends the server's output into the test log.
		m_Process = new ProcessBuilder(java, "stubs/ServerStandIn.java").inheritIO().start();
		// Waits at most 60 seconds for both ports.
		long end = System.currentTimeMillis() + 60000;
		while (!answers(8080) || !answers(443))
		{
			// Fails as soon as the process has died, instead of waiting out the whole minute.
			assertTrue("the stand-in did not start", m_Process.isAlive() && System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@Override
	protected void after()
	{
		// destroy only asks the process to end; waitFor then blocks until it has exited, so its
		// ports are released before the method returns.
		m_Process.destroy();
		try
		{
			m_Process.waitFor();
		}
		catch (InterruptedException e)
		{
			// An interruption restores the thread's interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
	}

	private static boolean answers(int port)
	{
		// A successful connect is enough, and try-with-resources closes the socket at once. Any
		// exception, such as a refused connection, counts as not answering.
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static void settings(String mode, String address, String mail, String password, boolean autoConnect)
	{
		// commit writes synchronously, so the next activity that is created reads these values.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(SettingsActivity.KEY_PREF_CONNECTION_MODE, mode)
				.putString(SettingsActivity.KEY_PREF_ADDRESS, address)
				.putString(SettingsActivity.KEY_PREF_MYJUNG_MAIL, mail)
				.putString(SettingsActivity.KEY_PREF_MYJUNG_PW, password)
				.putBoolean(SettingsActivity.KEY_PREF_AUTO_CONNECT, autoConnect)
				.commit();
	}

	public static ActivityController<WebClientActivity> startWebClient(String username, String password)
	{
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// The web client gets exactly the intent the login screen produced, so extras such as the
		// hashed password come from the login code.
		return Robolectric.buildActivity(WebClientActivity.class, LoginActivityTest.login(login, username, password)).setup();
	}

	public static void waitUntil(BooleanSupplier condition)
	{
		// The limit is 20 seconds. Each round drains the main looper before checking, so work
		// posted to the main thread from other threads can run first.
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for a showing dialog with the given message or title and returns it. */
	public static AlertDialog waitForDialog(int text)
	{
		final String expected = RuntimeEnvironment.getApplication().getString(text);
		waitUntil(() -> {
			// Only the latest dialog is checked; a matching dialog behind a newer one does not
			// count.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing message or title into text, so a null is compared
			// instead of causing an exception.
			return dialog != null && dialog.isShowing()
					&& (expected.equals(String.valueOf(shadowOf(dialog).getMessage()))
						|| expected.equals(String.valueOf(shadowOf(dialog).getTitle())));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}
}
