/*
 * Handles a track-info reply for one item: it closes dialog 3, rebuilds the audio object's info
 * fields from the item and the reply, refreshes the display, marks the info ready, stops playback
 * and opens dialog 2.
 */
package com.torvira.song.boruto;

final class Audio276496TrackInfoCallback implements TrackInfoCallback {
   final Audio276496 audio;
   final AudioItem item;

   Audio276496TrackInfoCallback(Audio276496 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      Audio276496.clearTrackInfo(this.audio);
      this.audio.infoTitle = this.item.title;
      // A null reply still completes the flow, with artist, album and year set to empty strings.
      if(trackInfo != null) {
         this.audio.infoArtist = trackInfo.artist;
         this.audio.infoAlbum = trackInfo.album;
         this.audio.infoYear = trackInfo.year;
      } else {
         this.audio.infoArtist = "";
         this.audio.infoAlbum = "";
         this.audio.infoYear = "";
      }

      this.audio.infoExtra = "";
      this.audio.infoDescription = this.item.description;
      Audio276496.refreshTrackDisplay(this.audio);
      this.audio.infoReady = true;
      Audio276496.stopPlayback(this.audio);
      this.audio.showDialog(2);
   }
}
