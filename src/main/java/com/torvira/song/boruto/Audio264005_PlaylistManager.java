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
 * Handles load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is kept in the status field and also saved to shared preferences, so other components
 * can query it through the static helpers. Outcomes are reported only by broadcasts.
 */
public class Audio264005_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with every caller in the
     * process. It is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // IntentService can perform, e.g. ACTION_LOAD and ACTION_EXPAND tasks. These will
    // be distinguished using the intent's "action".
    public static final String ACTION_LOAD = "com.example.song.boruto.Audio264005.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.example.song.boruto.Audio264005.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.example.song.boruto.Audio264005.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.example.song.boruto.Audio264005.PlaylistManager.action.CANCEL";

    // When a playlist is loaded from file, a broadcast message will be sent to let any clients who
    // are listening know the load was successful.
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.example.song.boruto.Audio264005.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // When a playlist is not loaded from file, a broadcast message will be sent to let any clients who
    // are listening know the load was unsuccessful.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.example.song.boruto.Audio264005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // When a playlist is expanded, a broadcast message will be sent to let any clients who
    // are listening know the expansion was successful.
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.example.song.boruto.Audio264005.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // When a playlist is saved to file, a broadcast message will be sent to let any clients who
    // are listening know the file has been saved successfully.
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.example.song.boruto.Audio264005.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // When there is an error loading, expanding, or saving to file, a broadcast message will be
    // sent to let any clients who are listening know an error has occurred and the name of the
    // file that caused the error.
    public static final String BROADCAST_ERROR =
            "com.example.song.boruto.Audio264005.PlaylistManager.broadcast.ERROR";

    // Parameters for load and save operations.
    public static final String EXTRA_FILENAME =
            "com.example.song.boruto.PlaylistManager.extra.FILENAME";
    /**
     * Value in milliseconds. When absent, the load uses 86400000, which is 24 * 60 * 60 * 1000.
     * Zero or a negative value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.song.boruto.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.example.song.boruto.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.example.song.boruto.PlaylistManager.extra.PLAYLIST_ID";

    // Parameters for expand operations.
    public static final String EXTRA_FILES_RES_ID =
            "com.example.song.boruto.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.example.song.boruto.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.song.boruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.song.boruto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.song.boruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    static boolean isExpanding(ContextWrapper context) {
        // If an expansion task is in progress, then the "status" will be EXPANDING.
        PlaylistStatus status = readStoredStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // If a file loading or list expansion task is in progress, then the "status" will
        // be either LOADING or EXPANDING.
        PlaylistStatus status = readStoredStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // If a file saving or list expansion task is in progress, then the "status" will
        // be either SAVING or EXPANDING.
        PlaylistStatus status = readStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing was stored. The preference file name must match the one in
     * setStatus.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences("com.example.song.boruto.Audio264005.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a current constant
            // name, for example after an enum value is renamed.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio264005_PlaylistManager() {
        super("Audio264005_PlaylistManager");
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or I/O error. A cancelled or
     * failed load sets no status here, so the status stays LOADING for the caller.
     */
    private Playlist loadPlaylist(String fileNameLoad, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(null == loader) return playlist;
        try {
            // Taken before reading, so the time spent loading does not count toward the file's
            // age.
            long timeNow = System.currentTimeMillis();
            loader.load(this, fileNameLoad);
            if(loader.isCancelled() || loader.hasFailed()){
                return playlist;
            }
            long age_millisecs = timeNow - loader.timestamp;
            // Example: a file saved 25 h ago gives 90000000 ms, which is over the 86400000
            // default, so it is STALE. A negative age, from a save time in the future, is also
            // stale.
            if (maxAgeMillisecs > 0 && (age_millisecs < 0 || age_millisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty name, sets ERROR_SAVING and broadcasts the error with
     * whatever name was given.
     */
    private void savePlaylist(Playlist playlist, String fileNameSave) {
        if(null == playlist || null == fileNameSave || "".equals(fileNameSave)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileNameSave, null);
            return;
        }
        // SAVING must be in place before writing. onDestroy checks it and leaves the loader
        // running, and isSavingOrExpanding reports it.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if(null == loader) return;
        try {
            loader.save(this, fileNameSave);
            setStatus(PlaylistStatus.SAVED);
            // broadcast we saved a playlist successfully
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileNameSave);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileNameSave, null);
        }
    }

    /**
     * The field is updated first because the broadcasts read it. commit() writes synchronously, so
     * the static readers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
                this.getSharedPreferences("com.example.song.boruto.Audio264005.PlaylistManager", MODE_PRIVATE);
        if(null != settings) {
            SharedPreferences.Editor settingsEdit = settings.edit();
            if(null != settingsEdit) {
                settingsEdit.putString("STATUS", status.name());
                settingsEdit.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers must call setStatus before this.
     */
    private void broadcastError(String fileNameInvolved, String playlistIdInvolved) {
        // broadcast that an error has occurred in loading, expanding or saving
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileNameInvolved) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileNameInvolved);
        }
        if (null != playlistIdInvolved) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdInvolved);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save is never cut short here. Only a pending or running load or expansion is marked
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && null != loader
            && (loader.isPending() || loader.isRunning())) {
            // cancel the current playlist load operation (unless it is saving)
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            // cancel the current playlist expand operation
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileNameLoad = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(null == fileNameLoad || "".equals(fileNameLoad)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileNameLoad, null);
                } else {
                    // The cancel check below comes before the null check, so a cancelled load
                    // reports CANCELLED_LOADING rather than NOT_LOADED. A cancelled expander left
                    // from an earlier request also counts.
                    Playlist playlist = loadPlaylist(fileNameLoad, maxAgeMillisecs);
                    // Special case: if the load was cancelled midway, report CANCELLED_LOADING
                    if (cancelled || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileNameLoad, null);
                    } else if (null == playlist) {
                        // broadcast not loaded, with the status telling why
                        Intent broadcastIntent = new Intent();
                        // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without an exception.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileNameLoad);
                        sendBroadcast(broadcastIntent);
                    } else {
                        // broadcast that we have successfully loaded the playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so a receiver calling getCurrentPlaylist already
                        // sees the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileNameLoad);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio264005_PlaylistManager.getCurrentPlaylist();
                if(null == currentPlaylist) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                // Each extra must name a string-array resource. A missing one leaves 0, which is
                // never a valid resource ID, and the expansion then fails.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileNameSave = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off. A null name still reaches savePlaylist, which
                // reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(fileNameSave)
                         && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (null == currentPlaylist) {
                    // Can't expand if there is no current playlist; an error is broadcast below.
                } else {
                    Resources r = getResources();
                    if (null == r) {
                        // Can't expand if we can't get the resources; an error is broadcast below.
                    } else {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.title);
                        if (null == expander || 0 == filesResId || 0 == titlesResId || 0 == descResId
                                || 0 == typesResId) {
                            // Don't have the expander or an array; an error is broadcast below.
                        } else {
                            String[] files_array = r.getStringArray(filesResId);
                            String[] titles_array = r.getStringArray(titlesResId);
                            String[] descriptions_array = r.getStringArray(descResId);
                            String[] trackTypes_array = r.getStringArray(typesResId);
                            // Expand the list, keeping the current playlist's details:
                            expander.creationTime = currentPlaylist.creationTime;
                            expander.modificationTime = currentPlaylist.modificationTime;
                            expander.savedFileName = currentPlaylist.savedFileName;
                            expander.firstTrack = currentPlaylist.firstTrack;
                            // Runs synchronously on the worker thread, while a CANCEL may call
                            // expander.cancel() from the main thread in the meantime.
                            expandedPlaylist = expander.expand(files_array, titles_array, descriptions_array, trackTypes_array).build();
                        }
                    }
                }

                // Cancellation is checked first, so a cancelled expansion is never published, even
                // if build() returned a playlist.
                if(null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (null == expandedPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (null != expandedPlaylist) {
                        // broadcast that we have successfully expanded the playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // Saving follows the EXPANDED broadcast, so receivers get EXPANDED first and
                    // then SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileNameSave);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileNameSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio264005_PlaylistManager.getCurrentPlaylist(), fileNameSave);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the task already
     * running on the worker. stopSelf() without a start ID stops the service even with intents
     * still queued. The CANCEL intent itself is then ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
