package com.torvira.song.boruto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Opens an item by its class name, passing the interstitial helper first: an Activity is started,
 * a store link (a class named Market…) has its runIntent(Context) called.
 */
public final class ActivityLauncher
{
	public static void start(final Activity activity, final String className)
	{
		AndromoActivity.interstitialHelper.show(activity, new Runnable()
		{
			@Override
			public void run()
			{
				if (!className.substring(className.lastIndexOf('.') + 1).startsWith("Market"))
				{
					activity.startActivity(new Intent().setClassName(activity, className));
					return;
				}
				try
				{
					Class<?> market = Class.forName(className);
					market.getMethod("runIntent", Context.class).invoke(market.getDeclaredConstructor().newInstance(), activity);
				}
				catch (ReflectiveOperationException e)
				{
					throw new RuntimeException(e);
				}
			}
		});
	}
}
