/*
 * Adds a back button, centred along the bottom edge, on top of the background picture chosen for
 * the current orientation. Tapping the button finishes the hosting activity.
 */
package de.torrenor.facilitypilot;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

/**
 * A gallery page: the picture with a button that closes the gallery.
 */
public class BackgroundImageBackButtonLayout extends BackgroundImageLayout
{
	/**
	 * Protected so that subclasses can change its text and click listener after this constructor
	 * has run.
	 */
	protected Button m_Button;

	public BackgroundImageBackButtonLayout(final Context context, int drawable, int drawableLand)
	{
		super(context, drawable, drawableLand);

		m_Button = new Button(context);
		m_Button.setText(R.string.button_back);
		// The context must be an Activity, or the cast inside the listener fails when the button
		// is tapped.
		m_Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((Activity) context).finish();
			}
		});

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		lp.addRule(CENTER_HORIZONTAL);
		addView(m_Button, lp);
	}
}
