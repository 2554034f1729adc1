/*
 * Run by AudioActivity.deliver when the lookup result is null: it closes waiting dialog 3, then
 * shows a long toast that track info is unavailable.
 */
package com.torvira.song.boruto;

import android.widget.Toast;

final class Audio276496ToastRunnable implements Runnable {
   final Audio276496 audio;

   Audio276496ToastRunnable(Audio276496 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Dialog 3 closes first.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
