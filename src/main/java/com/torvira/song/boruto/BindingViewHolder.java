package com.torvira.song.boruto;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holds an item's view together with its binding.
 */
public class BindingViewHolder extends RecyclerView.ViewHolder
{
	public final ViewDataBinding binding;


	public BindingViewHolder(ViewDataBinding binding)
	{
		super(binding.getRoot());
		this.binding = binding;
	}
}
