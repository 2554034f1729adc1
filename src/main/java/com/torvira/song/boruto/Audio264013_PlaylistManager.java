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
 * Manages loading, expanding and saving of playlists in a background thread.
 */
public class Audio264013_PlaylistManager extends IntentService
{
	/**
	 * The action to load a playlist.
	 */
	public final static String ACTION_LOAD = "com.torvira.song.boruto.Audio264013.PlaylistManager.action.LOAD";
	/**
	 * The action to expand a playlist.
	 */
	public final static String ACTION_EXPAND = "com.torvira.song.boruto.Audio264013.PlaylistManager.action.EXPAND";
	/**
	 * The action to save a playlist.
	 */
	public final static String ACTION_SAVE = "com.torvira.song.boruto.Audio264013.PlaylistManager.action.SAVE";
	/**
	 * The action to cancel the current activity and stop the service.
	 */
	public final static String ACTION_CANCEL = "com.torvira.song.boruto.Audio264013.PlaylistManager.action.CANCEL";
	
	/**
	 * The broadcast sent when a playlist has been successfully loaded.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = "com.torvira.song.boruto.Audio264013.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * The broadcast sent when a playlist has not been successfully loaded.
	 */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.torvira.song.boruto.Audio264013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * The broadcast sent when a playlist has been successfully expanded.
	 */
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.torvira.song.boruto.Audio264013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * The broadcast sent when a playlist has been successfully saved.
	 */
	public final static String BROADCAST_PLAYLIST_SAVED = "com.torvira.song.boruto.Audio264013.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * The broadcast sent when a playlist action failed or was cancelled.
	 */
	public final static String BROADCAST_ERROR = "com.torvira.song.boruto.Audio264013.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The name of the {@link String} extra used to identify a playlist file. 
	 */
	public final static String EXTRA_FILENAME = "com.torvira.song.boruto.PlaylistManager.extra.FILENAME";
	/**
	 * The name of the {@link String} extra used to identify a playlist. 
	 */
	public final static String EXTRA_PLAYLIST_ID = "com.torvira.song.boruto.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The name of the {@code long} extra specifying the maximum number of milliseconds 
	 * before a playlist is considered stale. 
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.torvira.song.boruto.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The name of the {@link String} extra used to identify the status of an action. 
	 */
	public final static String EXTRA_STATUS = "com.torvira.song.boruto.PlaylistManager.extra.STATUS";
	/**
	 * The name of the resource ID of the string array of filenames to be used for 
	 * expanding a playlist. 
	 */
	public final static String EXTRA_FILES_RES_ID = "com.torvira.song.boruto.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The name of the resource ID of the string array of titles to be used for 
	 * expanding a playlist. 
	 */
	public final static String EXTRA_TITLES_RES_ID = "com.torvira.song.boruto.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * The name of the resource ID of the string array of descriptions to be used for 
	 * expanding a playlist. 
	 */
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.torvira.song.boruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The name of the resource ID of the string array of track types to be used for 
	 * expanding a playlist. 
	 */
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.torvira.song.boruto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The name of the {@code boolean} extra specifying whether the expanded playlist 
	 * is to be saved or not. 
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.torvira.song.boruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** 
	 * The current playlist. 
	 */
	private static Playlist currentPlaylist;
	/**
	 * Returns the current {@link Playlist}.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist () {
		// Static, so every instance shares it and it outlives a stopped service within the
		// process. Broadcasts carry only a filename or ID, and receivers fetch the playlist here.
		return currentPlaylist;
	}
	/**
	 * Sets the current {@link Playlist}.
	 * @param playlist The playlist.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The playlist loader.
	 * @see #loadPlaylist(String, long)
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * The playlist expander.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Is the current operation cancelled?
	 */
	private volatile boolean cancelled;
	/**
	 * The current {@link PlaylistStatus}. Defaults to {@link PlaylistStatus#UNKNOWN}.
	 * @see #onHandleIntent(Intent)
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Sets the {@link PlaylistStatus} and stores it in the shared preferences.
	 * @param newStatus The status to set.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so another component calling readStatus right afterwards
		// sees the new value. This file name must match the one in readStatus.
		SharedPreferences prefs = getSharedPreferences("com.torvira.song.boruto.Audio264013.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status from shared preferences.
	 * @param context The application context. 
	 * @return The status stored in the shared preferences.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.torvira.song.boruto.Audio264013.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, so renaming a constant breaks values already stored.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding (ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Expanding counts here because an expand may end by saving the playlist.
	 */
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Creates an {@link IntentService}.
	 */
	public Audio264013_PlaylistManager() {
		super("Audio264013_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		/* A save in progress is not interrupted. */
		if (status != PlaylistStatus.SAVING && playlistLoader != null 
				&& (playlistLoader.isRunning() || playlistLoader.isPending()) ) {
			// Only a loader that is running or pending is stopped, by setting its state directly.
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		// IntentService runs this on one worker thread, one intent at a time, so LOAD, EXPAND and
		// SAVE never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action) ) {
				/* LOAD */
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms (24 h). Zero or a negative value turns the age check
				// off.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename never reaches the loader. When it was null, the
				// error broadcast has no filename extra.
				if (filename != null && !"".equals(filename) ) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Checked after the load because a CANCEL handled in onStartCommand may arrive
					// during the read. Any cancellation discards a playlist that was already read.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled() ) 
							&& (playlistExpander == null || !playlistExpander.isCancelled() ) ) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								/* The playlist itself is kept here, only its filename is broadcast. */
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// EXTRA_STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING. It is still LOADING when the loader failed without an
							// exception.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action) ) {
				/* EXPAND */
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the whole expansion works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist playlist = currentPlaylist; 
				if (playlist != null) {
					final String originalPlaylistId = playlist.id;
					// All four IDs must be given. 0 is never a valid resource ID, and the expansion
					// fails without one.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving here. A missing one still passes, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources(); 
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null && filesId != 0 && titlesId != 0 && descriptionsId != 0
									&& trackTypesId != 0) {
								/* The expanded items come from string array resources. */
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								playlistExpander.description = playlist.description;
								playlistExpander.genre = playlist.genre;
								playlistExpander.author = playlist.author;
								playlistExpander.keywords = playlist.keywords;
								expandedPlaylist = playlistExpander
										.expand(files, titles, 
												descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation wins over a finished build: the expanded playlist is dropped
					// and currentPlaylist keeps the unexpanded one.
					if (playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						// Set before the broadcast so receivers calling readStatus see EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							/* The playlist itself is kept here, only its ID is broadcast. */
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Runs on the same worker thread after the EXPANDED broadcast, so
						// receivers then get a second broadcast, SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action) ) {
				/* SAVE */
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. With none, or no filename, the result is an
				// ERROR broadcast with ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME) );
			} else if (ACTION_CANCEL.equals(action) ) {
				/* Handled in onStartCommand */
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action) ) {
				// This runs on the main thread as soon as the intent arrives, not queued behind
				// onHandleIntent, so it can stop a load or expand in progress. The flag is never
				// cleared, so it holds for the rest of this instance.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load the playlist.
	 * @param filename The filename from which to load the playlist.
	 * @param maxAgeMilliseconds The maximum age before the saved playlist is considered stale; 
	 * no limit if not positive.
	 * @return The loaded playlist, or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the read, so the age is measured from the request and not from the
				// end of a slow read.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() ) {
					if (!playlistLoader.hasFailed() ) {
						// Example: with the default 86,400,000 ms, a file saved 90,000,000 ms ago
						// is STALE. A savedTime in the future (age below zero) is STALE too.
						long age = now - playlistLoader.timestamp;
						if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds) ) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves a playlist to file.
	 * @param playlist The playlist.
	 * @param filename The filename.
	 */
	private void savePlaylist (final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a CANCEL can reach the writer, while onDestroy leaves it
			// alone as the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				// SAVED is set only once write returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError (String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is now, so callers set the error status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		sendBroadcast(broadcast);
	}
}
