package com.torvira.song.boruto;

/** The cache record of one remote file: its status, download progress, whether it has been
 * downloaded, and the local path it is (or will be) saved to.
 */
public class CacheItem {

	/** The states a cached item goes through. */
	public enum ItemStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	ItemStatus	status = ItemStatus.NONE;
	int	progress;
	boolean	downloaded;
	String	targetPath = "";

	/** @return CacheItem A new item for a file the cache does not know: NONE, not downloaded, no path. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
