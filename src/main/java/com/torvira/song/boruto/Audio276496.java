package com.torvira.song.boruto;

/**
 * Audio screen whose track info gives an artist, album and year, with the track's description;
 * playback stops while it is shown.
 */
public class Audio276496 extends AudioActivity
{
	/** The message of the last failed lookup. */
	String lookupError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoExtra;
	String infoDescription;
	/** Set once track info has been filled in. */
	boolean infoReady;


	public Audio276496()
	{
		super(Audio276496_PlaylistManager.class, ROOT, R.string.Audio276496_activity_title, R.array.Audio276496_files,
			R.array.Audio276496_titles, R.array.Audio276496_descriptions, R.array.Audio276496_track_types);
	}


	@Override
	Playlist getPlaylist()
	{
		return Audio276496_PlaylistManager.getCurrentPlaylist();
	}


	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio276496_PlaylistManager.setCurrentPlaylist(playlist);
	}


	@Override
	DataLookup.DataCallback lookupCallback(AudioItem item)
	{
		return new Audio276496LookupCallback(this, item);
	}


	static void applyLookupResult(Audio276496 audio, AudioItem item, LookupResult result)
	{
		audio.deliver(result, new Audio276496TrackInfoCallback(audio, item),
			new Audio276496TrackInfoRunnable(audio, item), new Audio276496ToastRunnable(audio));
	}


	static void refreshTrackDisplay(Audio276496 audio)
	{
		showTrackInfo(audio);
	}


	static void stopPlayback(Audio276496 audio)
	{
		audio.audioService(AudioService.ACTION_STOP);
	}


	@Override
	CharSequence trackInfoText()
	{
		return fields(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album, R.string.label_year,
			R.string.label_comment, R.string.label_description},
			infoTitle, infoArtist, infoAlbum, infoYear, infoExtra, infoDescription);
	}
}
