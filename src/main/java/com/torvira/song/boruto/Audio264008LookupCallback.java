/*
 * Handles lookup callbacks for one audio item: results go with the item to
 * Audio264008.applyLookupResult, and a status message is stored on the activity only for codes -3
 * and -1.
 */
package com.torvira.song.boruto;

final class Audio264008LookupCallback implements DataLookup.DataCallback {
   final AudioItem item;
   final Audio264008   activity;

   Audio264008LookupCallback(Audio264008 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onResult(LookupResult result) {
      Audio264008.applyLookupResult(this.activity, this.item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      switch(code) {
      case -3:
      case -1:
         this.activity.lookupMessage = message;
      default:
      }
   }
}
