package com.torvira.song.boruto;

/**
 * Click state of the dashboard: whether clicks are being tracked and how many were counted.
 */
public final class ClickTracker
{
	public static boolean tracking;
	public static int count;
}
