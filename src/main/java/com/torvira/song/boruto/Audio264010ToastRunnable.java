package com.torvira.song.boruto;

import android.widget.Toast;

/**
 * Runnable to show a toast if track info
 * isn't found.
 */
final class Audio264010ToastRunnable implements Runnable {

	final Audio264010 activity;

	Audio264010ToastRunnable(Audio264010 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, as in the track info callbacks.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
