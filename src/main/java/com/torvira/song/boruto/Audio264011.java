/*
 * Gives Audio264010's screen its own playlist manager and resources through Audio264010's package
 * constructor. It also overrides the playlist accessors and the lookup callback, so they use
 * Audio264011's classes.
 */
package com.torvira.song.boruto;

/**
 * Audio screen with Audio264010's track info, its own playlist and helpers.
 */
public class Audio264011 extends Audio264010
{
	public Audio264011()
	{
		super(Audio264011_PlaylistManager.class, ROOT, R.string.Audio264011_activity_title, R.array.Audio264011_files,
			R.array.Audio264011_titles, R.array.Audio264011_descriptions, R.array.Audio264011_track_types);
	}


	@Override
	Playlist getPlaylist()
	{
		return Audio264011_PlaylistManager.getCurrentPlaylist();
	}


	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio264011_PlaylistManager.setCurrentPlaylist(playlist);
	}


	@Override
	DataLookup.DataCallback lookupCallback(AudioItem item)
	{
		return new Audio264011LookupCallback(this, item);
	}


	/**
	 * This builds the Audio264011 handlers for the item and passes them to deliver. Being static,
	 * it hides Audio264010.applyLookupResult rather than overriding it, so the class named at the
	 * call decides which one runs.
	 */
	static void applyLookupResult(Audio264011 activity, AudioItem item, LookupResult result)
	{
		activity.deliver(result, new Audio264011TrackInfoCallback(activity, item),
			new Audio264011TrackInfoRunnable(activity, item), new Audio264011ToastRunnable(activity));
	}
}
