/*
 * Fills the owner's info fields for one item from the fetched track info. It then closes dialog 3,
 * stops progress, marks the info ready, refreshes it and shows dialog 2.
 */
package com.torvira.song.boruto;

final class Audio264009TrackInfoCallback implements TrackInfoCallback {

   final AudioItem item;
   final Audio264009 owner;

   Audio264009TrackInfoCallback(final Audio264009 owner, final AudioItem item) {
      super();
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackinfo) {
      owner.removeDialog(3);
      owner.stopProgress();
      owner.infoTitle = item.title;
      // A null result still opens the dialog, with artist, album and year blank and only the title
      // and description filled.
      if (trackinfo != null) {
         owner.infoArtist = trackinfo.artist;
         owner.infoAlbum = trackinfo.album;
         owner.infoYear = trackinfo.year;
      } else {
         owner.infoArtist = "";
         owner.infoAlbum = "";
         owner.infoYear = "";
      }
      owner.infoComment = "";
      owner.infoDescription = item.description;
      owner.queueTrackInfo();
      owner.trackInfoReady = true;
      owner.updateInfo();
      owner.showDialog(2);
   }
}
