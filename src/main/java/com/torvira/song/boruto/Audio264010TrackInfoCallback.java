package com.torvira.song.boruto;

/**
 * Callback for track info lookup: fills the track info fields from the
 * result (or clears them) and shows the track info dialog.
 */
final class Audio264010TrackInfoCallback implements TrackInfoCallback {

	final Audio264010 activity;
	final AudioItem item;

	Audio264010TrackInfoCallback(Audio264010 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {

		activity.removeDialog(3);
		
		Audio264010.clearTrackInfo(activity);
		
		activity.dialogArtist = item.artist;
		
		// A null result still shows the dialog, with title, album and album artist blank; artist
		// and mbid always come from the item.
		if (ti != null) {
			activity.dialogTitle = ti.title;
			activity.dialogAlbum = ti.album;
			activity.dialogAlbumArtist = ti.albumArtist;
		}
		else {
			activity.dialogTitle = "";
			activity.dialogAlbum = "";
			activity.dialogAlbumArtist = "";
		}

		// The comment field is blanked in both branches.
		activity.dialogComment = "";
		
		activity.dialogMbid = item.mbid;
		Audio264010.showTrackInfo(activity);

		activity.trackInfoDialogShown = true;
		Audio264010.resetDisplay(activity);
		activity.showDialog(2);
	}
}
