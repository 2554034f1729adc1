package com.torvira.song.boruto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent Service for loading, expanding and saving playlists.
 * 
 * Automatically creates a background thread and a work queue where jobs can
 * be ordered.
 * 
 * To submit a request to load a playlist file from storage:
 *  Intent intent = new Intent(context, Audio264010_PlaylistManager.class);
 *  intent.setAction(ACTION_LOAD);
 *  intent.putExtra(EXTRA_FILENAME, <full path to file on storage>);
 *  (optional) intent.putExtra(EXTRA_MAX_AGE_MILLISECS, <maximum allowable time in milliseconds from last to consider cached data "fresh" (default: 86400000 = 24h)>);
 *  context.startService(intent);
 *
 * To submit a request to expand a playlist:
 *  Intent intent = new Intent(context, Audio264010_PlaylistManager.class);
 *  intent.setAction(ACTION_EXPAND);
 *  intent.putExtra(EXTRA_FILES_RES_ID, <int representing a Resources array of expanded file names (see Playlist.PlaylistExpander)>);
 *  intent.putExtra(EXTRA_TITLES_RES_ID, <int representing a Resources array of expanded group titles>);
 *  intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, <int representing a Resources array of expanded group descriptions>);
 *  intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, <int representing a Resources array of track types for each expanded group>);
 *  (optional) intent.putExtra(EXTRA_FILENAME, <full path to file, if it should be written to storage as well>);
 *  (optional) intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, <true if file should be written to storage, if a file name is provided using EXTRA_FILENAME>);
 *  context.startService(intent);
 *
 * To submit a request to save a playlist:
 *  Intent intent = new Intent(context, Audio264010_PlaylistManager.class);
 *  intent.setAction(ACTION_SAVE);
 *  intent.putExtra(EXTRA_FILENAME, <full path to file on storage>);
 *  context.startService(intent);
 *  
 * To submit a request to cancel a lengthy job:
 *  Intent intent = new Intent(context, Audio264010_PlaylistManager.class);
 *  intent.setAction(ACTION_CANCEL);
 *  context.startService(intent);
 *  
 * Upon successful finish of a job, broadcast an intent with action
 * ACTION_BROADCAST_PLAYLIST_LOADED, ACTION_BROADCAST_PLAYLIST_EXPANDED, or
 * ACTION_BROADCAST_PLAYLIST_SAVED.
 * 
 * For BROADCAST_PLAYLIST_SAVED, an Intent extra will be included indicating
 * the filename that was used in the save operation.
 * 
 * The manager extends IntentService so onHandleIntent is already threaded.
 */
public class Audio264010_PlaylistManager extends IntentService {

	// Actions
	public static final String ACTION_LOAD =
			"com.torvira.song.boruto.Audio264010.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.torvira.song.boruto.Audio264010.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.torvira.song.boruto.Audio264010.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.torvira.song.boruto.Audio264010.PlaylistManager.action.CANCEL";

	// Extras
	public static final String EXTRA_FILENAME =
			"com.torvira.song.boruto.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.torvira.song.boruto.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 60 s × 60 min × 24 h × 1000 ms = 86,400,000 ms (24 hours). Used when a load intent carries
	 * no max age.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	public static final String EXTRA_PLAYLIST_ID =
			"com.torvira.song.boruto.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.torvira.song.boruto.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.torvira.song.boruto.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.torvira.song.boruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.torvira.song.boruto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.torvira.song.boruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.torvira.song.boruto.PlaylistManager.extra.STATUS";

	// Broadcasts
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			"com.torvira.song.boruto.Audio264010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			"com.torvira.song.boruto.Audio264010.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			"com.torvira.song.boruto.Audio264010.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			"com.torvira.song.boruto.Audio264010.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR =
			"com.torvira.song.boruto.Audio264010.PlaylistManager.broadcast.ERROR";

	/**
	 * Kept in memory for this instance; setStatus also writes it to shared preferences so
	 * getStatus can read it from other contexts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; expand and save work on whatever playlist
	 * an earlier load or expand set here.
	 */
	private static Playlist currentPlaylist;	// loaded or expanded

	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class sets it back to false, so once it is set, later loads and expands in
	 * the same instance report cancelled.
	 */
	private volatile boolean cancelled;

