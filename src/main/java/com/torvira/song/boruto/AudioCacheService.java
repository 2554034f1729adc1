package com.torvira.song.boruto;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.torvira.song.boruto.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that lets clients download, cancel and delete audio files, as well as retrieving info about 
 * the files. The downloaded files are made available locally.<br><br>
 * 
 * This service can also save and load the cache to / from disk, so that downloaded file info can be
 * kept across sessions.<br><br>
 * 
 * Activities of the service are broadcast. Broadcasted intent actions and categories are as follows:
 * <ul>
 * <li>
 * <b>Action:</b> com.torvira.song.boruto.AudioCache.broadcast.STATUS_CHANGE<br>
 * Broadcast when a cached item changes its status.<br>
 * <b>Category:</b> android.intent.category.DEFAULT<br>
 * Extras: com.torvira.song.boruto.extra.FILE (String: the name of the file), com.torvira.song.boruto.extra.STATUS (String: 
 * the new status)
 * </li>
 * <li>
 * <b>Action:</b> com.torvira.song.boruto.AudioCache.broadcast.SAVED<br>
 * Broadcast with this action is sent when a cache has been saved on the storage.<br>
 * <b>Category:</b> android.intent.category.DEFAULT<br>
 * Extras: com.torvira.song.boruto.extra.FILENAME (String: the file name, under which the cache 
 * has been saved).
 * </li>
 * <li>
 * <b>Action:</b> com.torvira.song.boruto.AudioCache.broadcast.LOADED<br>
 * Broadcast with this action is sent when a cache has been loaded from the storage.<br>
 * <b>Category:</b> android.intent.category.DEFAULT<br>
 * Extras: com.torvira.song.boruto.extra.FILENAME (String: the file name, from which the cache 
 * has been loaded).
 * </li>
 * <li>
 * <b>Action:</b> com.torvira.song.boruto.AudioCache.broadcast.DOWNLOADED<br>
 * Broadcast with this action is sent when a file has been successfully downloaded by a FileDownloader 
 * instance.<br>
 * <b>Category:</b> android.intent.category.DEFAULT<br>
 * Extras: com.torvira.song.boruto.extra.FROM_URI (String: URL of the file), <br>
 * com.torvira.song.boruto.extra.TO_PATH (String: local path where the file has been saved), <br>
 * com.torvira.song.boruto.extra.AUTOPLAY (boolean).
 * </li>
 * <li>
 * <b>Action:</b> com.torvira.song.boruto.AudioCache.broadcast.DELETED<br>
 * Broadcast with this action is sent when a file has been successfully deleted.<br>
 * <b>Category:</b> android.intent.category.DEFAULT<br>
 * Extras: com.torvira.song.boruto.extra.FROM_URI (String: remote URL of the deleted file), <br>
 * com.torvira.song.boruto.extra.TO_PATH (String: path of the file, which has been deleted).
 * </li>
 * <li>
 * <b>Action:</b> com.torvira.song.boruto.AudioCache.broadcast.DOWNLOADING<br>
 * Broadcast with this action is sent when a download is started by a FileDownloader 
 * instance.<br>
 * <b>Category:</b> android.intent.category.DEFAULT<br>
 * Extras: com.torvira.song.boruto.extra.FROM_URI (String: the file name, as it appears on the remote 
 * server), com.torvira.song.boruto.extra.TO_PATH (String: the file name, as it is saved 
 * locally).
 * </li>
 * <li>
 * <b>Action:</b> com.torvira.song.boruto.AudioCache.broadcast.ALREADY_IN_CACHE<br>
 * Broadcast with this action is sent when the received download request has been ignored because 
 * the file to be downloaded is already in the cache and exists on storage.<br>
 * <b>Category:</b> android.intent.category.DEFAULT<br>
 * Extras: com.torvira.song.boruto.extra.FROM_URI (String: the file name, as it appears on the remote 
 * server), com.torvira.song.boruto.extra.TO_PATH (String: the file name, as it has been saved 
 * locally), com.torvira.song.boruto.extra.AUTOPLAY (boolean).
 * </li>
 * <li>
 * <b>Action:</b> com.torvira.song.boruto.AudioCache.broadcast.ERROR<br>
 * Broadcast with this action is sent when a download, delete, save or load task has failed.<br>
 * <b>Category:</b> android.intent.category.DEFAULT<br>
 * Extras: com.torvira.song.boruto.extra.FILE (String), plus 
 * com.torvira.song.boruto.extra.ERROR_MESSAGE (String: an error message) when a deletion or download failed.
 * </li>
 * <li>
 * <b>Action:</b> com.torvira.song.boruto.AudioCache.broadcast.CANCELLED<br>
 * Broadcast with this action is sent when an AudioCacheSaver or AudioCacheLoader operation has been cancelled.<br>
 * <b>Category:</b> android.intent.category.DEFAULT<br>
 * Extras: com.torvira.song.boruto.extra.FILENAME (String: the file name, which has been used for the 
 * operation that has been cancelled).
 * </li>
 * </ul>
 *
 */
