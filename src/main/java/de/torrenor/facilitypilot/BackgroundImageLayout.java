package de.torrenor.facilitypilot;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.RelativeLayout;

/**
 * Shows the first picture in portrait and the second one in landscape orientation.
 */
public class BackgroundImageLayout extends RelativeLayout
{
	public BackgroundImageLayout(Context context, int drawable, int drawableLand)
	{
		super(context);
		// Read once at construction, so switching pictures after a rotation needs a new layout.
		// Any orientation other than landscape gets the portrait picture.
		int orientation = context.getResources().getConfiguration().orientation;
		setBackgroundResource(orientation == Configuration.ORIENTATION_LANDSCAPE ? drawableLand : drawable);
	}
}
