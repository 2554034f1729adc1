/*
 * Fills Audio264008's track fields for one item and then opens dialog 2. The title and the file
 * name come from the item, while the artist, album and genre come from the TrackInfo.
 */
package com.torvira.song.boruto;

final class Audio264008TrackInfoCallback implements TrackInfoCallback {
   final AudioItem item;
   final Audio264008   activity;

   Audio264008TrackInfoCallback(Audio264008 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is dismissed first. Dialog 2 opens only at the end, once every field holds this
      // item's values.
      this.activity.removeDialog(3);
      Audio264008.clearTrackInfo(this.activity);
      this.activity.trackTitle = this.item.title;
      // A null info still reaches dialog 2. The artist, album and genre are set to empty strings
      // rather than left null, and the comment is blank in both cases.
      if(info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackGenre = info.genre;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackGenre = "";
      }

      this.activity.trackComment = "";
      this.activity.trackFileName = this.item.url;
      Audio264008.showTrackInfo(this.activity);
      this.activity.trackInfoReady = true;
      Audio264008.resetDisplay(this.activity);
      this.activity.showDialog(2);
   }
}
