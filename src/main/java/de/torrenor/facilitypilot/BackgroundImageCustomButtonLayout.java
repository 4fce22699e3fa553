package de.torrenor.facilitypilot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * A gallery page whose button opens the given address when it is a hyperlink page, and otherwise
 * closes the gallery like the back button.
 */
public class BackgroundImageCustomButtonLayout extends BackgroundImageBackButtonLayout
{
	public BackgroundImageCustomButtonLayout(final Context context, int drawable, int drawableLand,
			boolean isHyperlink, final Uri uri)
	{
		super(context, drawable, drawableLand);

		// Without a hyperlink, the inherited back label and the listener that finishes the
		// activity stay.
		if (isHyperlink)
		{
			m_Button.setText(R.string.button_open);
			m_Button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the address in another activity; the gallery itself stays open.
					context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			});
		}
	}
}
