package com.torvira.song.boruto;

/**
 * Attribute arrays of the app's custom views, in the index order their constructors read.
 */
public final class StyleableAttributes
{
	/** adjust (flags: 1 width, 2 height), heightRatio, referenceView, widthRatio */
	public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
}
