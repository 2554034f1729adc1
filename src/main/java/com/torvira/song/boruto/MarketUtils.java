package com.torvira.song.boruto;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links: which store the app is published in, and opening a link there.
 */
public final class MarketUtils
{
	/** "google", "amazon" or "custom": the store setting (R.string.market_store), read where the app starts. */
	static String store = "google";


	public static boolean isAmazonStore()
	{
		return "amazon".equals(store);
	}


	public static boolean usesCustomStore()
	{
		return "custom".equals(store);
	}


	/** The app id of a "details?id=…" link, "" for a link with none. */
	public static String getAmazonAppId(String link)
	{
		return link.startsWith("details?id=") ? link.substring("details?id=".length()) : "";
	}


	/** The custom store's link: the link put into the pattern setting; "" where the pattern is empty. */
	public static String resolveStoreLink(Context context, String link)
	{
		return String.format(context.getString(R.string.custom_store_link_pattern), link);
	}


	/** Views the uri, or the web link where no activity takes the uri. */
	public static void openLink(Context context, String uri, String fallbackWebUrl)
	{
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		}
		catch (ActivityNotFoundException e)
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackWebUrl)));
		}
	}
}
