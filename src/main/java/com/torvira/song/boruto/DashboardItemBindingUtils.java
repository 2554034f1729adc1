package com.torvira.song.boruto;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.GradientDrawable;

import com.bumptech.glide.Glide;
import com.torvira.song.boruto.databinding.DashboardItemBinding;

/**
 * Binds a dashboard item: the title and, through Glide, the image at its position in the
 * activity_000 arrays.
 */
public class DashboardItemBindingUtils extends ItemBindingUtils
{
	@Override
	public void bind(ViewDataBinding binding, int position, String aspectRatio)
	{
		DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
		Resources resources = itemBinding.getRoot().getResources();
		itemBinding.itemTitle.setText(resources.getStringArray(R.array.activity_000_titles)[position]);

		// An empty placeholder of the ratio's size gives the image its shape until it is loaded
		String[] ratio = aspectRatio.split(":");
		GradientDrawable placeholder = new GradientDrawable();
		placeholder.setSize(Integer.parseInt(ratio[0]), Integer.parseInt(ratio[1]));
		TypedArray images = resources.obtainTypedArray(R.array.activity_000_images);
		Glide.with(itemBinding.getRoot().getContext()).load(images.getResourceId(position, 0)).placeholder(placeholder).into(itemBinding.itemImage);
		images.recycle();
	}
}
