/*
 * Run by AudioActivity.deliver when the lookup returns a result without track info: it stops
 * playback and fills dialog 2 from the item's own title and description only.
 */
package com.torvira.song.boruto;

final class Audio276496TrackInfoRunnable implements Runnable {
   final Audio276496 audio;
   final AudioItem item;

   Audio276496TrackInfoRunnable(Audio276496 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio276496.clearTrackInfo(this.audio);
      Audio276496.stopPlayback(this.audio);
      this.audio.infoTitle = this.item.title;
      // These empty strings are skipped by fields(), so only title and description lines appear.
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
      this.audio.infoExtra = "";
      this.audio.infoDescription = this.item.description;
      Audio276496.refreshTrackDisplay(this.audio);
      this.audio.infoReady = true;
      this.audio.showDialog(2);
   }
}
