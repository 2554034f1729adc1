/*
 * Robolectric tests that launch Dashboard_000 the way the launcher does and check its toolbar
 * title, its twelve-item grid, the grid's span count at two screen sizes, and what a click on an
 * item opens. start is package-visible so InterstitialTest can launch the dashboard too.
 */
package com.torvira.song.boruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
	static Dashboard_000 start()
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
		// Lets posted start-up work run so the grid has laid out its item views before click looks
		// them up.
		shadowOf(Looper.getMainLooper()).idle();
		return dashboard;
	}


	/** Clicks the item at the position and gives the intent that was started. */
	static Intent click(Dashboard_000 dashboard, int position)
	{
		RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler_view);
		// findViewHolderForAdapterPosition gives null for an item that isn't laid out, so only
		// positions on screen can be clicked this way.
		grid.findViewHolderForAdapterPosition(position).itemView.performClick();
		return shadowOf(dashboard).getNextStartedActivity();
	}


	@Test
	public void opensWithTitleAndGrid()
	{
		Dashboard_000 dashboard = start();
		assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), ((Toolbar) dashboard.findViewById(R.id.toolbar)).getTitle());
		RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler_view);
		assertEquals(12, grid.getAdapter().getItemCount());
		// 320dp portrait: 320 / 180 gives 1 span, raised to the minimum 4
		assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}


	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void widerLandscapeTakesTheLandscapeMaximum()
	{
		RecyclerView grid = (RecyclerView) start().findViewById(R.id.recycler_view);
		// 1280 / 180 gives 7 spans, capped at 5
		assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}


	@Test
	public void opensTheClickedItem()
	{
		Dashboard_000 dashboard = start();
		assertEquals("com.torvira.song.boruto.Audio264004", click(dashboard, 0).getComponent().getClassName());
		// Position 12 is one past the last of the 12 items.
		dashboard.onItemClick(null, 12, 12, null);
		// A click while the grid lays out again has no adapter position
		dashboard.onItemClick(null, RecyclerView.NO_POSITION, 0, null);
		// click() already took the first started activity off the queue, so null shows neither bad
		// position started one.
		assertNull(shadowOf(dashboard).getNextStartedActivity());
	}


	@Test
	public void opensAStoreLink()
	{
		// Item 10 opens this app's store page.
		Intent intent = click(start(), 10);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.torvira.song.boruto", intent.getDataString());
	}
}
