package com.torvira.song.boruto;

/**
 * What a DataLookup found for a track: its tags, or null when it carries none.
 */
final class LookupResult
{
	final TrackInfo trackInfo;


	LookupResult(TrackInfo trackInfo)
	{
		this.trackInfo = trackInfo;
	}
}
