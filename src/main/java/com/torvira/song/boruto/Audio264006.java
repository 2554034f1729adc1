package com.torvira.song.boruto;

import android.media.AudioManager;
import android.view.View;

/**
 * Audio screen whose track info starts the track playing from its beginning.
 */
public class Audio264006 extends AudioActivity
{
	/** The message of the last failed lookup. */
	String errorMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackDescription;
	/** Set once the track info has started playback. */
	boolean playRequested;


	public Audio264006()
	{
		// This manager names its actions, broadcasts and extras under com.example.song.boruto.
		super(Audio264006_PlaylistManager.class, "com.example.song.boruto", R.string.Audio264006_activity_title,
			R.array.Audio264006_files, R.array.Audio264006_titles, R.array.Audio264006_descriptions,
			R.array.Audio264006_track_types);
	}


	@Override
	Playlist getPlaylist()
	{
		return Audio264006_PlaylistManager.getCurrentPlaylist();
	}


	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio264006_PlaylistManager.setCurrentPlaylist(playlist);
	}


	@Override
	DataLookup.DataCallback lookupCallback(AudioItem item)
	{
		return new TrackLoadCallback(this, item);
	}


	void trackInfoReceived(AudioItem item, LookupResult result)
	{
		deliver(result, new TrackInfoReceiver(this, item), new TrackInfoUpdater(this, item), new TrackInfoErrorNotifier(this));
	}


	/** Has the album-art view, where the layout has one, measured again: it takes its size from its image. */
	void getAlbumArtSizesIfPresent()
	{
		View albumArt = findViewById(R.id.album_art);
		if (albumArt != null)
		{
			albumArt.requestLayout();
		}
	}


	/** The volume keys set the music volume while the track plays. */
	void setVolumeFromTrackInfo()
	{
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}


	void playFromBeginning()
	{
		play(selectedItem);
	}


	@Override
	CharSequence trackInfoText()
	{
		return fields(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album, R.string.label_year,
			R.string.label_comment, R.string.label_description},
			trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
	}
}
