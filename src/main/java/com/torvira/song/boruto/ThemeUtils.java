package com.torvira.song.boruto;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups.
 */
public final class ThemeUtils
{
	/** The context with the theme the manifest gives the named activity; the context itself for a class that is no activity. */
	public static Context getThemedContext(Context context, String className)
	{
		try
		{
			int theme = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
			return new ContextThemeWrapper(context, theme);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return context;
		}
	}


	/** The resource id that the context's theme gives the attribute, 0 where it gives none. */
	public static int getResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId;
	}
}