public class AudioCacheService extends Service implements CacheStore {
	
	/** The cache itself. */
	private CacheStore	cache = new AudioCacheMap();

	/** FileDownloaderReceiver instance. */
	private FileDownloaderReceiver	downloaderReceiver;
	
	/** AudioCacheSaverReceiver instance. */
	private AudioCacheSaverReceiver	saverReceiver;
	
	/** AudioCacheLoaderReceiver instance. */
	private AudioCacheLoaderReceiver	loaderReceiver;
	
	/** Tells if save operation is running. */
	private boolean	saving;
	/** Keeps track of the file where the cache is being saved. */
	private String	savingFileName;
	/** The file from which the cache is being currently loaded. */
	private String	loadingFileName;
	/** Tells if a load operation is running. */
	private boolean	loading;

	/** The file from which the current cache has been loaded. */
	private String	loadedFileName = "";
	/** The file name of a cache to be loaded once the current cache has been saved. */
	private String	pendingLoadFileName = "";
	
	/** Optional callback for receiving status updates from the service. */
	private CacheListener	listener;
	
	/** Main thread handler. */
	private final Handler	handler = new Handler(); 

	/** Called by the system when the service is first bound to the client.
	 * @param intent The Intent that was used to bind to this service, as given to Context.bindService. 
	 * Note that any extras that were included with the Intent at that point will not be seen here.
	 * @return Binder The LocalBinder instance associated with this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Clients reach this service through the returned LocalBinder.
		return new LocalBinder<AudioCacheService>(this);
	}
	
	/** Called by the system every time a client explicitly starts the service by calling 
	 * Context.startService(Intent), providing the arguments it supplied and a unique integer token 
	 * representing the start request. Do not call this method directly.
	 * 
	 * @param intent The Intent supplied to Context.startService(Intent), as given.
	 * 
	 * @param flags Additional data about this start request. Value is either 0 or a combination of 
	 * START_FLAG_REDELIVERY or START_FLAG_RETRY
	 * 
	 * @param startId A unique integer representing this specific request to start. Use with 
	 * stopSelfResult(int).
	 * 
	 * @return int The return value indicates what semantics the system should use for the service's 
	 * current started state: we choose START_NOT_STICKY.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_NOT_STICKY the system never restarts the service with a null intent, so the
		// intent always comes from a client call.
		String	action = intent.getAction();
		
		// Starting the service, rather than only binding to it, keeps it alive after all clients
		// unbind.
		if (action.equals("com.torvira.song.boruto.AudioCache.action.START")) {
			// Nothing to do: the cache is already built.
			
		} else if (action.equals("com.torvira.song.boruto.AudioCache.action.SAVE_CACHE")) {
			String	fileName = intent.getStringExtra("com.torvira.song.boruto.extra.FILENAME");
			// A missing or empty file name falls back to the default cache file.
			if ((fileName != null) && (fileName.length() != 0)) {
				startSave(fileName);
			} else {
				startSave("com.torvira.song.boruto_cache.dat");
			}
		} else if (action.equals("com.torvira.song.boruto.AudioCache.action.LOAD_CACHE")) {
			String	fileName = intent.getStringExtra("com.torvira.song.boruto.extra.FILENAME");
			if ((fileName != null) && (fileName.length() != 0)) {
				loadCache(fileName);
			} else {
				loadCache("com.torvira.song.boruto_cache.dat");
			}
		} else if (action.equals("com.torvira.song.boruto.AudioCache.action.SET_ITEM")) {
			// Not handled.
		} else if (action.equals("com.torvira.song.boruto.AudioCache.action.DOWNLOAD")) {
			String	remoteFileURL = intent.getStringExtra("com.torvira.song.boruto.extra.FROM_URI");
			// Both flags default to false when the extra is absent.
			boolean	overwrite = intent.getBooleanExtra("com.torvira.song.boruto.extra.OVERWRITE", false);
			boolean	autoPlay = intent.getBooleanExtra("com.torvira.song.boruto.extra.AUTOPLAY", false);
			
			// The result is not checked here. Clients learn the outcome from the broadcasts.
			download(remoteFileURL, overwrite, autoPlay);
		} else if (action.equals("com.torvira.song.boruto.AudioCache.action.DELETE")) {
			String	remoteFileURL = intent.getStringExtra("com.torvira.song.boruto.extra.FROM_URI");
			
			deleteCache(remoteFileURL);
		}
        	
		// If we get killed after returning from here, don't restart
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		// The cache map and the connectivity check have no Context of their own:
		AudioCacheMap.setCacheDirectory(getCacheDir().getPath());
		ConnectivityChecker.setContext(this);
		// If the cache has not been even instantiated, build a fresh one:
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap();
		}
		// Cascade listener so we know when the cache changes.
		// NOTE: we must do this AFTER the cache instance has been built!!!
		cache.setListener(new CacheListener() {

			@Override
			public void onStatusChanged(String fileName, ItemStatus newStatus) {
				// Pass on the status change notification to potential listeners:
				broadcastStatus(fileName, newStatus);
				
				// In case we are holding other listeners, transfer the notification to them:
				if (listener != null) {
					listener.onStatusChanged(fileName, newStatus);
				}
			}
		});
		
		// Each receiver is registered at most once. The matching field is cleared in onDestroy
		// when it is unregistered.
		if (downloaderReceiver == null) {
			IntentFilter	intentFilter = new IntentFilter("com.torvira.song.boruto.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.torvira.song.boruto.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.torvira.song.boruto.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.torvira.song.boruto.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
		        registerAppReceiver(downloaderReceiver, intentFilter);
	        }
		}

		if (saverReceiver == null) {
			IntentFilter	intentFilter = new IntentFilter("com.torvira.song.boruto.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.torvira.song.boruto.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.torvira.song.boruto.AudioCacheSaver.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        saverReceiver = new AudioCacheSaverReceiver();
	        if (saverReceiver != null) {
		        registerAppReceiver(saverReceiver, intentFilter);
		        // Save and load tracking starts empty, so the first request for any file is
		        // accepted.
		        saving = false;
		        savingFileName = "";
	        }
		}

		if (loaderReceiver == null) {
			IntentFilter	intentFilter = new IntentFilter("com.torvira.song.boruto.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.torvira.song.boruto.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.torvira.song.boruto.AudioCacheLoader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        loaderReceiver = new AudioCacheLoaderReceiver();
	        if (loaderReceiver != null) {
		        registerAppReceiver(loaderReceiver, intentFilter);
		        loading = false;
		        loadingFileName = "";
	        }
		}
	}
	
	/** Called by the system to notify a Service that it is no longer used and is being removed.<br>
	 * Unregisters the receivers, saves the cache and releases it.<br>
	 * Do not call this method directly.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// Save the cache upon exit:
		startSave(loadedFileName);
		
		if (cache != null) {
			// Detaching the listener stops status changes from calling back into the destroyed
			// service.
			cache.setListener(null);
		}
		// From here on, every CacheStore method returns its fallback value.
		cache = null;
	}
	
    @Override
	public boolean onUnbind (Intent intent) {
    	// Return true, so that later bindings go through onRebind().
		return true;
	}

    /********************************************* Helpers ************************************************/

