/*
 * Runnable that closes dialog 3 on the given Audio264006 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.torvira.song.boruto;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {

    TrackInfoErrorNotifier(Audio264006 audio) {
        this.audio = audio;
    }

    private final Audio264006 audio;

    @Override
    public final void run() {
        // close the "waiting for track info" dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
