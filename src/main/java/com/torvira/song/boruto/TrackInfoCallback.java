package com.torvira.song.boruto;

/**
 * Receives the track info of a finished lookup (null when there is none).
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