	/** Registers a receiver for broadcasts sent by this application's own components.
	 * 
	 * @param receiver The receiver to register.
	 * @param filter The intent filter for the receiver.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 (TIRAMISU) the export flag can be passed. RECEIVER_NOT_EXPORTED keeps
		// other apps from delivering broadcasts to these receivers. Apps targeting Android 14 must
		// pass a flag for such receivers, or registration throws a SecurityException.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/** Starts the AudioCacheSaver service on downloaded files metadata.
	 * 
	 * @param cacheFileName The name of the file where the cache information has to be saved.
	 */
	private void startSave(String cacheFileName) {
		if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
			// Only one save is tracked at a time. A repeated request for the file already being
			// saved is dropped. A request for another file overwrites savingFileName, so the
			// receiver then ignores the result broadcast of the earlier save.
			if ((cache != null) && (!cacheFileName.equals(savingFileName))) {
				// Launch the asynchronous save operation:
				Intent	saveIntent = new Intent(this, AudioCacheSaver.class);
				// The cast requires the cache to be an AudioCacheMap, which is the only type
				// assigned to it here. AudioCacheLoaderReceiver reads it back as a Parcelable
				// extra.
				saveIntent.putExtra("com.torvira.song.boruto.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				saveIntent.putExtra("com.torvira.song.boruto.extra.FILENAME", cacheFileName);
				
				// The flags are set before the saver starts, so the receiver can match the result
				// broadcast against savingFileName.
				saving = true;
				savingFileName = cacheFileName;
				this.startService(saveIntent);
			}
		}
	}

