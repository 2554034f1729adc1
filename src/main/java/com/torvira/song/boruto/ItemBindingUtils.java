package com.torvira.song.boruto;

import android.databinding.ViewDataBinding;

/**
 * Fills an item's binding with the item at a position.
 */
public abstract class ItemBindingUtils
{
	/** aspectRatio is the image's "width:height", kept while the image loads. */
	public abstract void bind(ViewDataBinding binding, int position, String aspectRatio);
}
