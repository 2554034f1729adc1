/*
 * Abstract base for interstitial helpers. show() stores a caller action and runs it before the ad,
 * after the ad, or at once, depending on the timing from the subclass's getState(). The
 * onActivityPaused and onActivityDestroyed methods run it for the pause-based timings.
 * runPendingAction clears the action, so each stored action runs at most once. Static state shared
 * by all helpers includes an audio broadcast receiver, registered at most once, which saves the
 * current AudioItem from a Paused broadcast while waitingForCurrentItem is set.
 */
package com.torvira.song.boruto;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for interstitial helpers.
 */
public abstract class InterstitialHelperBase
{
	static AudioItem currentItem;
	private static AudioServiceReceiver audioReceiver;
	static Context appContext;
	static boolean waitingForCurrentItem;

	private Runnable pendingAction;
	static boolean shown;

	boolean enabled = true;

	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get intent parameters and validate action
			if (intent == null)
			{
				return;
			}
			String action = intent.getAction();


			// States
			if ("com.torvira.song.boruto.broadcast.STATE_CHANGED".equals(action))
			{
				// Get audio service state
				String intentServiceStateString = intent.getStringExtra("com.torvira.song.boruto.extra.STATE");
				// Enum.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the extra is absent.
				AudioService.State intentServiceState = AudioService.State.valueOf(intentServiceStateString);


				switch (intentServiceState)
				{
				case Paused:
				{
					// Get current item
					if (waitingForCurrentItem)
					{
						currentItem = (AudioItem) intent.getParcelableExtra("com.torvira.song.boruto.extra.CURRENT_ITEM");
						waitingForCurrentItem = false;
					}
					break;
				}
				default:
					break;
				}
			}
		}
	}


	static void registerAudioReceiver(Context context)
	{
		// The null check keeps repeated calls from registering a second receiver.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.torvira.song.boruto.broadcast.STATE_CHANGED");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, audioFilter);
		}
	}


	static void unregisterAudioReceiver(Context context)
	{
		if (audioReceiver != null)
		{
			try
			{
				context.unregisterReceiver(audioReceiver);
			}
			catch (IllegalArgumentException e)
			{
				// Receiver not registered
				e.printStackTrace();
			}
			// The field is cleared even when unregistering failed, so a later
			// registerAudioReceiver creates a fresh receiver.
			audioReceiver = null;
		}
	}


	public final boolean show(Activity activity, Runnable action)
	{
		// Overwrites any earlier action that has not run yet.
		pendingAction = action;

		// Run action immediately in some cases
		if (getState() == ActionTiming.RUN_BEFORE_SHOW)
		{
			runPendingAction();
			InterstitialTracker.reset();
		}

		boolean readyForNext = isReadyFor(activity);
		// If no ad is ready, the action runs now so the caller is not left waiting; under
		// RUN_BEFORE_SHOW it has already run and been cleared, so this second call does nothing.
		if (!readyForNext || getState() == ActionTiming.RUN_AFTER_SHOW)
		{
			runPendingAction();
			InterstitialTracker.reset();
		}

		// Return
		return readyForNext;
	}


	private void runPendingAction()
	{
		if (pendingAction != null)
		{
			pendingAction.run();
			// Clearing after the run stops a later pause, destroy or show from running the same
			// action again.
			pendingAction = null;
		}
	}


	protected abstract int getState();

	protected abstract void load();

	protected abstract boolean isLoaded();

	protected abstract boolean isEligible(Activity activity);

	protected abstract boolean isReadyFor(Activity activity);

	protected void onDismissed()
	{
	}


	protected final void onActivityPaused()
	{
		// Both pause timings run the action on pause, while the tracker is reset whatever the
		// timing.
		if (getState() == ActionTiming.RUN_ON_PAUSE || getState() == ActionTiming.RUN_ON_PAUSE_OR_DESTROY)
		{
			runPendingAction();
		}

		InterstitialTracker.reset();
	}


	protected final void onActivityDestroyed()
	{
		// Only RUN_ON_PAUSE_OR_DESTROY runs the action on destroy; a RUN_ON_PAUSE action has
		// already run at pause.
		if (getState() == ActionTiming.RUN_ON_PAUSE_OR_DESTROY)
		{
			runPendingAction();
		}

		InterstitialTracker.reset();
	}
}
