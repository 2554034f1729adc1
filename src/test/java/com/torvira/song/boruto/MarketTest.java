package com.torvira.song.boruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest
{
	/** The activity, with the app's string resources all reading as the link. */
	private static Context withLink(Activity activity, final String link)
	{
		// Every getString(int) returns the link, whichever string id runIntent asks for.
		final Resources resources = new Resources(activity.getAssets(), activity.getResources().getDisplayMetrics(), activity.getResources().getConfiguration())
		{
			@Override
			public String getString(int id)
			{
				return link;
			}
		};
		return new ContextWrapper(activity)
		{
			@Override
			public Context getApplicationContext()
			{
				// Answers with itself so code that goes through the application context still gets
				// the overridden resources.
				return this;
			}


			@Override
			public Resources getResources()
			{
				return resources;
			}
		};
	}


	@Test
	public void withNoStoreAppTheWebLinkOfTheLinkKindOpens()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		MarketUtils.store = "google";
		// Only a browser is installed: market:// finds no activity
		shadowOf(activity.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("test.browser", "test.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		// The browser takes VIEW intents for http and https only, so just the web fallback can
		// start.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

		// details and developer links go to http under /store/apps/, dev goes to https, and search
		// goes under /store/ without apps.
		String[][] cases = {
			{ "details?id=a", "http://play.google.com/store/apps/details?id=a" },
			{ "developer?id=b", "http://play.google.com/store/apps/developer?id=b" },
			{ "dev?id=c", "https://play.google.com/store/apps/dev?id=c" },
			{ "search?q=d", "http://play.google.com/store/search?q=d" } };
		for (String[] c : cases)
		{
			// A new instance per case, each run through its own wrapper.
			new Market222341().runIntent(withLink(activity, c[0]));
			assertEquals(c[1], shadowOf(activity).getNextStartedActivity().getDataString());
		}
	}


	@Test
	public void amazonOpensTheAppIdOrToastsWhereThereIsNone()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		MarketUtils.store = "amazon";
		new Market222341().runIntent(activity);
		assertEquals("amzn://apps/com.torvira.song.boruto", shadowOf(activity).getNextStartedActivity().getDataString());

		// Under "amazon" this class starts nothing and shows the toast below.
		new Market241682().runIntent(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
		// MarketUtils.store is static, so it is put back for the tests that follow.
		MarketUtils.store = "google";
	}
}
