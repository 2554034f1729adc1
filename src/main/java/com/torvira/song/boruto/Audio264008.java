/*
 * Gives Audio264007's screen its own playlist manager and resources through Audio264007's package
 * constructor. It also overrides the playlist accessors and the lookup callback, so they use
 * Audio264008's classes.
 */
package com.torvira.song.boruto;

/**
 * Audio screen with Audio264007's track info, its own playlist and helpers.
 */
public class Audio264008 extends Audio264007
{
	public Audio264008()
	{
		super(Audio264008_PlaylistManager.class, ROOT, R.string.Audio264008_activity_title, R.array.Audio264008_files,
			R.array.Audio264008_titles, R.array.Audio264008_descriptions, R.array.Audio264008_track_types);
	}


	@Override
	Playlist getPlaylist()
	{
		return Audio264008_PlaylistManager.getCurrentPlaylist();
	}


	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio264008_PlaylistManager.setCurrentPlaylist(playlist);
	}


	@Override
	DataLookup.DataCallback lookupCallback(AudioItem item)
	{
		return new Audio264008LookupCallback(this, item);
	}


	/**
	 * This is static, so it hides Audio264007.applyLookupResult rather than overriding it.
	 * Audio264008LookupCallback calls this one, which sends its results to the Audio264008
	 * handlers.
	 */
	static void applyLookupResult(Audio264008 activity, AudioItem item, LookupResult result)
	{
		activity.deliver(result, new Audio264008TrackInfoCallback(activity, item),
			new Audio264008TrackInfoRunnable(activity, item), new Audio264008ToastRunnable(activity));
	}
}
