package com.torvira.song.boruto;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	TrackInfoErrorTask (Audio264013 parent) {
		this.parent = parent;
	}
	
	final Audio264013 parent;
	
	/**
	 * Closes the dialog and reports that the track information is unavailable.
	 */
	@Override
	public final void run () {
		// Closes dialog 3 and shows a long toast. The track info fields are left unchanged.
		parent.removeDialog(3);
		Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
