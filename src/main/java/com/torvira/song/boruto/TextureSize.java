package com.torvira.song.boruto;

/**
 * The largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout.
 */
public final class TextureSize
{
	public static int maxWidth;
	public static int maxHeight;
}
