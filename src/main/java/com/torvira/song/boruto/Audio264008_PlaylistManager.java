/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and keeps the latest playlist in a static field that any caller can read or replace.
 * Each step records a PlaylistStatus in the status field and also under the STATUS key in private
 * shared preferences, so the static readStatus helpers can report progress from any component.
 * Results go out as broadcasts: loaded, not loaded, expanded, saved, or a general error carrying
 * the status name. A CANCEL intent is handled in onStartCommand on the main thread, so it can flag
 * and stop work that the worker thread is already running.
 */
package com.torvira.song.boruto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264008_PlaylistManager extends IntentService {

   /**
    * Shared by every instance and by callers through the static accessors; it is replaced only
    * after a successful load or expansion, or through setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   /**
    * The loader or saver in use. It is volatile because the worker thread assigns it while
    * onStartCommand and onDestroy read it and set its state from the main thread.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   /**
    * Set by a CANCEL intent and checked by LOAD and EXPAND; nothing in this class clears it, so it
    * holds for the life of this service instance.
    */
   private volatile boolean cancelled;
   /**
    * Expander from the most recent EXPAND, kept so a cancel can reach it; LOAD also treats its
    * cancelled state as a cancel.
    */
   private volatile Playlist.PlaylistExpander expandTask;
   /**
    * In-memory copy of the last status. broadcastError and the NOT_LOADED broadcast read it, and
    * onDestroy checks it so that a save is not cancelled.
    */
   private volatile PlaylistStatus status;

   public Audio264008_PlaylistManager() {
      super("Audio264008_PlaylistManager");
      status = PlaylistStatus.UNKNOWN;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Loads the file with a new loader and returns its playlist only when the load completes and
    * the file is fresh; in every other case it returns null. With the default maxage of 86,400,000
    * ms, a file stamped 90,000,000 ms before now gives an age above maxage, which yields STALE and
    * null. A maxage of 0 or less skips the age test entirely. A cancelled or failed load that
    * throws nothing returns null and leaves the status unchanged.
    */
   private Playlist loadPlaylist(final String filename, final long maxage) {
      Playlist result = null;
      playlistFile = new Playlist.PlaylistLoader();
      if (playlistFile != null) {
         try {
            // The time is taken before loading, so a timestamp written while the load runs gives a
            // negative age and counts as stale.
            final long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
               final long age = now - playlistFile.timestamp;
               if ((maxage > 0) && ((age < 0) || (age > maxage))) {
                  // If max age is set, and playlist file is older than maxage (or the file time stamp is in the
                  // future), then treat file as "out of date".
                  setStatus(PlaylistStatus.STALE);
                  result = null;
               } else {
                  // Otherwise, treat as "fresh"!
                  result = playlistFile.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
         } catch (final FileNotFoundException ex) {
            // A missing file is reported as NOT_FOUND rather than as a loading error; this catch
            // must come before the one for its parent IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (final IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return result;
   }

   /**
    * Reads the status persisted by setStatus, so it works without a running service; it returns
    * UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the stored text
    * names no PlaylistStatus constant.
    */
   static PlaylistStatus readStatus(final ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs =
            context.getSharedPreferences("com.torvira.song.boruto.Audio264008.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                  PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }

   static void setCurrentPlaylist(final Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Writes the playlist through a new loader that wraps it. On success it sets SAVED, broadcasts
    * PLAYLIST_SAVED with the filename and returns early. A null playlist, a null or empty
    * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(final Playlist playlist, final String filename) {
      if ((playlist != null) && (filename != null) && !"".equals(filename)) {
         // SAVING is set before the loader is replaced, so onDestroy, which checks the status,
         // leaves this save alone.
         setStatus(PlaylistStatus.SAVING);
         playlistFile = new Playlist.PlaylistLoader(playlist);
         if (playlistFile == null) {
            return;
         }
         try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction("com.torvira.song.boruto.Audio264008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
            return;
         } catch (final IOException ioex) {
            ioex.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Updates the field and persists the name under STATUS. commit writes synchronously, so
    * readStatus sees the new value once this returns.
    */
   private void setStatus(final PlaylistStatus status) {
      this.status = status;
      final SharedPreferences prefs =
            getSharedPreferences("com.torvira.song.boruto.Audio264008.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         final Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }

   }

   /**
    * Sends the ERROR broadcast with the current status name, so callers set the specific error
    * status first. The filename and playlist id extras are added only when they are non-null.
    */
   private void broadcastError(final String filename, final String playlistid) {
      final Intent broadcast = new Intent();
      broadcast.setAction("com.torvira.song.boruto.Audio264008.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.torvira.song.boruto.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         broadcast.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistid != null) {
         broadcast.putExtra("com.torvira.song.boruto.PlaylistManager.extra.PLAYLIST_ID", playlistid);
      }
      sendBroadcast(broadcast);
   }

   /**
    * These checks read the persisted status rather than the field, so they reflect the last status
    * any instance wrote.
    */
   static boolean isExpanding(final ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   /**
    * Cancels unfinished work when the service stops. A pending or running loader is marked
    * CANCELLED unless a save is under way, and a pending or running expander is cancelled.
    */
   @Override
   public void onDestroy() {
      if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
         // A playlist file is not cancelled while it is being saved.
         if (playlistFile.isPending() || playlistFile.isRunning()) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
      }
      if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
         expandTask.cancel();
      }
      super.onDestroy();
   }

   /**
    * Runs on the worker thread one intent at a time and dispatches on the action. LOAD, EXPAND and
    * SAVE do work here. CANCEL and unknown actions do nothing here, because CANCEL was already
    * acted on in onStartCommand.
    */
   @Override
   protected void onHandleIntent(final Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();

         if ("com.torvira.song.boruto.Audio264008.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before the extras are read, so the static checks report it for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME");
            // A missing MAX_AGE extra defaults to one day.
            final long maxage = intent.getLongExtra("com.torvira.song.boruto.PlaylistManager.extra.MAX_AGE_MILLISECS",
                  DateUtils.DAY_IN_MILLIS);
            if ((filename != null) && !"".equals(filename)) {
               final Playlist playlist = loadPlaylist(filename, maxage);
               // Cancellation wins over any result. The service flag, a cancelled loader, or a
               // cancelled expander from an earlier EXPAND each make this CANCELLED_LOADING, even
               // if a playlist was read.
               if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
                     || ((expandTask != null) && expandTask.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else {
                  if (playlist != null) {
                     if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.torvira.song.boruto.Audio264008.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful, fresh load replaces the shared playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                     }
                  } else {
                     final Intent broadcast = new Intent();
                     broadcast.setAction("com.torvira.song.boruto.Audio264008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status extra tells receivers why nothing loaded, such as STALE,
                     // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                     broadcast.putExtra("com.torvira.song.boruto.PlaylistManager.extra.STATUS", status.name());
                     broadcast.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(broadcast);
                  }
               }
            } else {
               // A null or empty filename is rejected before any file access.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if ("com.torvira.song.boruto.Audio264008.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Captured once, so the expansion works from a single source even if the shared
            // playlist is replaced meanwhile.
            final Playlist sourcelist = currentPlaylist;
            if (sourcelist != null) {
               final String sourcelistid = sourcelist.id;
               // Each resource id is 0 when its extra is absent, and the expansion then fails.
               final int fileresid = intent.getIntExtra("com.torvira.song.boruto.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesresid = intent.getIntExtra("com.torvira.song.boruto.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsresid = intent.getIntExtra("com.torvira.song.boruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int typesresid = intent.getIntExtra("com.torvira.song.boruto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String filename = intent.getStringExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME");
               // A null filename still passes the empty-string test; savePlaylist then reports
               // ERROR_SAVING.
               final boolean savelist =
                     (!"".equals(filename)
                      && intent.getBooleanExtra("com.torvira.song.boruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

               // A cancel seen before expansion begins returns at once, leaving the shared
               // playlist and the expander untouched.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourcelist.id);
                  playlist = null;
                  return;
               } else {
                  if (sourcelist != null) {
                     final Resources rsrcs = getResources();
                     if (rsrcs != null) {
                        // The expander takes the source id and title, and the fields copied below
                        // carry the rest of the source metadata into the expanded list.
                        expandTask = new Playlist.PlaylistExpander(sourcelist.id, sourcelist.title);
                        if ((expandTask != null) && (fileresid != 0) && (titlesresid != 0)
                              && (descriptionsresid != 0) && (typesresid != 0)) {
                           final String[] trackids = rsrcs.getStringArray(fileresid);
                           final String[] tracktitles = rsrcs.getStringArray(titlesresid);
                           final String[] trackdescriptions = rsrcs.getStringArray(descriptionsresid);
                           final String[] tracktypes = rsrcs.getStringArray(typesresid);
                           expandTask.creator = sourcelist.creator;
                           expandTask.info = sourcelist.info;
                           expandTask.annotation = sourcelist.annotation;
                           expandTask.image = sourcelist.image;
                           // The four resource arrays are passed in a fixed order, so index i in
                           // each describes the same track; build turns the expander into the new
                           // playlist.
                           playlist = expandTask.expand(trackids, tracktitles, trackdescriptions, tracktypes).build();
                        }
                     }
                  }
               }

               // Cancellation is checked before the result, so a playlist built by an expander
               // that was cancelled meanwhile is discarded.
               if ((expandTask != null) && (expandTask.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourcelistid);
               } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  if (playlist != null) {
                     final Intent broadcast = new Intent();
                     broadcast.setAction("com.torvira.song.boruto.Audio264008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded list replaces the shared playlist before the broadcast is
                     // sent, so a receiver calling getCurrentPlaylist gets the new one.
                     currentPlaylist = playlist;
                     broadcast.putExtra("com.torvira.song.boruto.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     sendBroadcast(broadcast);
                  }

                  // Saving happens after the expanded broadcast, so receivers may see
                  // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or by an ERROR with ERROR_SAVING.
                  if (savelist) {
                     savePlaylist(playlist, filename);
                  }
               } else {
                  // Reached when any resource id is 0 or the resources are unavailable, which
                  // leaves playlist null.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, sourcelistid);
               }
            } else {
               // Without a current playlist there is nothing to expand, and no playlist id is
               // available for the error.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if ("com.torvira.song.boruto.Audio264008.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current at this moment; a null playlist or filename ends
            // in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME"));
         } else if (!"com.torvira.song.boruto.Audio264008.PlaylistManager.action.CANCEL".equals(action)) {
            // Do nothing.
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a CANCEL can reach work the worker
    * thread is already doing. It sets the flag, marks the loader cancelled, cancels the expander
    * and stops the service, which leads to onDestroy.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      if ((intent != null)
            && "com.torvira.song.boruto.Audio264008.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         cancelled = true;

         if (playlistFile != null) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
         if (expandTask != null) {
            expandTask.cancel();
         }
         stopSelf();
      }
      // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing with
      // it.
      return super.onStartCommand(intent, flags, startId);
   }
}
