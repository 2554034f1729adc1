package com.torvira.song.boruto;

import com.torvira.song.boruto.CacheItem.ItemStatus;

/** A cache of remote files, kept by the URL of each file (the item key). */
public interface CacheStore {

	/** @return boolean Whether the cache has an item for the key. */
	boolean contains(String cacheItemKey);

	/** @return boolean Whether the item's file has been downloaded. */
	boolean isCached(String cacheItemKey);

	void setProgress(String cacheItemKey, int progress);

	void setItemProgressStatus(String cacheItemKey, int progress, ItemStatus status);

	/** Sets the status of the item, adding the item when the key is new. */
	void setStatus(String cacheItemKey, ItemStatus status);

	/** @return ItemStatus The item's status, NONE for an unknown key. */
	ItemStatus getStatus(String cacheItemKey);

	void setDownloaded(String cacheItemKey, boolean downloaded);

	void setPath(String cacheItemKey, String targetPath);

	/** @return String The local path of the item's file, "" when none is set. */
	String getTargetPath(String cacheItemKey);

	/** @return String The directory where the downloaded files are kept. */
	String getCacheDirectory();

	/** @return String The local file name for the remote file. */
	String getOutputName(String remoteURL);

	/** @return String The local path, in the cache directory, for the remote file. */
	String makeTargetPath(String remoteURL);

	/** @return CacheItem The item for the key, or CacheItem.empty() for an unknown key. */
	CacheItem getItem(String cacheItemKey);

	/** Sets the one listener told about status changes (null for none). */
	void setListener(CacheListener cacheListener);
}
