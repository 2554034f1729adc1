/*
 * Fills the owner's info fields for one item with only its title and description, blanking artist,
 * album, year and comment. It then closes dialog 3, refreshes the info and shows dialog 2.
 */
package com.torvira.song.boruto;

final class Audio264009TrackInfoRunnable implements Runnable {

   final AudioItem item;
   final Audio264009 owner;

   Audio264009TrackInfoRunnable(final Audio264009 owner, final AudioItem item) {
      super();
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.stopProgress();
      owner.infoTitle = item.title;
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
      owner.infoComment = "";
      owner.infoDescription = item.description;
      owner.queueTrackInfo();
      owner.trackInfoReady = true;
      owner.updateInfo();
      owner.showDialog(2);
   }
}
