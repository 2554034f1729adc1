package com.torvira.song.boruto;

/**
 * Audio screen whose track info gives an artist, album and year, with the track's description.
 */
public class Audio264009 extends AudioActivity
{
	/** The message of the last failed lookup. */
	String errorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	/** Set once track info has been filled in. */
	boolean trackInfoReady;


	public Audio264009()
	{
		super(Audio264009_PlaylistManager.class, ROOT, R.string.Audio264009_activity_title, R.array.Audio264009_files,
			R.array.Audio264009_titles, R.array.Audio264009_descriptions, R.array.Audio264009_track_types);
	}


	@Override
	Playlist getPlaylist()
	{
		return Audio264009_PlaylistManager.getCurrentPlaylist();
	}


	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio264009_PlaylistManager.setCurrentPlaylist(playlist);
	}


	@Override
	DataLookup.DataCallback lookupCallback(AudioItem item)
	{
		return new Audio264009LookupCallback(this, item);
	}


	/** Takes the lookup's result for the item. */
	void applyLookupResult(AudioItem item, LookupResult result)
	{
		deliver(result, new Audio264009TrackInfoCallback(this, item), new Audio264009TrackInfoRunnable(this, item),
			new Audio264009ToastRunnable(this));
	}


	void stopProgress()
	{
		resetDisplay(this);
	}


	/** Shows the info fields on the screen once the main thread's queue reaches it. */
	void queueTrackInfo()
	{
		findViewById(R.id.track_line).post(new Runnable()
		{
			@Override
			public void run()
			{
				updateInfo();
			}
		});
	}


	void updateInfo()
	{
		showTrackInfo(this);
	}


	@Override
	CharSequence trackInfoText()
	{
		return fields(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album, R.string.label_year,
			R.string.label_comment, R.string.label_description},
			infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
	}
}
