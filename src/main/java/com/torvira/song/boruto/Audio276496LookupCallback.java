/*
 * Relays a data lookup for one item to its Audio276496 object: results go to applyLookupResult,
 * and some status messages are kept as the lookup error.
 */
package com.torvira.song.boruto;

final class Audio276496LookupCallback implements DataLookup.DataCallback {
   final Audio276496 audio;
   final AudioItem item;

   Audio276496LookupCallback(Audio276496 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(LookupResult result) {
      Audio276496.applyLookupResult(this.audio, this.item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -1 and -3 store the message; -2 and every other code leave lookupError
      // unchanged.
      switch(code) {
      case -3:
         this.audio.lookupError = message;
         return;
      case -2:
      default:
         return;
      case -1:
         this.audio.lookupError = message;
      }
   }
}
