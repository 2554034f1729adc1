/*
 * Opens the store page named by the Market222341_sublink string, choosing Amazon, a custom store
 * or Google Play through MarketUtils. The Amazon branch shows a toast when no app id can be
 * extracted, and the custom store branch does nothing when the resolved link is null or empty.
 */
package com.torvira.song.boruto;

import android.content.Context;
import android.widget.Toast;

public class Market222341
{
	public void runIntent(Context context)
	{
		// Get market link
		String link = context.getApplicationContext().getResources().getString(R.string.Market222341_sublink);

		// Market intent
		if (MarketUtils.isAmazonStore())
		{
			String url = MarketUtils.getAmazonAppId(link);
			// An empty id means the link has no Amazon app id, so only the error toast is shown.
			if (url.length() > 0)
			{
				MarketUtils.openLink(context, "amzn://apps/" + url, "http://www.amazon.com/gp/mas/dl/" + url);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketUtils.usesCustomStore())
		{
			String url = MarketUtils.resolveStoreLink(context, link);
			// A null or empty resolved link is dropped silently, with no toast.
			if (url != null && !url.equals(""))
			{
				MarketUtils.openLink(context, url, url);
			}
		}
		else
		{
			// Build link
			String webLink;
			if (!link.startsWith("details?") && !link.startsWith("developer?"))
			{
				if (link.startsWith("dev?"))
				{
					webLink = "https://play.google.com/store/apps/" + link;
				}
				else
				{
					webLink = "http://play.google.com/store/" + link;
				}
			}
			else
			{
				webLink = "http://play.google.com/store/apps/" + link;
			}

			// Launch
			MarketUtils.openLink(context, "market://" + link, webLink);
		}
	}
}
