package com.torvira.song.boruto;

/**
 * Audio screen whose track info gives an artist, album and genre, with the track's description;
 * playback stops while it is shown.
 */
public class Audio264013 extends AudioActivity
{
	/** The message of the last failed lookup. */
	String lookupError;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoGenre;
	String trackInfoComment;
	String trackInfoDescription;
	/** Set once track info has been filled in. */
	boolean trackInfoShown;


	public Audio264013()
	{
		super(Audio264013_PlaylistManager.class, ROOT, R.string.Audio264013_activity_title, R.array.Audio264013_files,
			R.array.Audio264013_titles, R.array.Audio264013_descriptions, R.array.Audio264013_track_types);
	}


	@Override
	Playlist getPlaylist()
	{
		return Audio264013_PlaylistManager.getCurrentPlaylist();
	}


	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio264013_PlaylistManager.setCurrentPlaylist(playlist);
	}


	@Override
	DataLookup.DataCallback lookupCallback(AudioItem item)
	{
		return new LookupCallback(this, item);
	}


	void applyLookupResult(AudioItem item, LookupResult result)
	{
		deliver(result, new TrackInfoListener(this, item), new ShowTrackInfoTask(this, item), new TrackInfoErrorTask(this));
	}


	void hideProgress()
	{
		resetDisplay(this);
	}


	void updateDisplay()
	{
		showTrackInfo(this);
	}


	void resetPlayback()
	{
		audioService(AudioService.ACTION_STOP);
	}


	@Override
	CharSequence trackInfoText()
	{
		return fields(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album, R.string.label_genre,
			R.string.label_comment, R.string.label_description},
			trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription);
	}
}
