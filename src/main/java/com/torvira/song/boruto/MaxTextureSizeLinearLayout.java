package com.torvira.song.boruto;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * <p> This LinearLayout updates the max texture size for Bitmaps and Canvas </p>
 */
public class MaxTextureSizeLinearLayout extends LinearLayout
{

	/** Constructor */
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
	{
		// ViewGroups skip onDraw by default, so drawing must be enabled for the limits to be read.
		super(context, attrs);

		// Get notified for onDraw()
		setWillNotDraw(false);
	}


	/** Constructor */
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Get notified for onDraw()
		setWillNotDraw(false);
	}


	/** {@inheritDoc} */
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Get the limits
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated())
		{
			TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
			TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
		}

		// Disable onDraw() callback
		setWillNotDraw(true);
	}
}
