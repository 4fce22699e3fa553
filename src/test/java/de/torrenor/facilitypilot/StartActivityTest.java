/*
 * Robolectric tests for the start screen. They find its buttons by their visible text and read the
 * resource id of the top layout's background. They follow the intents it starts: the login screen,
 * each gallery with its adapter id, and a new start screen after a rotation. They also check when
 * it moves on to the login screen with the intro turned off, which depends on the last activity
 * and on whether skipping is allowed.
 */
package de.torrenor.facilitypilot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1 start screen. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
	private static View button(StartActivity start, int text)
	{
		ArrayList<View> found = new ArrayList<>();
		// Searches the whole decor view for the label; exactly one match is required, so a label
		// shared by two views fails the test.
		start.getWindow().getDecorView().findViewsWithText(found, start.getString(text), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		return found.get(0);
	}

	private static int background(StartActivity start)
	{
		View layout = ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		// The shadow drawable remembers the resource it was created from, which tells the portrait
		// and landscape pictures apart.
		return shadowOf(layout.getBackground()).getCreatedFromResId();
	}

	@Test
	public void introLeadsToLoginAndGalleries()
	{
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity start = controller.get();
		// A first start leaves connection mode "1" stored in the default preferences.
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(start)
				.getString(SettingsActivity.KEY_PREF_CONNECTION_MODE, null));
		assertEquals(R.drawable.app, background(start));
		// While the intro is shown, nothing is started on its own.
		assertNull(shadowOf(start).getNextStartedActivity());

		button(start, R.string.start_login).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		int[][] galleries = { { R.string.start_smarthome, ImageSwipeActivity.SmartHomePagerAdapter.ID },
				{ R.string.start_demo, ImageSwipeActivity.DemoPagerAdapter.ID },
				{ R.string.start_products, ImageSwipeActivity.ProductsPagerAdapter.ID } };
		for (int[] gallery : galleries)
		{
			button(start, gallery[0]).performClick();
			Intent intent = shadowOf(start).getNextStartedActivity();
			assertEquals(ImageSwipeActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(gallery[1], intent.getIntExtra("arg0", -1));
		}

		// a rotation reopens the start screen, which then shows the landscape picture
		RuntimeEnvironment.setQualifiers("+land");
		Configuration land = new Configuration(start.getResources().getConfiguration());
		controller.configurationChange(land);
		// Instead of recreating itself in place, the start screen handles the change by starting
		// itself again and finishing.
		Intent reopened = shadowOf(start).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), reopened.getComponent().getClassName());
		assertTrue(start.isFinishing());
		assertEquals(R.drawable.app_land, background(Robolectric.buildActivity(StartActivity.class, reopened).setup().get()));

		StartActivity other = Robolectric.setupActivity(StartActivity.class);
		// Back finishes the start screen.
		other.onBackPressed();
		assertTrue(other.isFinishing());
	}

	@Test
	public void withoutIntroComingBackGoesOnToLogin()
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SettingsActivity.KEY_PREF_DISPLAY_START, false).commit();
		// With the intro turned off, setup goes straight on to the login screen.
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity start = controller.get();
		assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		FacilityPilotActivity.setLastActivity(start, ImageSwipeActivity.ID);
		// Pause and then resume runs onResume again, where the last activity decides whether to
		// skip ahead.
		controller.pause().resume();
		// After coming back from a gallery, the start screen stays.
		assertNull(shadowOf(start).getNextStartedActivity());

		FacilityPilotActivity.setLastActivity(start, LoginActivity.ID);
		controller.pause().resume();
		// After coming back from the login screen, it moves on to login again.
		assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		// after a logout from the web page skipping is off: the intro shows once
		FacilityPilotActivity.setSkipAllowed(start, false);
		FacilityPilotActivity.setLastActivity(start, LoginActivity.ID);
		controller.pause().resume();
		assertNull(shadowOf(start).getNextStartedActivity());
		// The intro shows this once, and skipping is allowed again afterwards, so the next return
		// skips it.
		assertTrue(FacilityPilotActivity.getSkipAllowed(start));
	}
}
