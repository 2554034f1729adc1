/*
 * One of the three handlers that Audio264008.applyLookupResult gives to deliver: it closes dialog
 * 3 and shows a long toast saying track info is unavailable.
 */
package com.torvira.song.boruto;

import android.widget.Toast;

final class Audio264008ToastRunnable implements Runnable {
   final Audio264008 activity;

   Audio264008ToastRunnable(Audio264008 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is dismissed before the toast.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
