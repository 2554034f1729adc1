package com.torvira.song.boruto;

import android.app.Activity;

/**
 * Shows the ad network's interstitial, once per run, where one is loaded; the launch it stands
 * before runs when the interstitial covers the screen or the screen goes.
 */
public class InterstitialHelper extends InterstitialHelperBase
{
	private final InterstitialAd interstitialAd = new InterstitialAd();


	@Override
	protected int getState()
	{
		return ActionTiming.RUN_ON_PAUSE_OR_DESTROY;
	}


	@Override
	protected void load()
	{
		interstitialAd.load();
	}


	@Override
	protected boolean isLoaded()
	{
		return interstitialAd.isLoaded();
	}


	@Override
	protected boolean isEligible(Activity activity)
	{
		return enabled && !shown;
	}


	@Override
	protected boolean isReadyFor(Activity activity)
	{
		if (isEligible(activity) && isLoaded())
		{
			interstitialAd.show(activity);
			shown = true;
			return true;
		}
		load();
		return false;
	}
}
