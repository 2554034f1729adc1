/*
 * Shows a grid dashboard whose items each open another activity, and gives its DashboardActivity
 * base fixed layout, toolbar, ad and binding settings through small overrides. createAdapter
 * passes this activity to the adapter twice, so it serves as binding provider and as click
 * listener. Taps come back through onItemClick(View, BindingViewHolder), which unpacks the
 * position, stable id and binding for the four-argument overload. That overload maps the position
 * to a class name from activity_000_classes, picks transition names from the target's app bar
 * style, and starts the activity through ActivityLauncher. The binding helper is static, created
 * lazily and shared by every instance.
 */
package com.torvira.song.boruto;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.torvira.song.boruto.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing ItemBindingProvider and ItemClickListener lets the adapter call back into the
 * activity for the binding type and for item taps.
 */
public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, ItemClickListener
{
	// /////////////////////////////////////////////////////////////////////////
	// Static
	// /////////////////////////////////////////////////////////////////////////
	private static DashboardItemBindingUtils itemBindingUtils;

	// /////////////////////////////////////////////////////////////////////////
	// Others config
	// /////////////////////////////////////////////////////////////////////////
	private static final boolean rootDashboard = true;

	/**
	 * Shared by all instances, and only consulted by isParentReachable when this is not the root
	 * dashboard.
	 */
	private static AndromoActivity.StyleChecker materialHelper = new AndromoActivity.StyleChecker();

	// /////////////////////////////////////////////////////////////////////////
	// Private
	// /////////////////////////////////////////////////////////////////////////
	private boolean h = true, i = true;


	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// INTENT
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	public static Intent createIntent(Context context)
	{
		// Create intent and flags
		Intent intent = new Intent(context, Dashboard_000.class);
		// With CLEAR_TOP, if this dashboard is already in the task, the activities above it are
		// finished and it comes forward instead of a second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return intent;
	}


	// Releases drawable callbacks and child views of the given view hierarchy
	private void unbindDrawables(View view)
	{
		// Null children end the recursion here, so a sparse hierarchy is skipped without error.
		if (view != null)
		{
			if (view.getBackground() != null)
			{
				// Clearing the callback stops the background drawable from holding a reference
				// back to this view.
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup)
			{
				// Children are unbound depth-first while still reachable through getChildAt, and
				// only then removed from the group.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				{
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}


	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// CONTENT CONFIGURATION STUFF
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////////////


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	protected boolean isParentReachable()
	{
		// The && short-circuits, so the style check only runs for a non-root dashboard; with
		// isRootDashboard returning the constant true, this yields false.
		boolean parentReachable = !isRootDashboard() && materialHelper.matches(this, "material");
		return parentReachable;
	}


	protected boolean isHiddenActivity()
	{
		return false;
	}


	protected boolean isShareActionEnabled()
	{
		return true;
	}


	public Class<DashboardItemBinding> getItemBindingClass()
	{
		return DashboardItemBinding.class;
	}


	public DashboardItemBinding getBinding(ViewDataBinding binding)
	{
		// Class.cast throws ClassCastException if the binding is of any other generated type.
		return DashboardItemBinding.class.cast(binding);
	}


	@Override
	public ItemBindingUtils getItemBindingUtils()
	{
		// Created on the first call and reused by every later call, across all dashboard
		// instances, because the field is static.
		if (itemBindingUtils == null)
		{
			itemBindingUtils = new DashboardItemBindingUtils();
		}
		return itemBindingUtils;
	}


	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// LAYOUT STUFF
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////////////


	protected int getLayoutColumns()
	{
		// Grid settings read by the base: 4 columns and at least 4 spans, with span limits of 4 in
		// portrait and 5 in landscape.
		return 4;
	}


	@Override
	protected int getLayoutMinSpans()
	{
		return 4;
	}


	@Override
	protected boolean getLayoutMatchNaturalSpanSize()
	{
		return true;
	}


	@Override
	protected float getLayoutMinSpanSize()
	{
		return 180;
	}


	@Override
	protected float getLayoutMaxSpanSize()
	{
		return 0;
	}


	@Override
	protected int getLayoutMaxSpansPortrait()
	{
		return 4;
	}


	@Override
	protected int getLayoutMaxSpansLandscape()
	{
		return 5;
	}


	@Override
	protected int getLayoutStyle()
	{
		return 0;
	}


	protected boolean isToolbarEnabled()
	{
		return true;
	}


	protected boolean getBackgroundImageEnabled()
	{
		return false;
	}


	protected int getBackgroundImageDrawableId()
	{
		return 0;
	}


	protected int getDecorationType()
	{
		return 1;
	}


	protected float getDecorationSize()
	{
		return 4;
	}


	protected boolean getShowAdsOnDashboard()
	{
		return true;
	}


	protected boolean isRootDashboard()
	{
		// Returns the static constant, which is what makes isParentReachable skip its style check.
		return rootDashboard;
	}


	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// HEADER & RESOURCES STUFF
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////////////


	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Uses the same string resource as the toolbar title set in onCreate, so analytics and the
		// screen show one name.
		return getString(R.string.Dashboard_000_activity_title);
	}


	@Override
	public String[] getClassNamesArray(Context context)
	{
		// Both class-name lookups read the same array, one through the caller's context and the
		// next one through this activity's resources; its order must match the positions used in
		// onItemClick.
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Dashboard";
	}


	protected void setContentView()
	{
		setContentView(R.layout.material_dashboard_vertical_main);
	}


	@Override
	protected DashboardAdapter createAdapter()
	{
		// Build data list
		DashboardAdapter adapter = new DashboardAdapter(this, this, "16:9");

		// Return
		return adapter;
	}


	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// ONCLICK
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////////////


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title is set after super.onCreate so that the base setup runs first.
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}


	@Override
	public void onItemClick(View clickedView, BindingViewHolder holder)
	{
		// getAdapterPosition can be -1 while the grid is laying out again; the overload's bounds
		// check turns that into a no-op.
		onItemClick(clickedView, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
	}


	public void onItemClick(final View clickedView, int position, long id, ViewDataBinding binding)
	{
		// Get info
		String[] titles = getResources().getStringArray(R.array.activity_000_titles);
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		// Positions past the end of the class array, such as extra non-activity items, and no
		// position (-1, while the grid lays out again) are ignored without launching anything.
		if (position < 0 || position >= classes.length)
		{
			return;
		}
		String activityClass = classes[position];


		// Start
		if (useTransitions)
		{
			// Check if title is shown for given activity
			final boolean titleShown; // Collapsing title or toolbar title
			// The app bar layout is resolved from the target activity's themed context, so the
			// transition depends on the destination's toolbar style, not on this screen's.
			int appBarLayoutType = ThemeUtils.getResourceId(ThemeUtils.getThemedContext(this, activityClass), R.attr.app_bar_layout);
			// Only the two collapsing layouts set titleShown to true; the standard layouts and any
			// unknown layout id give false.
			switch (appBarLayoutType)
			{
			case R.layout.standard_app_bar_no_image:
				titleShown = false;
				break;
			case R.layout.standard_app_bar_with_image_inside:
				titleShown = false;
				break;
			case R.layout.standard_app_bar_with_image_outside:
				titleShown = false;
				break;
			case R.layout.collapsing_app_bar_no_image:
				titleShown = true;
				break;
			case R.layout.collapsing_app_bar_with_image:
				titleShown = true;
				break;
			default:
				titleShown = false;
				break;
			}

			// Prepare transitions
			DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
			String statusBackgroundTransitionName = "android:status:background";
			String navigationBackgroundTransitionName = "android:navigation:background";

			// Set unique activity layer (using the ID, instead of position, allows to keep animations correct when data changes)
			if (itemBinding.itemRoot != null)
			{
				// The name is built from the stable item id, e.g. id 42 gives "item_root_42", so
				// it still matches after items move.
				ViewCompat.setTransitionName(itemBinding.itemRoot, "item_root_" + id);
			}

			// Create transitions and options
			String transitionName;
			// Collects shared-element pairs: the item title when present, the status and
			// navigation bar backgrounds, and the toolbar, which is at most four entries.
			List<Pair> sharedElements = new ArrayList<Pair>(8);
			View statusBackgroundView = findViewById(android.R.id.statusBarBackground);
			View navigationBackgroundView = findViewById(android.R.id.navigationBarBackground);
			Pair statusBackgroundTransition = Pair.create(statusBackgroundView, statusBackgroundTransitionName), navigationBackgroundTransition = Pair.create(
				navigationBackgroundView, navigationBackgroundTransitionName);
			if (itemBinding.itemTitle != null)
			{
				ViewCompat.setTransitionName(itemBinding.itemTitle, "item_title_" + id);
				// A collapsing destination maps the tapped title to "collapsing_toolbar"; any
				// other destination maps it to "toolbar".
				if (titleShown)
				{
					transitionName = "collapsing_toolbar";
					sharedElements.add(Pair.create(itemBinding.itemTitle, transitionName));
				}
				else
				{
					transitionName = "toolbar";
					sharedElements.add(Pair.create(itemBinding.itemTitle, transitionName));
				}
			}
			sharedElements.add(statusBackgroundTransition);
			sharedElements.add(navigationBackgroundTransition);
			sharedElements.add(Pair.create(toolbarView, "toolbar"));

			// Start activity
			ActivityLauncher.start(this, classes[position]);
		}
		else
		{
			// Without transitions, the class name is launched directly.
			ActivityLauncher.start(this, classes[position]);
		}

		// Reset click state
		ClickTracker.tracking = false;
		// Both static tracker fields are cleared after a launch; the early return for an
		// out-of-range position skips this reset.
		ClickTracker.count = 0;
	}
}
