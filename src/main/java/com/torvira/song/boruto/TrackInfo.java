package com.torvira.song.boruto;

/**
 * A track's tags as read by DataLookup; a tag the track lacks is null.
 */
final class TrackInfo
{
	final String title;
	final String artist;
	final String album;
	final String year;
	final String genre;
	final String albumArtist;


	TrackInfo(String title, String artist, String album, String year, String genre, String albumArtist)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
		this.albumArtist = albumArtist;
	}
}
