/*
 * Tests InterstitialHelperBase through a Helper whose timing and ad readiness are fixed, checking
 * when show runs the given action relative to a later pause or destroy. The second test launches
 * the dashboard and drives the base class's static fields, checking that its audio state receiver
 * keeps only the item of the first Paused broadcast.
 */
package com.torvira.song.boruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest
{
	/** An interstitial with the given timing, ready or not. */
	static class Helper extends InterstitialHelperBase
	{
		/**
		 * The ActionTiming value getState reports.
		 */
		final int state;
		/**
		 * Both isLoaded and isReadyFor answer with this.
		 */
		final boolean ready;


		Helper(int state, boolean ready)
		{
			this.state = state;
			this.ready = ready;
		}


		@Override
		protected int getState()
		{
			return state;
		}


		@Override
		protected void load()
		{
		}


		@Override
		protected boolean isLoaded()
		{
			return ready;
		}


		@Override
		protected boolean isEligible(Activity activity)
		{
			return true;
		}


		@Override
		protected boolean isReadyFor(Activity activity)
		{
			return ready;
		}
	}


	/** show's answer, then how often the action has run after show, a destroy and a pause. */
	private static String runs(int state, boolean ready)
	{
		Helper helper = new Helper(state, ready);
		// A one-element array, so the lambda can count runs.
		final int[] runs = new int[1];
		// The null activity is never read by Helper's overrides. The result reads e.g. "true 011":
		// show's answer, then the run count after show, after the destroy and after the pause.
		String result = helper.show(null, () -> runs[0]++) + " " + runs[0];
		helper.onActivityDestroyed();
		result += runs[0];
		helper.onActivityPaused();
		return result + runs[0];
	}


	@Test
	public void theActionRunsOnceByItsTiming()
	{
		assertEquals("true 111", runs(ActionTiming.RUN_BEFORE_SHOW, true));
		assertEquals("true 111", runs(ActionTiming.RUN_AFTER_SHOW, true));
		// RUN_ON_PAUSE waits for the pause and ignores the destroy; RUN_ON_PAUSE_OR_DESTROY runs
		// at the destroy and not again at the pause.
		assertEquals("true 001", runs(ActionTiming.RUN_ON_PAUSE, true));
		assertEquals("true 011", runs(ActionTiming.RUN_ON_PAUSE_OR_DESTROY, true));
		// With no ad ready, show answers false and runs the action at once.
		assertEquals("false 111", runs(ActionTiming.RUN_ON_PAUSE, false));
	}


	private static void sendState(Context context, String state, String title)
	{
		context.sendBroadcast(new Intent("com.torvira.song.boruto.broadcast.STATE_CHANGED")
			.putExtra("com.torvira.song.boruto.extra.STATE", state)
			.putExtra("com.torvira.song.boruto.extra.CURRENT_ITEM", new AudioItem("url", title, "", "")));
		// Lets the registered receiver handle the broadcast before the caller checks the static
		// fields.
		shadowOf(Looper.getMainLooper()).idle();
	}


	@Test
	public void aPausedBroadcastKeepsTheCurrentItemOnce()
	{
		Context app = RuntimeEnvironment.getApplication();
		// Drop a receiver that an earlier test's app start registered
		InterstitialHelperBase.unregisterAudioReceiver(app);
		DashboardTest.start();
		InterstitialHelperBase.currentItem = null;
		// Resets the static state so the receiver waits for an item again.
		InterstitialHelperBase.waitingForCurrentItem = true;

		// A Playing state doesn't count.
		sendState(app, "Playing", "a");
		assertNull(InterstitialHelperBase.currentItem);
		sendState(app, "Paused", "b");
		// The first Paused item is kept and the wait ends, so "c" doesn't replace "b".
		sendState(app, "Paused", "c");
		assertEquals("b", InterstitialHelperBase.currentItem.title);
		assertFalse(InterstitialHelperBase.waitingForCurrentItem);
	}
}
