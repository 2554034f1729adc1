package com.torvira.song.boruto;

/**
 * Ends the click tracking once an interstitial's action has run or its screen has gone.
 */
public final class InterstitialTracker
{
	public static void reset()
	{
		ClickTracker.tracking = false;
		ClickTracker.count = 0;
	}
}
