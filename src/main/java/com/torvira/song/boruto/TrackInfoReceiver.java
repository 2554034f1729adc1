/*
 * Callback that, once track info arrives, closes dialog 3 and fills the Audio264006 track fields
 * from the AudioItem and the info. It then sets the volume, starts playback from the beginning and
 * shows dialog 2.
 */
package com.torvira.song.boruto;

final class TrackInfoReceiver implements TrackInfoCallback {

    TrackInfoReceiver(Audio264006 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio264006 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {

        // close the "waiting for track info" dialog
        audio.removeDialog(3);

        audio.getAlbumArtSizesIfPresent();

        audio.trackTitle = item.title;
        // A null info still leads to playback, with artist, album and year set to empty strings.
        if(null != info) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The comment is cleared in both cases; title and description always come from the item.
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.setVolumeFromTrackInfo();

        audio.playRequested = true;

        // start playback of this song
        audio.playFromBeginning();
        audio.showDialog(2);
    }
}