	public Audio264010_PlaylistManager() {
		super("Audio264010_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel loading if we're not saving
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
	            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request is handled here, before it reaches the work queue
		if (intent != null) {
			// IntentService runs queued intents one at a time on a worker thread, so a queued
			// cancel would only arrive after the job ended. Setting the flags here reaches the
			// running job at once.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Manually stop work
				cancelled = true;
				// Stop loading or expanding
				if (store != null) {
		            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf() without a start id stops the service even if intents are still
				// queued; onDestroy then cancels the remaining loader and expander.
				stopSelf();
			}
		}

		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Handle different actions		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);

				// Load parameters
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less accepts a playlist of any age (see loadPlaylist).
				long max_age =
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty file name skips loading and reports ERROR_LOADING without a file
				// name extra.
				if (filename != null && !"".equals(filename)) {
					// Attempt to load playlist
					playlist = loadPlaylist(filename, max_age);
					// If cancel was called manually, or loader has been cancelled,
					//  or expander has been cancelled,
					//  cancel load and don't pass any data to next step
					if (cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Save status
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// This check runs after loading, so a playlist read just before the cancel
						// is dropped and the current playlist is left unchanged.
						broadcastError(filename, null);
					}
					else {
						// A null playlist means not found, stale, failed or a read error; the
						// status name set by loadPlaylist goes into the broadcast so receivers can
						// tell which.
						if (playlist != null) {
							if (playlist != null) {
								// Make intent to notify that playlist is loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set current playlist
								setCurrentPlaylist(playlist);
								// Attach any additional data to broadcast
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								// Broadcast it
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Make intent to notify that playlist is not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Attach any additional data to broadcast
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// Broadcast it
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// No file name given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);

				// Expand parameters
				Playlist currentPlaylist = getCurrentPlaylist();
				// Expansion builds on the playlist left by an earlier load or expand; without one,
				// only an error broadcast is sent.
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// All four resource ids are required: missing extras default to 0, which names
					// no array, and the expansion then fails.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename)
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Perform first cancel check
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					// Expand
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while addEntries runs.
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null && filesResId != 0 && titlesResId != 0
									&& descriptionsResId != 0 && trackTypesResId != 0) {
								// Load in data as string arrays
								final String[] localFiles =
										res.getStringArray(filesResId);
								final String[] localTitles =
										res.getStringArray(titlesResId);
								final String[] localDescriptions =
										res.getStringArray(descriptionsResId);
								final String[] localTrackTypes =
										res.getStringArray(trackTypesResId);
				
								// Copy the current playlist's metadata to the expander,
								//  add the new entries and retrieve the resulting playlist
								expander.epochTime = currentPlaylist.epochTime;
								expander.serialNumber = currentPlaylist.serialNumber;
								expander.versionString = currentPlaylist.versionString;
								expander.build = currentPlaylist.build;
								playlist = expander
										.expand(
												localFiles,
												localTitles,
												localDescriptions,
												localTrackTypes)
										.build();
							}
						}
					}
					// If expander has been cancelled,
					//  don't pass any data to next step
					if (expander != null && expander.isCancelled()) {
						// Save status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Checked after addEntries returns; a cancel during expansion discards the
						// result and keeps the old current playlist.
						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							// EXPANDED is stored first; if a save follows, the stored status moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								// Make intent to notify that playlist is expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										ACTION_BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set current playlist
								setCurrentPlaylist(playlist);
								// Attach any additional data to broadcast
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								// Broadcast it
								sendBroadcast(broadcastIntent);
							}
							// The save runs on the same worker thread after the expanded
							// broadcast, so receivers get EXPANDED before SAVED.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING for a null playlist or
				// file name.
				setStatus(PlaylistStatus.SAVING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	// Getters and setters

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the status last written by setStatus, even after the service has stopped, or UNKNOWN
	 * if none was written. valueOf throws IllegalArgumentException if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
				"com.torvira.song.boruto.Audio264010.PlaylistManager",
				Context.MODE_PRIVATE);
		// Try to load status from storage
		// Since the status is saved in preferences, it can be read
		//  from the calling context, even after this service is finished
		if (pref != null) {
			if (pref.contains("STATUS")) {
				final String statusName = pref.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}

	// Service tasks
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Capture time that load attempted
				long checkTime = System.currentTimeMillis();
				store.load(this, filename);
				// Cancelled or failed loads return null and leave the status as the caller set it.
				if (store.isCancelled() || store.hasFailed()) {
					// If cancelled, do nothing more
				}
				else {
					// Check age
					long playlistAge = checkTime - store.timestamp;
					// Max age <= 0 means "accept any age"
					if (maxAge > 0) {
						// If checkTime < playlist time, probably was in future, could indicate problem
						if (playlistAge < 0 || playlistAge > maxAge) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							playlist = store.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// Check that the file name is valid
		if (playlist != null 
				&& filename != null
				&& !"".equals(filename)) {
			// Stays true unless save throws; a null playlist or a null or empty name leaves it
			// false.
			success = true;
			setStatus(PlaylistStatus.SAVING);

			// Replaces store, so a later cancel or onDestroy acts on this saving loader rather
			// than on the last load's.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Make intent to notify that playlist is saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Attach any additional data to broadcast
					broadcastIntent.putExtra(
							EXTRA_FILENAME, filename);
					// Broadcast it
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		}

		// Invalid input and I/O failure both end here, with ERROR_SAVING and an error broadcast
		// carrying the file name.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences pref = getSharedPreferences(
				"com.torvira.song.boruto.Audio264010.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit() blocks until the write finishes; callers here run on the worker thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Make intent to notify of an error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Attach any additional data to broadcast
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcast it
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
}
