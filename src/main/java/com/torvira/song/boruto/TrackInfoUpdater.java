/*
 * Runnable that starts the AudioItem from the beginning and sets the track fields from the item
 * alone, with artist, album, year and comment left empty, before setting the volume and showing
 * dialog 2.
 */
package com.torvira.song.boruto;

final class TrackInfoUpdater implements Runnable {

    TrackInfoUpdater(Audio264006 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio264006 audio;
    final AudioItem item;

    @Override
    public final void run() {

        // close the "waiting for track info" dialog; no track info is available here
        audio.removeDialog(3);
        audio.getAlbumArtSizesIfPresent();
        // Unlike TrackInfoReceiver, playback starts here before the track fields and volume are
        // set.
        audio.playFromBeginning();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.setVolumeFromTrackInfo();
        audio.playRequested = true;
        audio.showDialog(2);
    }
}