	/** Remove cache info for a downloaded file, so that it can be re-downloaded.
	 * Also delete the downloaded file from storage. All this is only allowed if the given remote 
	 * file is cached.
	 * 
	 * @param cacheItemKey A String key used to retrieve CacheItem values from the AudioCache object.
	 * The key corresponds to the URL of the file, as it appears on the remote server.  
	 * @return boolean A flag indicating the operation result. <b>true</b> if the file has been 
	 * removed successfully or scheduled for it, <b>false</b> in case of failure (for example, because 
	 * the file is not cached yet).
	 * NOTE that the resulting broadcast can be a DELETED one (the file has been successfully deleted) or 
	 * an ERROR one, depending on the case and the outcome.
	 */
    public boolean deleteCache(String cacheItemKey) {
        // Deletion requires being online and the key being cached. Otherwise false is returned and
        // no broadcast is sent. True means the work was done or scheduled, and is also returned
        // when no target path is stored, in which case nothing changes.
        if ((cache != null) && (cacheItemKey != null) && (cacheItemKey.length() > 0) && 
               ConnectivityChecker.isOnline() && cache.isCached(cacheItemKey)) {
            // Try to retrieve the local path where the file had been saved:
            String	targetFilePath = cache.getTargetPath(cacheItemKey);
            
            // If set, delete the file from storage:
            if ((targetFilePath != null) && (targetFilePath.length() > 0)) {
    			File targetFile = new File(targetFilePath);
    			
    			// If the file exists, try to delete it asynchronously: 
    			if (targetFile.exists()) {
    			  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
    				
    			    @Override
    			    public void onDeleteFinished(boolean deleteSuccess) {
    			    	if (deleteSuccess) {
    						// If the file was deleted, set cache data in accordance:
    						cache.setDownloaded(cacheItemKey, false);
    	    				cache.setStatus(cacheItemKey, ItemStatus.READY);
    		
    	    				// Dispatch a deleted file notification:
    	    				Intent	deletedIntent = new Intent();
    	    				deletedIntent.setAction("com.torvira.song.boruto.AudioCache.broadcast.DELETED");
    	    				deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    				deletedIntent.putExtra("com.torvira.song.boruto.extra.FROM_URI", cacheItemKey);
    	    				deletedIntent.putExtra("com.torvira.song.boruto.extra.TO_PATH", targetFilePath);
    	    				sendBroadcast(deletedIntent);
    	    			} else {
    						// Notify the GUI about failure:
    	    				String	errorMessage = getString(R.string.unable_to_delete_file, targetFilePath);
    	    				Intent	errorIntent = new Intent();
    	    				errorIntent.setAction("com.torvira.song.boruto.AudioCache.broadcast.ERROR");
    	    				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    				errorIntent.putExtra("com.torvira.song.boruto.extra.ERROR_MESSAGE", errorMessage);
    	    				errorIntent.putExtra("com.torvira.song.boruto.extra.FILE", cacheItemKey);
    	    				sendBroadcast(errorIntent);
    					}
    			    }
    			  }).execute(targetFilePath);
          } else {
    				// If the file didn't even exist, just reset the cache data:
    				cache.setDownloaded(cacheItemKey, false);
    				cache.setStatus(cacheItemKey, ItemStatus.READY);
    			}
            }
            
