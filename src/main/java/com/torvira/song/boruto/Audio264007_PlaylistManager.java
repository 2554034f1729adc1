/*
 * Runs playlist work on a background queue. LOAD reads a saved playlist and rejects it when it is
 * older than a maximum age. EXPAND builds a fuller playlist from the current one plus four
 * string-array resources and can then save it, and SAVE writes the current playlist to a file. The
 * result lives in a static field read through getPlaylist, outcomes are announced by broadcasts,
 * and each status change is written to shared preferences so other components can check progress
 * without a reference to the service. CANCEL is acted on in onStartCommand, outside the queue.
 */
package com.torvira.song.boruto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264007_PlaylistManager extends IntentService {
   /**
    * Shared with callers through getPlaylist and setPlaylist; a successful LOAD or EXPAND replaces
    * it, and SAVE writes whatever it holds.
    */
   private static Playlist playlist;
   /**
    * These fields are volatile because onStartCommand and onDestroy run on the main thread while
    * onHandleIntent runs on the service's worker thread.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader fileStore;
   /**
    * Only ever set to true, by a CANCEL intent; after that, a LOAD with a file name or an EXPAND
    * with a current playlist handled by this instance ends as cancelled.
    */
   private volatile boolean cancelled = false;

   /**
    * Mirrors the last status set; broadcastError and the not-loaded broadcast send its name.
    */
   private volatile PlaylistStatus status;

   public Audio264007_PlaylistManager() {
      super("Audio264007_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Playlist getPlaylist() {
      return playlist;
   }

   /**
    * Returns the loaded playlist, or null when the file is missing or unreadable, is stale, or the
    * load was cancelled or failed; the last two set no status, leaving the caller's LOADING. With
    * the default limit of 86,400,000 ms, a timestamp 90,000,000 ms before now gives an age above
    * the limit, so the result is STALE and null; a limit of 0 or less turns the age check off.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist loaded = null;
      this.fileStore = new Playlist.PlaylistLoader();
      if(this.fileStore != null) {
         try {
            // Taken before load so the time spent reading does not count toward the playlist's
            // age.
            long now = System.currentTimeMillis();
            this.fileStore.load(this, fileName);
            if(!this.fileStore.isCancelled() && !this.fileStore.hasFailed()) {
               long age = now - this.fileStore.timestamp;
               // A negative age means the saved time lies in the future, so it is treated as stale too
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  loaded = this.fileStore.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
               }
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return loaded;
   }

   /**
    * Reads the same preferences file that setStatus writes, so any context sees the worker's
    * latest step; a missing key gives UNKNOWN, and valueOf throws IllegalArgumentException if the
    * stored text names no constant.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.torvira.song.boruto.Audio264007.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         if(prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return result;
   }

   static void setPlaylist(Playlist newPlaylist) {
      playlist = newPlaylist;
   }

   /**
    * Writes toSave to fileName and broadcasts PLAYLIST_SAVED with the name; a null playlist, a
    * null or empty name, or an IOException falls through to ERROR_SAVING and an error broadcast
    * carrying the name.
    */
   private void savePlaylist(Playlist toSave, String fileName) {
      if(toSave != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.fileStore = new Playlist.PlaylistLoader(toSave);
         if(this.fileStore == null) {
            return;
         }
         try {
            this.fileStore.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.torvira.song.boruto.Audio264007.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(savedIntent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * Updates the field and the preferences together; commit writes synchronously, so a getStatus
    * call made after this returns sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.torvira.song.boruto.Audio264007.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * The broadcast carries the current status name, so callers must set the failure status first;
    * file name and playlist ID are added only when not null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.torvira.song.boruto.Audio264007.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         errorIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(errorIntent);
   }

   /**
    * These helpers read the persisted status, letting any ContextWrapper poll progress.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // The loader is not cancelled while the status is SAVING, so a save in progress is left to
      // finish. The expander is cancelled whenever it is pending or running.
      if(this.status != PlaylistStatus.SAVING) {
         if(this.fileStore != null) {
            if(this.fileStore.isPending() || this.fileStore.isRunning()) {
               this.fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
         }
      }

      if(this.expander != null) {
         if(this.expander.isPending() || this.expander.isRunning()) {
            this.expander.cancel();
         }
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread, one queued intent at a time; a null intent or an unrecognised
    * action does nothing.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.torvira.song.boruto.Audio264007.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME");
            // Without the extra, playlists older than one day count as stale.
            long maxAgeMillis = intent.getLongExtra("com.torvira.song.boruto.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation shows up as the service flag, a cancelled loader, or an expander
               // cancelled earlier in this instance; any of them ends in CANCELLED_LOADING below.
               if(!this.cancelled) {
                  if(this.fileStore == null || !this.fileStore.isCancelled()) {
                     if(this.expander == null || !this.expander.isCancelled()) {
                        if(loaded != null) {
                           if(loaded != null) {
                              Intent loadedIntent = new Intent();
                              loadedIntent.setAction("com.torvira.song.boruto.Audio264007.PlaylistManager.broadcast.PLAYLIST_LOADED");
                              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                              // Set before the broadcast, so a receiver calling getPlaylist gets
                              // this playlist.
                              playlist = loaded;
                              loadedIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", fileName);
                              this.sendBroadcast(loadedIntent);
                           }
                        } else {
                           // A null result without cancellation leaves the status as STALE,
                           // NOT_FOUND, ERROR_LOADING or, if the loader failed, still LOADING, and
                           // the STATUS extra reports it.
                           Intent notLoadedIntent = new Intent();
                           notLoadedIntent.setAction("com.torvira.song.boruto.Audio264007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                           notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           notLoadedIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.STATUS", this.status.name());
                           notLoadedIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", fileName);
                           this.sendBroadcast(notLoadedIntent);
                        }
                        // Returning here keeps the loaded and not-loaded paths out of the
                        // cancellation handling below.
                        return;
                     }
                  }
               }

               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
            } else {
               // A missing or empty FILENAME extra is reported as a load error.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if("com.torvira.song.boruto.Audio264007.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from this reference, so a setPlaylist call during expansion does not
            // change what is expanded.
            Playlist current = playlist;
            if(current != null) {
               String playlistId = current.id;
               // Each resource ID defaults to 0, which matches no resource, so the expansion fails
               // unless the caller supplies all four.
               int filesResId = intent.getIntExtra("com.torvira.song.boruto.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.torvira.song.boruto.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.torvira.song.boruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.torvira.song.boruto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME");
               // A missing FILENAME is null, which passes the empty-string test; with the flag
               // set, savePlaylist then receives null and reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(fileName)
                     && intent.getBooleanExtra("com.torvira.song.boruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               Playlist expanded = null;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current.id);
                  return;
               } else if(current != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // Kept in a field so CANCEL and onDestroy can cancel it while expand runs;
                     // the ID, title and the metadata copied below come from the current playlist.
                     this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                     if(this.expander != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0
                           && trackTypesResId != 0) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.description = current.description;
                        this.expander.version = current.version;
                        this.expander.author = current.author;
                        this.expander.category = current.category;
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancellation during expansion is reported even if a result was built.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.torvira.song.boruto.Audio264007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaced before the broadcast so receivers read the expanded playlist; a
                     // requested save follows, moving the status from EXPANDED to SAVING and then
                     // SAVED or ERROR_SAVING.
                     playlist = expanded;
                     expandedIntent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.sendBroadcast(expandedIntent);
                  }

                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  // Reached when resources are unavailable or any of the four resource IDs is 0.
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               // With no current playlist there is nothing to expand.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.torvira.song.boruto.Audio264007.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever the static field holds; a null playlist or file name ends in
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(playlist, intent.getStringExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME"));
         } else if("com.torvira.song.boruto.Audio264007.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
         }

      }
   }

   /**
    * Runs on the main thread when the intent arrives, before it is queued, so CANCEL reaches a
    * load or expansion already running in onHandleIntent instead of waiting behind it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         if("com.torvira.song.boruto.Audio264007.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.fileStore != null) {
               this.fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
