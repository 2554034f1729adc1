package com.torvira.song.boruto.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvira.song.boruto.AspectRatioImageView;
import com.torvira.song.boruto.R;

/**
 * Binding of layout dashboard_item, written by hand as no data-binding compiler runs here. The
 * layout has no variables, so there is nothing to bind beyond its views.
 */
public class DashboardItemBinding extends ViewDataBinding
{
	public final View itemRoot;
	public final TextView itemTitle;
	public final AspectRatioImageView itemImage;


	private DashboardItemBinding(View root)
	{
		super(null, root, 0);
		itemRoot = root;
		itemTitle = (TextView) root.findViewById(R.id.item_title);
		itemImage = (AspectRatioImageView) root.findViewById(R.id.item_image);
	}


	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot)
	{
		return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, root, attachToRoot));
	}


	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId)
	{
		return false;
	}


	@Override
	public boolean setVariable(int variableId, Object value)
	{
		return false;
	}


	@Override
	protected void executeBindings()
	{
	}


	@Override
	public void invalidateAll()
	{
	}


	@Override
	public boolean hasPendingBindings()
	{
		return false;
	}
}
