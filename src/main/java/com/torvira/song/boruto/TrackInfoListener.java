/*
 * Callback that, once track information arrives, copies artist, album and genre into the parent's
 * fields, then updates the display, resets playback and shows dialog 2; comment is always left
 * empty.
 */
package com.torvira.song.boruto;

final class TrackInfoListener implements TrackInfoCallback {

	TrackInfoListener (Audio264013 parent, AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	final Audio264013 parent;
	
	final AudioItem item;
	
	/**
	 * The callback method invoked with the track information.
	 * 
	 * @param info The track information, may be null. 
	 */
	@Override
	public final void onTrackInfo (TrackInfo info) {
		parent.removeDialog(3);
		parent.hideProgress();
		parent.trackInfoTitle = item.title;
		// A null info still shows the dialog, with only the item's title and description filled.
		if (info != null) {
			parent.trackInfoArtist = info.artist;
			parent.trackInfoAlbum = info.album;
			parent.trackInfoGenre = info.genre;
		} else {
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoGenre = "";
		}
		parent.trackInfoComment = "";
		parent.trackInfoDescription = item.description;
		parent.updateDisplay();
		parent.trackInfoShown = true;
		parent.resetPlayback();
		parent.showDialog(2);
	}
}
