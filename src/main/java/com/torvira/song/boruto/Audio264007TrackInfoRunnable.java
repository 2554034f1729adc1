/*
 * Fills the activity's track fields from one audio item, using its title and URL and blanking
 * artist, album, genre and comment, then shows the track info and dialog 2.
 */
package com.torvira.song.boruto;

final class Audio264007TrackInfoRunnable implements Runnable {
   final AudioItem item;
   final Audio264007   activity;

   Audio264007TrackInfoRunnable(Audio264007 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio264007.clearTrackInfo(this.activity);
      Audio264007.resetDisplay(this.activity);
      // These values are assigned after the clear and reset calls, so they are what the activity
      // holds when showTrackInfo runs.
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackFileName = this.item.url;
      Audio264007.showTrackInfo(this.activity);
      this.activity.trackInfoReady = true;
      this.activity.showDialog(2);
   }
}
