package com.torvira.song.boruto;

/**
 * When InterstitialHelperBase.show runs its action where an interstitial is ready.
 */
public final class ActionTiming
{
	/** Before the interstitial is checked for. */
	public static final int RUN_BEFORE_SHOW = 0;
	/** Right after the interstitial is shown. */
	public static final int RUN_AFTER_SHOW = 1;
	/** When the screen is paused (the interstitial covers it). */
	public static final int RUN_ON_PAUSE = 2;
	/** When the screen is paused or destroyed. */
	public static final int RUN_ON_PAUSE_OR_DESTROY = 3;
}
