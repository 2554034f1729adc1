package com.torvira.song.boruto;

/**
 * Gives the utilities that bind a screen's items.
 */
public interface ItemBindingProvider
{
	ItemBindingUtils getItemBindingUtils();
}
