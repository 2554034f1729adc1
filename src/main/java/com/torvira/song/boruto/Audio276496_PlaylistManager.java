package com.torvira.song.boruto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * in onStartCommand on the main thread, so it can reach work already running. The status is
 * persisted in SharedPreferences so other components can read it through readStatus.
 */
public class Audio276496_PlaylistManager extends IntentService {

   final private static String PREFS_NAME = "com.torvira.song.boruto.Audio276496.PlaylistManager";
   final private static String PREF_STATUS = "STATUS";

   /**
    * Static, so it outlives this service instance and is shared with every caller of
    * getCurrentPlaylist and setCurrentPlaylist in the process.
    */
   private static Playlist currentPlaylist = null;

   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistExpander expander = null;
   /**
    * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
    * Once set it stays true for the rest of this instance.
    */
   private volatile boolean cancelled = false;


   public Audio276496_PlaylistManager() {
      super("Audio276496_PlaylistManager");
   }


   @Override
   public void onCreate() {
      super.onCreate();
   }


   @Override
   public void onDestroy() {

      // If we are being destroyed, cancel any loader or expander
      // operation that is in progress or about to start

      if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isPending() || loader.isRunning())) {
         // A loader used for saving is left running. Only load work is cancelled here.
         loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }

      super.onDestroy();
   }


   /**
    * Each branch ends with exactly one broadcast describing the outcome, except SAVE, whose
    * broadcast comes from savePlaylist.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      String action;

      // Check for a null parameter

      if (intent == null) {
         return;
      }

      // Get the action name

      action = intent.getAction();

      // If the action was to load a playlist from a file

      if ("com.torvira.song.boruto.Audio276496.PlaylistManager.action.LOAD".equals(action)) {
         setStatus(PlaylistStatus.LOADING);

         String filename = intent.getStringExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME");
         // The default is 86400000 ms, which is 24 hours. A value of 0 or less turns the age check
         // off in loadPlaylist.
         long maxAge = intent.getLongExtra("com.torvira.song.boruto.PlaylistManager.extra.MAX_AGE_MILLISECS",
               DateUtils.DAY_IN_MILLIS);

         // Check for an invalid filename

         if (filename == null || "".equals(filename)) {
            // The ERROR broadcast omits FILENAME when the extra was null.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }

         Playlist playlist = loadPlaylist(filename, maxAge);

         // If we were cancelled during the loading process

         if (cancelled || (loader != null && loader.isCancelled())
               || (expander != null && expander.isCancelled())) {
            // The cancel check comes before the playlist check, so a playlist finished just before
            // a cancel is discarded and currentPlaylist keeps its old value.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

            // Otherwise, if the playlist was loaded

         }
         else if (playlist != null) {
            if (playlist != null) {

               // Construct a "playlist loaded" message

               Intent loadedIntent = new Intent();
               loadedIntent.setAction("com.torvira.song.boruto.Audio276496.PlaylistManager.broadcast.PLAYLIST_LOADED");
               loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

               // Save the playlist that was loaded for future requests
               // and send the message

               currentPlaylist = playlist;
               loadedIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", filename);
               sendBroadcast(loadedIntent);
            }

            // Otherwise, we were not cancelled but the current
            // playlist could not be loaded

         }
         else {

            // Construct an "error" message

            Intent errorIntent = new Intent();
            // STATUS carries the reason: NOT_FOUND, STALE or ERROR_LOADING. It stays LOADING if
            // the loader reported failure or cancellation itself.
            errorIntent
                  .setAction("com.torvira.song.boruto.Audio276496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Add the result code and filename to the message and send
            // it

            errorIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.STATUS", status.name());
            errorIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(errorIntent);
         }

         // Otherwise, if the action was to expand a playlist

      }
      else if ("com.torvira.song.boruto.Audio276496.PlaylistManager.action.EXPAND".equals(action)) {

         setStatus(PlaylistStatus.EXPANDING);

         // Get the current playlist before we do anything

         Playlist workingPlaylist = currentPlaylist;
         // currentPlaylist is read once, so a setCurrentPlaylist call during expansion does not
         // change what is expanded here.
         if (workingPlaylist != null) {
            // The id is kept so that error broadcasts name the playlist that was being expanded.
            String errorPlaylistId = workingPlaylist.id;

            // Get the parameters for expanding the playlist

            int filesResId = intent.getIntExtra("com.torvira.song.boruto.PlaylistManager.extra.FILES_RES_ID", 0);
            // Each of these resource-id extras must name a string-array resource. The default 0
            // names none, and the expansion then fails.
            int titlesResId = intent.getIntExtra("com.torvira.song.boruto.PlaylistManager.extra.TITLES_RES_ID",
                  0);
            int descriptionsResId = intent.getIntExtra(
                  "com.torvira.song.boruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(
                  "com.torvira.song.boruto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME");
            // A null filename passes this test. With the flag set, savePlaylist then reports
            // ERROR_SAVING.
            boolean saveAfterExpand = !"".equals(filename)
                  && intent.getBooleanExtra(
                        "com.torvira.song.boruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            String[] filesTemplate, titlesTemplate, descriptionsTemplate, trackTypesTemplates;
            Playlist expansion = null;

            // If we were cancelled before we began the expansion, skip
            // expanding now and cancel the operation

            if (cancelled) {
               expansion = null;
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, workingPlaylist.id);
               return;

               // Otherwise, if there was no current, working playlist

            }
            else if (workingPlaylist == null) {
               expansion = null;

               // Otherwise, we can continue with the expansion

            }
            else {
               Resources res;

               // Get the application resources and, if those are valid,
               // expand the playlist

               res = getResources();
               if (res != null) {

                  // Instantiate a playlist expander and save it in the
                  // field so that if a cancel action is received we
                  // can stop the expansion

                  expander = new Playlist.PlaylistExpander(workingPlaylist.id,
                        workingPlaylist.title);
                  if (expander != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0
                        && trackTypesResId != 0) {

                     // Get the template arrays and save the template
                     // settings in the playlist expander

                     filesTemplate = res.getStringArray(filesResId);
                     titlesTemplate = res.getStringArray(titlesResId);
                     descriptionsTemplate = res.getStringArray(descriptionsResId);
                     trackTypesTemplates = res.getStringArray(trackTypesResId);
                     expander.description = workingPlaylist.description;
                     expander.image = workingPlaylist.image;
                     expander.author = workingPlaylist.author;
                     expander.source = workingPlaylist.source;

                     // Expand the playlist

                     expansion = expander.expand(filesTemplate, titlesTemplate,
                           descriptionsTemplate, trackTypesTemplates).build();
                  }
               }
            }

            // Check one last time if we were cancelled during the
            // expansion process

            if (expander != null && expander.isCancelled()) {
               // Cancellation takes precedence over a result that arrived anyway.
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, errorPlaylistId);

               // Otherwise, if the playlist was expanded

            }
            else if (expansion != null) {
               // Status becomes EXPANDED. With saveAfterExpand, savePlaylist then moves it through
               // SAVING to SAVED or ERROR_SAVING, after the EXPANDED broadcast has gone out.
               setStatus(PlaylistStatus.EXPANDED);

               // If an expanded playlist was created

               if (expansion != null) {

                  // Construct an "expanded" message

                  Intent expandedIntent = new Intent();
                  expandedIntent
                        .setAction("com.torvira.song.boruto.Audio276496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  // Save the playlist that was expanded for future
                  // requests

                  currentPlaylist = expansion;

                  // Add the expanded playlist ID to the message and send
                  // it

                  expandedIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.PLAYLIST_ID",
                        expansion.id);
                  sendBroadcast(expandedIntent);
               }

               // If after expansion the expanded playlist should be saved

               if (saveAfterExpand) {

                  // Save the expanded playlist to the specified filename

                  savePlaylist(expansion, filename);
               }

               // Otherwise, we were not cancelled but the current
               // playlist could not be expanded

            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, errorPlaylistId);
            }
         }
         else {

            // There is no current playlist to expand

            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
         }

         // Otherwise, if the action was to save the currently loaded
         // playlist

      }
      else if ("com.torvira.song.boruto.Audio276496.PlaylistManager.action.SAVE".equals(action)) {
         // savePlaylist handles a null current playlist or a missing filename by reporting
         // ERROR_SAVING.
         setStatus(PlaylistStatus.SAVING);

         // Save the playlist

         savePlaylist(currentPlaylist,
               intent.getStringExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME"));

         // Otherwise, if the action was to cancel an ongoing load or
         // expand operation

      }
      else if ("com.torvira.song.boruto.Audio276496.PlaylistManager.action.CANCEL".equals(action)) {
         // Cancelling is handled in onStartCommand
      }

   }


   /**
    * Runs on the main thread for every start request, before the intent is queued for
    * onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      // If an intent was provided and it is to cancel an ongoing load or
      // expand operation

      if (intent != null
            && "com.torvira.song.boruto.Audio276496.PlaylistManager.action.CANCEL".equals(intent
                  .getAction())) {

         // The flag covers work that has not yet created its loader or expander.
         cancelled = true;

         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }

         // stopSelf() with no start id ends the service even with intents still queued. onDestroy
         // then cancels any pending or running work.
         stopSelf();

      }

      // The CANCEL intent is still queued, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }


   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }


   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
   }


   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
   }


   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }


   /**
    * Returns UNKNOWN when no status has ever been written.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
            MODE_PRIVATE);
      if (preferences != null) {
         if (preferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that is not a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                  PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }


   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }


   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      // Kept in the field so a CANCEL can reach the loader while the save runs.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
         return;
      }

      try {
         loader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);

         // Construct a "saved" message and send it

         Intent savedIntent = new Intent();
         savedIntent.setAction("com.torvira.song.boruto.Audio276496.PlaylistManager.broadcast.PLAYLIST_SAVED");
         savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

         // Add the filename to the message and send it

         savedIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", filename);
         sendBroadcast(savedIntent);
         return;

      } catch (IOException e) {

         // The playlist could not be saved due to an I/O error

         e.printStackTrace();
      }

      // An I/O error occurred

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }


   /**
    * Returns null on any failure and records why in the status, except when the loader itself
    * reports cancellation or failure. In that case the status is left unchanged.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      long now;
      long age;
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // Captured before loading, so time spent reading the file does not count toward the
            // playlist's age.
            now = System.currentTimeMillis();

            // Load the playlist from the file

            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
               playlist = null;

               // Otherwise, the playlist was loaded

            }
            else {

               // Determine the age of the playlist

               age = now - loader.timestamp;

               // If the playlist has exceeded the age limit, set the
               // playlist to null

               if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                  // For example, with maxAge 86400000 a timestamp 90000000 ms old is stale. A
                  // timestamp in the future gives a negative age and is treated as stale too.
                  playlist = null;
                  setStatus(PlaylistStatus.STALE);
               }
               else {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }

         } catch (FileNotFoundException e) {

            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);

         } catch (IOException e) {

            e.printStackTrace();
            playlist = null;

            // The playlist could not be loaded due to an I/O error

            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }


   /**
    * The field feeds the STATUS extra of broadcasts. The preference lets other components see
    * progress.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(PREF_STATUS, status.name());
            // commit() writes synchronously on the worker thread, so a readStatus right after this
            // sees the new value.
            editor.commit();
         }
      }
   }


   /**
    * STATUS is always included. FILENAME and PLAYLIST_ID are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent
            .setAction("com.torvira.song.boruto.Audio276496.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         errorIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         errorIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      sendBroadcast(errorIntent);
   }
}
