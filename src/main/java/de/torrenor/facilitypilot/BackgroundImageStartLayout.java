/*
 * Builds the start screen: the background picture with a centred vertical column of four buttons.
 * One button opens the login screen, and three open the image gallery activity, each with a
 * different adapter id in the extra "arg0". Each button is built with its intent already prepared
 * and only starts that intent when tapped.
 */
package de.torrenor.facilitypilot;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The intro picture with the buttons leading to the login and to the info galleries.
 */
public class BackgroundImageStartLayout extends BackgroundImageLayout
{
	public BackgroundImageStartLayout(Context context, int drawable, int drawableLand)
	{
		super(context, drawable, drawableLand);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.VERTICAL);
		// Buttons appear from top to bottom in the order they are added: login first, then the
		// three galleries.
		buttons.addView(_newButton(context, R.string.start_login, new Intent(context, LoginActivity.class)));
		buttons.addView(_newButton(context, R.string.start_smarthome, _galleryIntent(context, ImageSwipeActivity.SmartHomePagerAdapter.ID)));
		buttons.addView(_newButton(context, R.string.start_demo, _galleryIntent(context, ImageSwipeActivity.DemoPagerAdapter.ID)));
		buttons.addView(_newButton(context, R.string.start_products, _galleryIntent(context, ImageSwipeActivity.ProductsPagerAdapter.ID)));

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		addView(buttons, lp);
	}

	private static Intent _galleryIntent(Context context, int adapterId)
	{
		Intent intent = new Intent(context, ImageSwipeActivity.class);
		// The key "arg0" carries the adapter id, and the gallery tests build their intents with
		// the same key.
		intent.putExtra("arg0", adapterId);
		return intent;
	}

	/**
	 * The intent is created once per button and reused on every tap.
	 */
	private static Button _newButton(final Context context, int text, final Intent intent)
	{
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				context.startActivity(intent);
			}
		});
		return button;
	}
}
