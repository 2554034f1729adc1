/*
 * A RecyclerView whose three constructors pass straight to the base class and whose only added
 * behaviour runs on detach, where it drops its adapter.
 */
package com.torvira.song.boruto;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * <p> RecyclerView that releases its adapter when detached from the window </p>
 */
public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}


	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}


	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// This runs after the base detach work; passing true recycles all existing item views as
		// the adapter is removed.
		swapAdapter(null, true);
	}
}
