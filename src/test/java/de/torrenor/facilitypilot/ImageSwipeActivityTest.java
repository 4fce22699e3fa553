/*
 * Robolectric tests for the image gallery activity. Each test opens it with an adapter id in the
 * "arg0" extra, takes the ViewPager as the first child of the content view, and moves between
 * pages by setting the current item and draining the main looper. The tests check page counts and
 * that every picture is distinct. They also check that the position is stored and restored, and
 * that each page button either finishes the gallery or starts a view intent for an address.
 */
package de.torrenor.facilitypilot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J2 info galleries, opened as the start screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class ImageSwipeActivityTest
{
	private static ActivityController<ImageSwipeActivity> open(int adapterId)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSwipeActivity.class);
		intent.putExtra("arg0", adapterId);
		// setup() runs the activity through create, start and resume and makes it visible, so the
		// pager is laid out before the test reads it.
		return Robolectric.buildActivity(ImageSwipeActivity.class, intent).setup();
	}

	private static ViewPager pager(ImageSwipeActivity gallery)
	{
		// Assumes the activity's content view is the pager itself.
		return (ViewPager) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Swipes to the page and returns its layout. */
	private static BackgroundImageBackButtonLayout page(ViewPager pager, int position)
	{
		// Passing false turns off the scroll animation, so the pager jumps straight to the page.
		pager.setCurrentItem(position, false);
		// Running the pending main-looper tasks lets the pager lay out the new page before the
		// children are searched.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++)
		{
			BackgroundImageBackButtonLayout page = (BackgroundImageBackButtonLayout) pager.getChildAt(i);
			// The pager also keeps neighbouring pages as children, so the page on screen is the
			// child whose left edge equals the pager's scroll offset. For example, with pages 100
			// pixels wide, position 2 gives scrollX 200, which matches the left edge of the third
			// page.
			if (page.getLeft() == pager.getScrollX())
				return page;
		}
		throw new AssertionError("page " + position + " not shown");
	}

	@Test
	public void eachGalleryShowsItsPages()
	{
		int[][] galleries = { { ImageSwipeActivity.SmartHomePagerAdapter.ID, 5 },
				{ ImageSwipeActivity.DemoPagerAdapter.ID, 4 }, { ImageSwipeActivity.ProductsPagerAdapter.ID, 4 } };
		// Holds the background resource ids of all pages; add returns false on a repeat, so every
		// picture must be unique across all galleries.
		Set<Integer> pictures = new HashSet<>();
		for (int[] gallery : galleries)
		{
			ActivityController<ImageSwipeActivity> controller = open(gallery[0]);
			ViewPager pager = pager(controller.get());
			assertEquals(gallery[1], pager.getAdapter().getCount());
			for (int position = 0; position < gallery[1]; position++)
				assertTrue(pictures.add(shadowOf(page(pager, position).getBackground()).getCreatedFromResId()));
			// The next test reads the stored position under a single key, so returning to page 0
			// keeps a leftover position from being carried into the next gallery.
			page(pager, 0);
			controller.pause();
		}
		// The galleries have 5 + 4 + 4 = 13 pages, so 13 distinct ids mean no picture is shared.
		assertEquals(13, pictures.size());
	}

	@Test
	public void positionIsKeptWhenComingBack()
	{
		ActivityController<ImageSwipeActivity> controller = open(ImageSwipeActivity.SmartHomePagerAdapter.ID);
		page(pager(controller.get()), 3);
		// The full teardown runs before the stored position is read.
		controller.pause().stop().destroy();
		assertEquals(3, controller.get().getSharedPreferences(ImageSwipeActivity.SWIPE_PREFS, 0)
				.getInt(ImageSwipeActivity.PAGE_POSITION, -1));
		// A new gallery for the same adapter opens on the stored page 3.
		assertEquals(3, pager(open(ImageSwipeActivity.SmartHomePagerAdapter.ID).get()).getCurrentItem());
		// The gallery also records itself as the last activity.
		assertEquals(ImageSwipeActivity.ID, FacilityPilotActivity.getLastActivity(controller.get()));
	}

	@Test
	public void pageButtonsCloseOrOpenTheAddress()
	{
		ImageSwipeActivity smartHome = open(ImageSwipeActivity.SmartHomePagerAdapter.ID).get();
		// Page 0 of this gallery has a plain back button, so tapping it finishes the activity.
		page(pager(smartHome), 0).m_Button.performClick();
		assertTrue(smartHome.isFinishing());

		ImageSwipeActivity demo = open(ImageSwipeActivity.DemoPagerAdapter.ID).get();
		// Page 3 of the demo gallery is a hyperlink page, so its button shows the open label.
		Button hyperlink = page(pager(demo), 3).m_Button;
		assertEquals(demo.getString(R.string.button_open), hyperlink.getText().toString());
		hyperlink.performClick();
		Intent view = shadowOf(demo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(demo.getString(R.string.demo_url), view.getDataString());
		// Opening the address starts another activity but leaves the gallery running.
		assertFalse(demo.isFinishing());
		// Page 2 of the same gallery still closes it, so the hyperlink button is set per page, not
		// per gallery.
		page(pager(demo), 2).m_Button.performClick();
		assertTrue(demo.isFinishing());

		ImageSwipeActivity products = open(ImageSwipeActivity.ProductsPagerAdapter.ID).get();
		page(pager(products), 3).m_Button.performClick();
		// Page 3 of the products gallery opens the products address.
		assertEquals(products.getString(R.string.products_url), shadowOf(products).getNextStartedActivity().getDataString());
	}
}
