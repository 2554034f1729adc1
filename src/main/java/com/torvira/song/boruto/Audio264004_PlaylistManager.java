package com.torvira.song.boruto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/* This class implements a service that manages the resources
 * required to load, save or expand a Playlist object. It persists
 * the status of the current task and keeps the current Playlist,
 * all of which can be maintained beyond the lifecycle of the
 * activity which initialises the service.
 */
public class Audio264004_PlaylistManager extends IntentService
{	private static Playlist currentPlaylist;

	/**
	 * Kept in step with the value persisted by setStatus. Other components read only the persisted
	 * copy through the static getStatus.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	
	/**
	 * The status stays UNKNOWN in memory only; nothing is persisted until the first setStatus.
	 */
	public Audio264004_PlaylistManager()
		{super(	"Audio264004_PlaylistManager");
			
		 status = PlaylistStatus.UNKNOWN;
		}

	/**
	 * Static, so the playlist outlives this service instance and lasts as long as the process.
	 */
	static Playlist getCurrentPlaylist()
		{// Return the persistent Playlist object, which
			// may be accessed globally by any Activity
			return currentPlaylist;
		}
		
	/**
	 * Returns null on a stale, missing or unreadable file. It also returns null when the loader
	 * ends up cancelled or failed, and in that case the status is left unchanged.
	 */
	private Playlist loadPlaylist(
		final String filename,
		final long maxAgeMillisecs)
		{long loadStart;
		 long age;

		 // Each load replaces the previous loader, so cancelling reaches only the most recent one.
		 loader = new Playlist.PlaylistLoader();
		 if(loader != null)
			{try	
				{// Capture the system time for comparison with
				 // the time of save (last modified), in order
				 // to gauge the age of the loaded playlist file.
				 loadStart = System.currentTimeMillis();
				 loader.load(
					this, // Context
					filename); // Name of file within internal store
	
				 // Only handle the loaded data if the loader was
				 // neither cancelled nor failed
				 if(!loader.isCancelled() && !loader.hasFailed())
					{// Subtract the playlist's save time from the time now,
					 // in order to find out how "old" it is..
					 age = loadStart - loader.timestamp;
		
					 // Verify that the loaded playlist's age lies between sensible extremes
					 // (start time cannot be in the future; age should be less than an
					 // arbitrary maximum).
					 if((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs))
							{// Playlist age is outside of expected bounds. Set "stale" status
							 // Example: with the default one-day maximum, a file saved 25 hours
							 // before loading is stale.
							 setStatus(PlaylistStatus.STALE);
							 return null;
							}
					 // Reached when maxAgeMillisecs <= 0, which turns the age check off, or when
					 // the age lies within 0 to maxAgeMillisecs.
					 Playlist playlist = loader.getPlaylist(this);
					 setStatus(PlaylistStatus.FRESH);
					 return playlist;
					}
				}
			 catch(final FileNotFoundException e)
				{setStatus(PlaylistStatus.NOT_FOUND);}
			 catch(final IOException e)
				{e.printStackTrace();
				 setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			
	 	return null;
		}
	  
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws if the stored text is not an
	 * enum constant name.
	 */
	static PlaylistStatus getStatus(
		final ContextWrapper context)
		{PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 SharedPreferences prefs = context.getSharedPreferences
			("com.torvira.song.boruto.Audio264004.PlaylistManager", ContextWrapper.MODE_PRIVATE);
					
		 if(prefs != null)
			{if(prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf
					(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
					
		 return status;
		}
		
	static void setCurrentPlaylist(
		final Playlist playlist)
		{currentPlaylist = playlist;
		}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(
		final Playlist playlist,
		final String filename)
		{if(playlist != null)
			{if(filename == null || "".equals(filename))
				 {// No filename. Can't save
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					return;
				 }

			 // Write out the Playlist file. Use try-catch to capture
			 // any IO exceptions raised.
			 setStatus(PlaylistStatus.SAVING);
			 loader = new Playlist.PlaylistLoader(playlist);
			 if(loader == null)
				return;
			 try
				{loader.save(this, filename);

				 // Update status
				 setStatus(PlaylistStatus.SAVED);

				 // Broadcast that the playlist was saved
				 Intent intent = new Intent();
				 intent.setAction("com.torvira.song.boruto.Audio264004.PlaylistManager.broadcast.PLAYLIST_SAVED");
				 intent.addCategory(Intent.CATEGORY_DEFAULT);
				 intent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", filename);
				 sendBroadcast(intent);
				 return;
				}
			 catch(final IOException e)
				{e.printStackTrace();
				}
			}
		 
		 // If execution has not returned above, then either the
		 // playlist was null or an IOException occurred.
		 // Report an error
		 setStatus(PlaylistStatus.ERROR_SAVING);
		 broadcastError(filename, null);
		}

	/**
	 * commit writes synchronously, so a getStatus call made right afterwards sees the new value.
	 */
	private void setStatus(
		final PlaylistStatus status)
		{this.status = status;
		 SharedPreferences prefs = getSharedPreferences
			("com.torvira.song.boruto.Audio264004.PlaylistManager", MODE_PRIVATE);
					
		 if(prefs != null)
			{SharedPreferences.Editor editor = prefs.edit();
			 if(editor != null)
				{editor.putString("STATUS", status.name());
				 editor.commit();
				}
			}
		}
		
	/**
	 * Always carries the current status name. Filename and playlist id are attached only when they
	 * are non-null.
	 */
	private void broadcastError(
		final String filename,
		final String playlistId)
		{// Set up the error message
		 Intent intent = new Intent();
		 intent.setAction("com.torvira.song.boruto.Audio264004.PlaylistManager.broadcast.ERROR");
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 intent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.STATUS", status.name());
		
		 // Attach the filename if given
		 if(filename != null)
			intent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", filename);
			
		 // Attach the playlist id if given
		 if(playlistId != null)
			intent.putExtra("com.torvira.song.boruto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	
		 // Broadcast the Intent so that listeners waiting
			// for this event are notified
		 sendBroadcast(intent);
		}
		

		
	// +------------------------------------------+
	// | P L A Y L I S T   M A N A G E R   A P I	|
	// +------------------------------------------+
	static boolean isExpanding(
		final ContextWrapper cw)
		{return getStatus(cw) == PlaylistStatus.EXPANDING;}
	
	/**
	 * EXPANDING also counts as loading, and isSaving counts it as saving.
	 */
	static boolean isLoading(
		final ContextWrapper cw)
		{PlaylistStatus status = getStatus(cw);
		 return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
		}

	static boolean isSaving(
		final ContextWrapper cw)
		{PlaylistStatus status = getStatus(cw);
		 return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
		}
		
	// +------------------------------------------+
	// | L I F E C Y C L E     M E T H O D S      |
	// +------------------------------------------+
	@Override
	public void onCreate()
		{super.onCreate();}

	/**
	 * A loader is not cancelled while the status is SAVING. An active or pending expander is
	 * always cancelled.
	 */
	@Override
	public void onDestroy()
		{if(status != PlaylistStatus.SAVING)
			{if(loader != null)
				{if(loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		 if(expander != null)
			{if(expander.isRunning() || expander.isPending())
				expander.cancel();
			}
			
		 super.onDestroy();
		}

	/**
	 * IntentService hands queued intents to this method one at a time on its worker thread.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
		{if (intent != null)
			{// Get the action from the Intent, and perform it
			 final String action = intent.getAction();

			 if("com.torvira.song.boruto.Audio264004.PlaylistManager.action.LOAD".equals(action))
				{// LOAD ACTION
				 setStatus(PlaylistStatus.LOADING);

				 // Parse "load" Intent parameters (1) filename, and (2)
				 // maximum file age, and check these are available
				 String filename = intent.getStringExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME");
				 // Without this extra, a file older than one day is treated as stale.
				 long maxAgeMillisecs = intent.getLongExtra("com.torvira.song.boruto.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				 // A filename is required. If none is given, report back an error..
				 if(filename == null || "".equals(filename))
					{setStatus(PlaylistStatus.ERROR_LOADING);
					 broadcastError(filename, null);
					}
				 else
					{Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					 // Cancellation is checked after loading and wins over a loaded playlist,
					 // which is then discarded without becoming current.
					 if(cancelRequested ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
						{setStatus(PlaylistStatus.CANCELLED_LOADING);
						 broadcastError(filename, null);
						}
					 else if(newPlaylist != null)
						{// A Playlist was loaded in & returned.
						 // Store it as the current playlist and broadcast it
						 if(newPlaylist != null)
							{// Broadcast to the playlist waiter. Include the filename, because
							 // listeners may consist of multiple concurrent services.
							 Intent intentReply = new Intent();
							 intentReply.setAction("com.torvira.song.boruto.Audio264004.PlaylistManager.broadcast.PLAYLIST_LOADED");
							 intentReply.addCategory(Intent.CATEGORY_DEFAULT);
							 // The current playlist is set before the broadcast so receivers can
							 // fetch it.
							 Audio264004_PlaylistManager.setCurrentPlaylist(newPlaylist);
							 intentReply.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", filename);
							 sendBroadcast(intentReply);
							}
						}
					 else
						{// Playlist not loaded. Report failure
						 Intent intentReply = new Intent();
						 intentReply.setAction("com.torvira.song.boruto.Audio264004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						 intentReply.addCategory(Intent.CATEGORY_DEFAULT);
						 // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
						 // LOADING if the loader stopped early.
						 intentReply.putExtra("com.torvira.song.boruto.PlaylistManager.extra.STATUS", status.name());
						 intentReply.putExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME", filename);
						 sendBroadcast(intentReply);
						}
					}
				}
				
			 else if("com.torvira.song.boruto.Audio264004.PlaylistManager.action.EXPAND".equals(action))
				{// EXPAND ACTION
				 setStatus(PlaylistStatus.EXPANDING);
				
				 Playlist currentPlaylist = Audio264004_PlaylistManager.getCurrentPlaylist();
				 if(currentPlaylist != null)
					{// Parse expand Intent parameters, and define and initialise
					 // variables to hold and control the playlist until expansion
					 // is complete.
					 boolean saveAfterExpanding = false;
					 String playlistId = null;
					 Playlist playlist = null;
					 
					 playlistId = currentPlaylist.id;
					 
					 // Resource ids of the string arrays that define the playlist
					 int filesResId = intent.getIntExtra("com.torvira.song.boruto.PlaylistManager.extra.FILES_RES_ID", 0);
					 int titlesResId = intent.getIntExtra("com.torvira.song.boruto.PlaylistManager.extra.TITLES_RES_ID", 0);
					 int descriptionsResId = intent.getIntExtra("com.torvira.song.boruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					 int typesResId = intent.getIntExtra("com.torvira.song.boruto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					 
					 String filename = intent.getStringExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME");
					 // A null filename also passes this check. savePlaylist then rejects it with
					 // ERROR_SAVING.
					 if("".equals(filename) == false)
						saveAfterExpanding = intent.getBooleanExtra
							("com.torvira.song.boruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					 
					 // Initialise the expander from the current playlist, and begin expanding.
					 if(cancelRequested)
						{// Status (kept separately) = cancelled. Disregard playlist
						 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, currentPlaylist.id);
						 return;
						}
					 else if(currentPlaylist != null)
						{// Access app resources to get items
						 Resources resources = getResources();
						 if(resources != null)
							{// Create Playlist Expander object
							 expander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.title);
								
							 // Create filenames array. A resource id extra left out is 0, which names
							 // no array: the expansion then fails.
							 if(expander != null && filesResId != 0 && titlesResId != 0 &&
									descriptionsResId != 0 && typesResId != 0)
								{String[] filenames = resources.getStringArray(filesResId);
								 String[] titles = resources.getStringArray(titlesResId);
								 String[] descriptions = resources.getStringArray(descriptionsResId);
								 String[] types = resources.getStringArray(typesResId);

								 // Assign attributes likely to be the same across all members of the playlist		 
								 expander.artist = currentPlaylist.artist;
								 expander.album = currentPlaylist.album;
								 expander.description = currentPlaylist.description;
								 expander.genre = currentPlaylist.genre;

								 // Call expand() method. This will create a new Playlist and load it with
								 // all of the attributes assigned..
								 Playlist newPlaylist = expander.expand(filenames, titles, descriptions, types).build();
								 if(newPlaylist != null)
									playlist = newPlaylist;
								}
							}
					 	}
					
					// A cancelled expander wins over a playlist that was built.
					if(expander != null && expander.isCancelled())
						{setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, playlistId);
						}
					else if(playlist != null)
						{// Currently expanded playlist is now updated with the new..
						 setStatus(PlaylistStatus.EXPANDED);
						 Intent intentReply;
						 if(playlist != null)
							{// Broadcast to the playlist waiter
							 intentReply = new Intent();
							 intentReply.setAction("com.torvira.song.boruto.Audio264004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							 intentReply.addCategory(Intent.CATEGORY_DEFAULT);
							 Audio264004_PlaylistManager.setCurrentPlaylist(playlist);
							 intentReply.putExtra("com.torvira.song.boruto.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							 sendBroadcast(intentReply);
							}
						 // Saving follows the EXPANDED broadcast, so the status then moves on to
						 // SAVING and then SAVED or ERROR_SAVING.
						 if(saveAfterExpanding)
							savePlaylist(playlist, filename);
						}
					 else
						{// Expansion failed to complete
						 setStatus(PlaylistStatus.ERROR_EXPANDING);
						 broadcastError(null, playlistId);
						}
					}
				 else
					{// No current playlist to expand
					 setStatus(PlaylistStatus.ERROR_EXPANDING);
					 broadcastError(null, null);
					}
				}
				
			 else if("com.torvira.song.boruto.Audio264004.PlaylistManager.action.SAVE".equals(action))
				{// SAVE ACTION
				 setStatus(PlaylistStatus.SAVING);
					
				 Playlist currentPlaylist = Audio264004_PlaylistManager.getCurrentPlaylist();
				 String filename = intent.getStringExtra("com.torvira.song.boruto.PlaylistManager.extra.FILENAME");
				 savePlaylist(currentPlaylist, filename);
				}
				
			 else if("com.torvira.song.boruto.Audio264004.PlaylistManager.action.CANCEL".equals(action))
				{// CANCEL ACTION
				 // Nothing to do here; cancelling is handled in onStartCommand.
				}
			}
		}
		
	/**
	 * This runs before the intent is queued, so CANCEL takes effect while an earlier intent is
	 * still being handled. cancelRequested is only ever set, never cleared.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
		{// If cancel Intent received, prevent handling of subsequent
		 // Intents in the queue
		 if(intent != null)
			{String action = intent.getAction();
			 if("com.torvira.song.boruto.Audio264004.PlaylistManager.action.CANCEL".equals(action))
				{// Sign that the request has been made to terminate
				 // any further consumption of events. This will get
				 // checked for between time consuming task steps.
				 cancelRequested = true;
				 if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				 if(expander != null)
					expander.cancel();
				 
				 // Cancel of all pending requests means that there
				 // is no requirement to persist the service.
				 stopSelf();
				}
			}
			
		 // CANCEL still reaches onHandleIntent, which does nothing with it.
		 return super.onStartCommand(intent, flags, startId);
		}
	}
