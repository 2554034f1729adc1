package com.torvira.song.boruto;

/**
 * Runnable that resets the track info fields for the item and shows the
 * track info dialog
 */
final class Audio264010TrackInfoRunnable implements Runnable {

	final Audio264010 activity;
	final AudioItem item;

	Audio264010TrackInfoRunnable(Audio264010 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the dialog as the track info callback does for a null result: only artist and mbid
		// are kept and all other fields are blank.
		activity.removeDialog(3);
		Audio264010.clearTrackInfo(activity);
		Audio264010.resetDisplay(activity);
		activity.dialogArtist = item.artist;
		activity.dialogTitle = "";
		activity.dialogAlbum = "";
		activity.dialogAlbumArtist = "";
		activity.dialogComment = "";
		activity.dialogMbid = item.mbid;
		Audio264010.showTrackInfo(activity);
		activity.trackInfoDialogShown = true;
		activity.showDialog(2);
	}
}
