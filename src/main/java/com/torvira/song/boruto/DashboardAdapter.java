/*
 * Adapts a dashboard's item list to its grid: holders are inflated from the dashboard item layout
 * with their click wired once, and each bind hands the holder's binding, position and aspect ratio
 * to the activity's binding utilities.
 */
package com.torvira.song.boruto;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvira.song.boruto.databinding.DashboardItemBinding;

/**
 * The items of a dashboard, one per entry of its class names array, bound by the dashboard's
 * item binding utilities; a click goes to the listener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder>
{
	private final DashboardActivity activity;
	private final ItemClickListener listener;
	private final String aspectRatio;
	private final int itemCount;


	public DashboardAdapter(DashboardActivity activity, ItemClickListener listener, String aspectRatio)
	{
		this.activity = activity;
		this.listener = listener;
		this.aspectRatio = aspectRatio;
		// Read once here and never refreshed, so the grid size is fixed for this adapter's life.
		itemCount = activity.getClassNamesArray(activity).length;
	}


	@Override
	public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final BindingViewHolder holder = new BindingViewHolder(DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The holder is passed rather than a position, since it is reused for other
				// positions after recycling.
				listener.onItemClick(view, holder);
			}
		});
		return holder;
	}


	@Override
	public void onBindViewHolder(BindingViewHolder holder, int position)
	{
		activity.getItemBindingUtils().bind(holder.binding, position, aspectRatio);
	}


	@Override
	public int getItemCount()
	{
		return itemCount;
	}
}
