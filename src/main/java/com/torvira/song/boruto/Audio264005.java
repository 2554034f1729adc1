package com.torvira.song.boruto;

/**
 * Audio screen with Audio264004's track info, its own playlist and helpers.
 */
public class Audio264005 extends Audio264004
{
	public Audio264005()
	{
		// This manager names its actions, broadcasts and extras under com.example.song.boruto.
		super(Audio264005_PlaylistManager.class, "com.example.song.boruto", R.string.Audio264005_activity_title,
			R.array.Audio264005_files, R.array.Audio264005_titles, R.array.Audio264005_descriptions,
			R.array.Audio264005_track_types);
	}


	@Override
	Playlist getPlaylist()
	{
		return Audio264005_PlaylistManager.getCurrentPlaylist();
	}


	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio264005_PlaylistManager.setCurrentPlaylist(playlist);
	}


	@Override
	DataLookup.DataCallback lookupCallback(AudioItem item)
	{
		return new Audio264005LookupCallback(this, item);
	}


	@Override
	void handleLookupResult(AudioItem item, LookupResult result)
	{
		deliver(result, new Audio264005TrackInfoCallback(this, item), new Audio264005TrackInfoRunnable(this, item),
			new Audio264005ToastRunnable(this));
	}
}
