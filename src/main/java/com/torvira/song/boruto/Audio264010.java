package com.torvira.song.boruto;

/**
 * Audio screen whose track info gives a title, album and album artist, with the track's artist and
 * MusicBrainz id.
 */
public class Audio264010 extends AudioActivity
{
	/** The message of the last failed lookup. */
	String lookupStatusMessage;
	String dialogTitle;
	String dialogArtist;
	String dialogAlbum;
	String dialogAlbumArtist;
	String dialogComment;
	String dialogMbid;
	/** Set once track info has been filled in for dialog 2. */
	boolean trackInfoDialogShown;


	public Audio264010()
	{
		this(Audio264010_PlaylistManager.class, ROOT, R.string.Audio264010_activity_title, R.array.Audio264010_files,
			R.array.Audio264010_titles, R.array.Audio264010_descriptions, R.array.Audio264010_track_types);
	}


	Audio264010(Class<?> manager, String root, int... resources)
	{
		super(manager, root, resources);
	}


	@Override
	Playlist getPlaylist()
	{
		return Audio264010_PlaylistManager.getCurrentPlaylist();
	}


	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio264010_PlaylistManager.setCurrentPlaylist(playlist);
	}


	@Override
	DataLookup.DataCallback lookupCallback(AudioItem item)
	{
		return new Audio264010LookupCallback(this, item);
	}


	static void applyLookupResult(Audio264010 activity, AudioItem item, LookupResult result)
	{
		activity.deliver(result, new Audio264010TrackInfoCallback(activity, item),
			new Audio264010TrackInfoRunnable(activity, item), new Audio264010ToastRunnable(activity));
	}


	@Override
	CharSequence trackInfoText()
	{
		return fields(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
			R.string.label_album_artist, R.string.label_comment, R.string.label_mbid},
			dialogTitle, dialogArtist, dialogAlbum, dialogAlbumArtist, dialogComment, dialogMbid);
	}
}
