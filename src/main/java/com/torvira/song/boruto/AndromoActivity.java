package com.torvira.song.boruto;

import android.app.Activity;
import android.content.Context;

/**
 * Base of the app's screens: hands their pause and destroy on to the interstitial helper, whose
 * timing may wait for them.
 */
public class AndromoActivity extends Activity
{
	/** The one interstitial helper: ActivityLauncher passes each launch through it. */
	static final InterstitialHelper interstitialHelper = new InterstitialHelper();


	@Override
	protected void onPause()
	{
		super.onPause();
		interstitialHelper.onActivityPaused();
	}


	@Override
	protected void onDestroy()
	{
		interstitialHelper.onActivityDestroyed();
		super.onDestroy();
	}


	/** Tells whether the app is styled with the given style (R.string.app_style). */
	public static class StyleChecker
	{
		public boolean matches(Context context, String style)
		{
			return style.equals(context.getString(R.string.app_style));
		}
	}
}
