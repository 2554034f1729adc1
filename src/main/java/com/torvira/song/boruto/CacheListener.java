package com.torvira.song.boruto;

import com.torvira.song.boruto.CacheItem.ItemStatus;

/** Callback told about each status change of a cached item. */
public interface CacheListener {

	/** @param fileName The key of the item: the URL of the remote file.
	 * @param newStatus The status the item now has.
	 */
	void onStatusChanged(String fileName, ItemStatus newStatus);
}
