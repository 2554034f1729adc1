package com.torvira.song.boruto;

import android.view.View;

/**
 * Told when an item of a list is clicked.
 */
public interface ItemClickListener
{
	void onItemClick(View clickedView, BindingViewHolder holder);
}
