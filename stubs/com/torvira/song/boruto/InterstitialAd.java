/*
 * Stand-in for the ad network's interstitial ad (the network's library is not part of this
 * build). It never has an ad ready, so InterstitialHelper runs each launch at once.
 */
package com.torvira.song.boruto;

import android.app.Activity;

public class InterstitialAd
{
	public void load()
	{
	}


	public boolean isLoaded()
	{
		return false;
	}


	public void show(Activity activity)
	{
	}
}
