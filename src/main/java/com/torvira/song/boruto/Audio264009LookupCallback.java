/*
 * Forwards lookup results for one audio item to its Audio264009 owner. It stores the error message
 * on the owner only for status codes -3 and -1; other codes are ignored.
 */
package com.torvira.song.boruto;

final class Audio264009LookupCallback implements DataLookup.DataCallback {

   final AudioItem item;
   final Audio264009 owner;

   Audio264009LookupCallback(final Audio264009 owner, final AudioItem item) {
      super();
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(final LookupResult result) {
      owner.applyLookupResult(item, result);
   }

   @Override
   public final void onStatus(final String errmsg, final int errcode) {
      switch (errcode) {
         case -3:
         case -1:
            owner.errorMessage = errmsg;
            break;
      }
   }
}
