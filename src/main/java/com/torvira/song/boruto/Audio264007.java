/*
 * Builds three handlers for each track lookup result and hands them to deliver, and the fields
 * they fill become the labelled lines of trackInfoText. The public constructor supplies this
 * screen's playlist manager, root and resources, and the package constructor lets a subclass such
 * as Audio264008 supply its own.
 */
package com.torvira.song.boruto;

/**
 * Audio screen whose track info gives an artist, album and genre, with the track's file.
 */
public class Audio264007 extends AudioActivity
{
	/** The message of the last failed lookup. */
	String lookupMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackFileName;
	/** Set once track info has been filled in. */
	boolean trackInfoReady;


	public Audio264007()
	{
		this(Audio264007_PlaylistManager.class, ROOT, R.string.Audio264007_activity_title, R.array.Audio264007_files,
			R.array.Audio264007_titles, R.array.Audio264007_descriptions, R.array.Audio264007_track_types);
	}


	Audio264007(Class<?> manager, String root, int... resources)
	{
		super(manager, root, resources);
	}


	@Override
	Playlist getPlaylist()
	{
		return Audio264007_PlaylistManager.getPlaylist();
	}


	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio264007_PlaylistManager.setPlaylist(playlist);
	}


	@Override
	DataLookup.DataCallback lookupCallback(AudioItem item)
	{
		return new Audio264007LookupCallback(this, item);
	}


	/**
	 * Audio264007LookupCallback.onResult calls this with the activity and item it stored. All
	 * three handlers are built for that same item, so whichever one deliver runs fills the fields
	 * for the right track.
	 */
	static void applyLookupResult(Audio264007 activity, AudioItem item, LookupResult result)
	{
		activity.deliver(result, new Audio264007TrackInfoCallback(activity, item),
			new Audio264007TrackInfoRunnable(activity, item), new Audio264007ToastRunnable(activity));
	}


	@Override
	CharSequence trackInfoText()
	{
		// Each label id sits at the same position as the field it heads, from label_title with
		// trackTitle to label_file with trackFileName.
		return fields(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album, R.string.label_genre,
			R.string.label_comment, R.string.label_file},
			trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackFileName);
	}
}
