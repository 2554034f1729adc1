/*
 * Closes dialog 3 on the owning activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.torvira.song.boruto;

import android.widget.Toast;

final class Audio264009ToastRunnable implements Runnable {

   final Audio264009 owner;

   Audio264009ToastRunnable(final Audio264009 owner) {
      super();
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
