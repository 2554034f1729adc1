package com.torvira.song.boruto;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toolbar;

/**
 * Screen with a toolbar and a grid of items, laid out from the subclass's layout values. The app
 * starts at one.
 */
public abstract class DashboardActivity extends AndromoActivity implements ItemBindingProvider
{
	/** Shared element transitions need API 21. */
	protected final boolean useTransitions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	protected Toolbar toolbarView;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The app starts here
		InterstitialHelperBase.registerAudioReceiver(getApplicationContext());
		MarketUtils.store = getString(R.string.market_store);

		setContentView();
		toolbarView = (Toolbar) findViewById(R.id.toolbar);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
		recyclerView.setAdapter(createAdapter());
	}


	/**
	 * As many spans as the screen's width holds at the minimum span size, no fewer than the minimum
	 * and no more than the orientation's maximum.
	 */
	private int getSpanCount()
	{
		Configuration configuration = getResources().getConfiguration();
		int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		return Math.max(getLayoutMinSpans(), Math.min(maxSpans, (int) (configuration.screenWidthDp / getLayoutMinSpanSize())));
	}


	protected void setToolbarTitle(int titleId)
	{
		toolbarView.setTitle(titleId);
	}


	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected abstract int getLayoutMinSpans();

	protected abstract boolean getLayoutMatchNaturalSpanSize();

	protected abstract float getLayoutMinSpanSize();

	protected abstract float getLayoutMaxSpanSize();

	protected abstract int getLayoutMaxSpansPortrait();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutStyle();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getClassNamesArray(Context context);

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract DashboardAdapter createAdapter();
}
