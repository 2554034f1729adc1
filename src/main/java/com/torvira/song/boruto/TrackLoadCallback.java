package com.torvira.song.boruto;

/**
 * Passes lookup results for one item back to the given Audio264006.
 */
final class TrackLoadCallback implements DataLookup.DataCallback {

    TrackLoadCallback(Audio264006 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio264006 audio;
    final AudioItem item;

    @Override
    public final void onResult(LookupResult result) {
        audio.trackInfoReceived(item, result);
    }

    /**
     * Only codes -3 and -1 record the message in errorMessage. Every other code is ignored and
     * leaves the earlier value.
     */
    @Override
    public final void onStatus(String message, int code) {
        // remember the message for these two error codes only
        switch(code) {
            case -3:
            case -1:
                audio.errorMessage = message;
                break;
            default:
                break;
        }
    }
}