            return true;
        } else {
        	return false;
        }
    }

	/////////////////////////////////////// Interface methods //////////////////////////////////////////
    /* Methods from this area delegate to the cache object, tolerating a missing one. */
	//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean contains(String cacheItemKey) {
		if (cache != null) {
			return cache.contains(cacheItemKey);
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isCached(String cacheItemKey) {
		if (cache != null) {
			return cache.isCached(cacheItemKey);
		} else {
			return false;
		}
	}

	@Override
	public void setProgress(String cacheItemKey, int progress) {
		if (cache != null) {
			cache.setProgress(cacheItemKey, progress);
		}
	}
	
	@Override
	public void setItemProgressStatus(String cacheItemKey,
			int progress,
			ItemStatus status) {
		if (cache != null) {
			cache.setItemProgressStatus(cacheItemKey, progress, status);
		}
	}

	@Override
	public void setStatus(String cacheItemKey, ItemStatus status) {
		if (cache != null) {
			cache.setStatus(cacheItemKey, status);
		}
	}
	
	@Override
	public ItemStatus getStatus(String cacheItemKey) {
		if (cache != null) {
			return cache.getStatus(cacheItemKey);
		} else {
			// Without a cache, every key reports NONE, "" or CacheItem.empty() rather than null.
			return CacheItem.ItemStatus.NONE;
		}
	}
	
	@Override
	public void setDownloaded(String cacheItemKey, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(cacheItemKey, downloaded);
		}
	}

	@Override
	public void setPath(String cacheItemKey, String targetPath) {
		if (cache != null) {
			cache.setPath(cacheItemKey, targetPath);
		}
	}
	
	@Override
	public String getTargetPath(String cacheItemKey) {
		if (cache != null) {
			return cache.getTargetPath(cacheItemKey);
		} else {
			return "";
		}
	}
	
	@Override
	public String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		} else {
			return "";
		}
	}
	
	@Override
	public String getOutputName(String remoteURL) {
		if (cache != null) {
			return cache.getOutputName(remoteURL);
		} else {
			return "";
		}
	}

	@Override
	public String makeTargetPath(String remoteURL) {
		if (cache != null) {
			return cache.makeTargetPath(remoteURL);
		} else {
			return "";
		}
	}

    @Override
    public CacheItem getItem(String cacheItemKey) {
    	if (cache != null) {
    		return cache.getItem(cacheItemKey);
    	} else {
    		return CacheItem.empty();
    	}
    }

	@Override
	public void setListener(CacheListener cacheListener) {
		// Only one listener is held, and a new call replaces it. Because the cascade listeners
		// read this field on each change, it keeps working after a loaded cache replaces the
		// current one.
		this.listener = cacheListener;
	}

	final void broadcastError() {
		Intent	errorIntent = new Intent();
        errorIntent.setAction("com.torvira.song.boruto.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is "" because these errors concern no single item.
        errorIntent.putExtra("com.torvira.song.boruto.extra.FILE", "");
        this.sendBroadcast(errorIntent);
	}

	final void broadcastStatus(String cacheItemKey, ItemStatus status) {
		// Broadcast status change so that local clients can react properly and update their GUI:
		Intent	statusIntent = new Intent();
	    statusIntent.setAction("com.torvira.song.boruto.AudioCache.broadcast.STATUS_CHANGE");
	    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status is sent as its enum name, so receivers can turn it back with
	    // ItemStatus.valueOf.
	    statusIntent.putExtra("com.torvira.song.boruto.extra.STATUS", status.name());
	    statusIntent.putExtra("com.torvira.song.boruto.extra.FILE", cacheItemKey);
	    this.sendBroadcast(statusIntent);
	}

	final void broadcastCancelled(String cacheItemKey) {
		Intent	cancelledIntent = new Intent();
		cancelledIntent.setAction("com.torvira.song.boruto.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Saver and loader cancellations both come through here. FILENAME carries the cache file
		// name.
		cancelledIntent.putExtra("com.torvira.song.boruto.extra.FILENAME", cacheItemKey);
		this.sendBroadcast(cancelledIntent);
	}
	
	/** Requests the download of the file at the given URL into the cache directory.
	 * If the file is already cached and still on storage and no overwrite is requested, an 
	 * ALREADY_IN_CACHE broadcast is sent instead.
	 * 
	 * @param remoteURL A String containing the complete path to the remote file to be downloaded.
	 * @param overwrite Whether to download the file again even if it is already cached.
	 * @param autoPlay Flag passed on with the resulting broadcasts.
	 * @return boolean A flag indicating the operation result. <b>true</b> if the download operation has 
	 * been successfully launched or the file is already available, <b>false</b> otherwise. NOTE that 
	 * this doesn't mean that the file has been downloaded successfully. In order to track the outcome 
	 * of a download operation, set a receiver for the broadcasted status changes.
	 */
	public boolean download(String remoteURL, boolean overwrite, boolean autoPlay) {
		if ((cache != null) && (remoteURL != null) && (remoteURL.length() > 0)) {
			// Unless overwriting, reuse a cached file which still exists on storage:
			if (!overwrite && cache.isCached(remoteURL)) {
				String existingPath = cache.getTargetPath(remoteURL);
				File outFile = new File(existingPath);
				if (outFile.exists()) {
					// Notify so that the existing file can be played:
					cache.setStatus(remoteURL, ItemStatus.READY);
					Intent already = new Intent();
					already.setAction("com.torvira.song.boruto.AudioCache.broadcast.ALREADY_IN_CACHE"); 
					already.addCategory(Intent.CATEGORY_DEFAULT);
					already.putExtra("com.torvira.song.boruto.extra.FROM_URI", remoteURL);
					already.putExtra("com.torvira.song.boruto.extra.TO_PATH", existingPath); 
					already.putExtra("com.torvira.song.boruto.extra.AUTOPLAY", autoPlay);
					this.sendBroadcast(already);
					return true;
				}
			}
			
			if (ConnectivityChecker.isOnline()) {
				// QUEUED lasts until FileDownloader broadcasts DOWNLOADING. cancelDownload only
				// acts on DOWNLOADING, so a download cannot be cancelled in between.
				cache.setStatus(remoteURL, ItemStatus.QUEUED);
				
				// Make sure the cache directory exists:
				new File(cache.getCacheDirectory()).mkdirs();
				
				// Prepare and launch the downloading:
				String	targetPath = cache.makeTargetPath(remoteURL);
				cache.setPath(remoteURL, targetPath);
				
				Intent	downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.torvira.song.boruto.extra.FROM_URI", remoteURL);
				// TO_PATH is read back from the cache, so the downloader writes to the same path
				// that getTargetPath and deleteCache later use.
				downloadIntent.putExtra("com.torvira.song.boruto.extra.TO_PATH", cache.getTargetPath(remoteURL));
				downloadIntent.putExtra("com.torvira.song.boruto.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.torvira.song.boruto.extra.AUTOPLAY", autoPlay);
				downloadIntent.putExtra("com.torvira.song.boruto.extra.OVERWRITE", false);
				
				// HTML responses are not acceptable:
				ArrayList<String>	illegalMIMETypes = new ArrayList<String>();
				illegalMIMETypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.torvira.song.boruto.extra.UNACCEPTABLE_MIME_TYPES", illegalMIMETypes);
				this.startService(downloadIntent);
				
				return true;
			}
		}
		
		// False covers a missing cache, a null or empty URL, and being offline when no cached file
		// can be reused.
		return false;	// there was some error in launching the download
	}

	/** Cancel the download of the file which correspond to the given remote URL.
	 * Only downloads actually handled by a FileDownloader are cancelled.
	 * @param remoteURL The remote URL of the file we wish to stop downloading.
	 */
	public void cancelDownload(String remoteURL) {
		if ((cache != null) && (remoteURL != null) && (remoteURL.length() > 0)) {
			ItemStatus	status = cache.getStatus(remoteURL);
			
			if (status == ItemStatus.QUEUED) {
				// Queued items are not handled by a FileDownloader yet: nothing to cancel.
			} else if (status == ItemStatus.DOWNLOADING) {
				// Send the CANCEL intent to the FileDownloader which is downloading the file:
		        Intent	cancelIntent = new Intent("com.torvira.song.boruto.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		        cancelIntent.putExtra("com.torvira.song.boruto.extra.FROM_URI", remoteURL);
		        this.startService(cancelIntent);
			}
		}
	}

	/** Switches to the cache stored in the given file. If another cache is loaded, it is saved first 
	 * and the requested one is loaded once the save has ended.
	 * @param fileName The name of the file, from which the cache information has to be loaded.
	 */
	public void switchCache(String fileName) {
		// fileName must not be null. An empty name is ignored.
		if (fileName.length() > 0) {
			// When a cache file is loaded, it is saved before switching. The load itself starts
			// from AudioCacheSaverReceiver once that save ends. If a save to the same file is
			// already running, startSave does nothing, and the pending load still starts when that
			// earlier save ends.
			if (((loadedFileName != null) && (loadedFileName.length() != 0))) {
				// Skip useless operations if the requested cache is already loaded:
				if (!fileName.equals(loadedFileName)) {
					// Save the current cache first; the load starts once the save has ended:
					pendingLoadFileName = fileName;
					startSave(loadedFileName);
				} else {
					// Asking for the cache that is already loaded also drops any switch that was
					// still waiting for a save.
					pendingLoadFileName = "";
				}
			} else {
				// With no loaded file there is nothing to save, so the load starts at once.
				loadCache(fileName);
			}
		}
	}

	/** Loads the cache from given filename.
	 * 
	 * @param cacheFileName The name of the file, from which the cache information has to be loaded.
	 */
	final void loadCache(String cacheFileName) {
		if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
			// As with saving, a second request for the file already being loaded is dropped.
			// Setting loadingFileName first lets the receiver match the LOADED broadcast.
			if ((cache != null) && (!cacheFileName.equals(loadingFileName))) {
				// Launch the asynchronous load operation:
				Intent	loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.torvira.song.boruto.extra.FILENAME", cacheFileName);
				loading = true;
				loadingFileName = cacheFileName;
				this.startService(loadIntent);
				
				// If this was the pending load, clear it:
				if (cacheFileName.equals(pendingLoadFileName)) {
					pendingLoadFileName = "";
				}
			}
		}
	}

	/******************************** FileDownloader broadcast receiver class *****************************/
	
	/** Broadcast receiver for FileDownloader events, which updates the cache accordingly. */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) {
			String	action = intent.getAction();
			
			if ("com.torvira.song.boruto.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Set the correct status for the file which started downloading:
				String	remoteFileName = intent.getStringExtra("com.torvira.song.boruto.extra.FROM_URI");
				// Download events for keys the current cache does not contain are ignored. This
				// includes keys lost when a loaded cache replaced the previous one.
				if ((remoteFileName != null) && (remoteFileName.length() > 0) && cache.contains(remoteFileName)) {
					String	localFileName = intent.getStringExtra("com.torvira.song.boruto.extra.TO_PATH");
	
					cache.setStatus(remoteFileName, CacheItem.ItemStatus.DOWNLOADING);
					
					Intent	downloadingIntent = new Intent();
					downloadingIntent.setAction("com.torvira.song.boruto.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.torvira.song.boruto.extra.FROM_URI", remoteFileName);
					downloadingIntent.putExtra("com.torvira.song.boruto.extra.TO_PATH", localFileName);
					sendBroadcast(downloadingIntent);
				}
			}
			
			if ("com.torvira.song.boruto.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Upon file download completion, mark it as such in the cache:
				String	remoteFileName = intent.getStringExtra("com.torvira.song.boruto.extra.FROM_URI");
				if ((remoteFileName != null) && (remoteFileName.length() > 0) && cache.contains(remoteFileName)) {
					String	localFileName = intent.getStringExtra("com.torvira.song.boruto.extra.TO_PATH");
					
					// The downloaded flag is set before the status, so listeners reacting to
					// DOWNLOADED see a consistent item.
					cache.setDownloaded(remoteFileName, true);
					cache.setStatus(remoteFileName, CacheItem.ItemStatus.DOWNLOADED);
					
					boolean	autoPlay = intent.getBooleanExtra("com.torvira.song.boruto.extra.AUTOPLAY", false);
					
					Intent	downloadedIntent = new Intent();
					downloadedIntent.setAction("com.torvira.song.boruto.AudioCache.broadcast.DOWNLOADED");
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra("com.torvira.song.boruto.extra.FROM_URI", remoteFileName);
					downloadedIntent.putExtra("com.torvira.song.boruto.extra.TO_PATH", localFileName);
					downloadedIntent.putExtra("com.torvira.song.boruto.extra.AUTOPLAY", autoPlay);
					sendBroadcast(downloadedIntent);
				}
	    } else if ("com.torvira.song.boruto.FileDownloader.broadcast.CANCELLED".equals(action)) {
	    	String	remoteFileName = intent.getStringExtra("com.torvira.song.boruto.extra.FROM_URI");
				if ((remoteFileName != null) && (remoteFileName.length() > 0) && cache.contains(remoteFileName)) {
					// Mark the item as cancelled:
					cache.setStatus(remoteFileName, CacheItem.ItemStatus.CANCELLED);
				}
	    } else if ("com.torvira.song.boruto.FileDownloader.broadcast.ERROR".equals(action)) {
	    	String	remoteFileName = intent.getStringExtra("com.torvira.song.boruto.extra.FROM_URI");

				if ((remoteFileName != null) && (remoteFileName.length() > 0) && cache.contains(remoteFileName)) {
					// Set the item status:
					cache.setStatus(remoteFileName, CacheItem.ItemStatus.ERROR);
					
					// Pass on the proper error notification:
		    	String	message = intent.getStringExtra("com.torvira.song.boruto.extra.ERROR_MESSAGE");
		    	if ((message != null) && (message.length() > 0)) {
		    		Intent	errorIntent = new Intent();
		    		errorIntent.setAction("com.torvira.song.boruto.AudioCache.broadcast.ERROR");
		    		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		errorIntent.putExtra("com.torvira.song.boruto.extra.ERROR_MESSAGE", message);
		    		errorIntent.putExtra("com.torvira.song.boruto.extra.FILE", remoteFileName);
		    		sendBroadcast(errorIntent);
		    	} else {
		    		// Without a message, the generic ERROR broadcast goes out with an empty FILE
		    		// extra.
		    		broadcastError();
		    	}
				}
			}
		}
	}

	/******************************** AudioCacheSaver broadcast receiver class ***************************/
	
	/** Class for monitoring when cache saving has completed. Once a save has ended, a pending cache 
	 * load, if any, is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/** Called when a broadcast with the right filters is received.
		 *  
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
	    public void onReceive(Context context, Intent intent) {
			String	action = intent.getAction();
			
			if ("com.torvira.song.boruto.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Upon file saving completion, broadcast this information to outer listeners:
				String	fileName = intent.getStringExtra("com.torvira.song.boruto.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName)) {
					// Dispatch a notification about the operation completion:
					Intent	savedIntent = new Intent();
					savedIntent.setAction("com.torvira.song.boruto.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.torvira.song.boruto.extra.FILENAME", fileName);
					sendBroadcast(savedIntent);
					
					// Clearing savingFileName lets a later save to the same file be started.
					saving = false;
					savingFileName = "";
					
					// If we were waiting for the cache being saved before loading another one, start the load now:
					if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
	    } else if ("com.torvira.song.boruto.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	    	String	fileName = intent.getStringExtra("com.torvira.song.boruto.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName)) {
					// Broadcast the cancellation, so that UI listeners can update themselves properly:
					broadcastCancelled(fileName);

					// A cancelled save still frees the save slot and lets a pending switch go on.
					// The loaded cache then replaces the current one without it having been saved.
					saving = false;
					savingFileName = "";
					
					// If we were waiting for the cache being saved before loading another one, start the load now:
					if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
	    } else if ("com.torvira.song.boruto.AudioCacheSaver.broadcast.ERROR".equals(action)) {
    		String	fileName = intent.getStringExtra("com.torvira.song.boruto.extra.FILENAME");

				if ((fileName != null) && fileName.equals(savingFileName)) {
    			// Pass on the proper error notification:
    			broadcastError();

					// A failed save is handled like a cancelled one, so a pending switch is not
					// left waiting.
					saving = false;
					savingFileName = "";
					
					// If we were waiting for the cache being saved before loading another one, start the load now:
					if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/******************************** AudioCacheLoader broadcast receiver class **************************/
	
	/** Class for monitoring when cache loading has completed. A loaded cache replaces the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/** Called when a broadcast with the right filters is received.
		 *  
		 * @param context The local Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
	    public void onReceive(Context context, Intent intent) {
			String	action = intent.getAction();
			
			if ("com.torvira.song.boruto.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Upon file loading completion, broadcast this information to outer listeners:
				String	fileName = intent.getStringExtra("com.torvira.song.boruto.extra.FILENAME");
				// Only the result for the file currently being loaded is applied. Broadcasts for
				// loads that were superseded are ignored.
				if ((fileName != null) && fileName.equals(loadingFileName)) {
					// loadedFileName is the file that switchCache and onDestroy save back to, so
					// it must follow the cache that is now in use.
					loadedFileName = fileName;
					// Replace the cache with the loaded one:
					cache = (AudioCacheMap) intent.getParcelableExtra("com.torvira.song.boruto.extra.AUDIO_CACHE");

					// If this was the pending load, clear it:
					if (fileName.equals(pendingLoadFileName)) {
						pendingLoadFileName = "";
					}
					
					// Now that we have the cache, cascade listener so we know when the cache changes.
					// NOTE: we must do this AFTER the cache instance has been built!!!
					cache.setListener(new CacheListener() {
	
						@Override
						public void onStatusChanged(String fileName, ItemStatus newStatus) {
							// Pass on the status change notification to potential listeners:
							broadcastStatus(fileName, newStatus);
							
							// In case we are holding other listeners, transfer the notification to them:
							if (listener != null) {
								listener.onStatusChanged(fileName, newStatus);
								}
							}
						});
					
					// Dispatch a notification about the operation completion:
					Intent	loadedIntent = new Intent();
					loadedIntent.setAction("com.torvira.song.boruto.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.torvira.song.boruto.extra.FILENAME", fileName);
					sendBroadcast(loadedIntent);
					
					loading = false;
					loadingFileName = "";
				}
	    } else if ("com.torvira.song.boruto.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	    	String	fileName = intent.getStringExtra("com.torvira.song.boruto.extra.FILENAME");
				// On cancel or error the previous cache and loadedFileName stay in use.
				if ((fileName != null) && fileName.equals(loadingFileName)) {
					// Send a cancelled intent to outer listeners:
	    		broadcastCancelled(fileName);
					
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.torvira.song.boruto.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	    	String	fileName = intent.getStringExtra("com.torvira.song.boruto.extra.FILENAME");
				if ((fileName != null) && fileName.equals(loadingFileName)) {
	    		
	    		// Pass on the proper error notification:
	    		broadcastError();

					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

}
