package com.torvira.song.boruto;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;

/**
 * Audio screen whose track info gives a title, artist and album, kept with the track's name and URL.
 */
public class Audio264004 extends AudioActivity
{
	/** The message of the last failed lookup. */
	String errorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoNote;
	/** The name and URL of the track whose info is shown. */
	String pendingName;
	String pendingUrl;
	/** Set once track info has been loaded into the fields. */
	boolean loaded;


	public Audio264004()
	{
		this(Audio264004_PlaylistManager.class, ROOT, R.string.Audio264004_activity_title, R.array.Audio264004_files,
			R.array.Audio264004_titles, R.array.Audio264004_descriptions, R.array.Audio264004_track_types);
	}


	Audio264004(Class<?> manager, String root, int... resources)
	{
		super(manager, root, resources);
	}


	@Override
	Playlist getPlaylist()
	{
		return Audio264004_PlaylistManager.getCurrentPlaylist();
	}


	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio264004_PlaylistManager.setCurrentPlaylist(playlist);
	}


	@Override
	DataLookup.DataCallback lookupCallback(AudioItem item)
	{
		return new Audio264004LookupCallback(this, item);
	}


	void handleLookupResult(AudioItem item, LookupResult result)
	{
		deliver(result, new Audio264004TrackInfoCallback(this, item), new Audio264004TrackInfoRunnable(this, item),
			new Audio264004ToastRunnable(this));
	}


	void onTrackInfoReady()
	{
		resetDisplay(this);
	}


	/** Keeps the artist found as the author of the track at pendingUrl. */
	void saveAuthor()
	{
		for (AudioItem track : getPlaylist().tracks)
		{
			if (track.url.equals(pendingUrl) && !TextUtils.isEmpty(infoArtist))
			{
				track.artist = infoArtist;
			}
		}
	}


	/** Keeps the screen's rotation while the track info is shown. */
	void setFixedRotation()
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}


	@Override
	CharSequence trackInfoText()
	{
		return fields(new int[] {R.string.label_track, R.string.label_title, R.string.label_artist, R.string.label_album,
			R.string.label_comment, R.string.label_file}, pendingName, infoTitle, infoArtist, infoAlbum, infoNote, pendingUrl);
	}
}
