/*
 * Runnable that fills the parent's track-information fields from the item alone, with artist,
 * album, genre and comment left empty, then shows dialog 2.
 */
package com.torvira.song.boruto;

final class ShowTrackInfoTask implements Runnable {

	ShowTrackInfoTask (Audio264013 parent, AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	final Audio264013 parent;
	
	final AudioItem item;
	
	/**
	 * Shows the track information dialog with only the item's own details.
	 */
	@Override
	public final void run () {
		// Dialog 3 is removed and progress hidden first, so neither stays over dialog 2.
		parent.removeDialog(3);
		parent.hideProgress();
		parent.resetPlayback();
		parent.trackInfoTitle = item.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoGenre = "";
		parent.trackInfoComment = "";
		parent.trackInfoDescription = item.description;
		parent.updateDisplay();
		parent.trackInfoShown = true;
		parent.showDialog(2);
	}
}
