package com.torvira.song.boruto;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvira.song.boruto.CacheItem.ItemStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The audio cache: a CacheItem for each remote file, kept by the file's URL. Files are saved in
 * the cache directory that AudioCacheService sets. The map is written and read in one plain format
 * (writeTo / readFrom), used both for the saved cache file and for parcels.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/** Stands for "no cache built yet". */
	public static final AudioCacheMap	EMPTY = new AudioCacheMap();

	/** The app's directory for downloaded files, set by AudioCacheService (the map has no Context). */
	private static String	cacheDirectory = "";

	private final Map<String, CacheItem>	items = new LinkedHashMap<String, CacheItem>();

	/** Not saved or parcelled: each holder of the map sets its own. */
	private CacheListener	listener;

	static void setCacheDirectory(String directory) {
		cacheDirectory = directory;
	}

	/** @return CacheItem The item for the key, added when the key is new. */
	private CacheItem itemFor(String cacheItemKey) {
		CacheItem	item = items.get(cacheItemKey);
		if (item == null) {
			item = CacheItem.empty();
			items.put(cacheItemKey, item);
		}
		return item;
	}

	@Override
	public boolean contains(String cacheItemKey) {
		return items.containsKey(cacheItemKey);
	}

	@Override
	public boolean isCached(String cacheItemKey) {
		return getItem(cacheItemKey).downloaded;
	}

	@Override
	public void setProgress(String cacheItemKey, int progress) {
		itemFor(cacheItemKey).progress = progress;
	}

	@Override
	public void setItemProgressStatus(String cacheItemKey, int progress, ItemStatus status) {
		setProgress(cacheItemKey, progress);
		setStatus(cacheItemKey, status);
	}

	@Override
	public void setStatus(String cacheItemKey, ItemStatus status) {
		CacheItem	item = itemFor(cacheItemKey);
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(cacheItemKey, status);
			}
		}
	}

	@Override
	public ItemStatus getStatus(String cacheItemKey) {
		return getItem(cacheItemKey).status;
	}

	@Override
	public void setDownloaded(String cacheItemKey, boolean downloaded) {
		itemFor(cacheItemKey).downloaded = downloaded;
	}

	@Override
	public void setPath(String cacheItemKey, String targetPath) {
		itemFor(cacheItemKey).targetPath = targetPath;
	}

	@Override
	public String getTargetPath(String cacheItemKey) {
		return getItem(cacheItemKey).targetPath;
	}

	@Override
	public String getCacheDirectory() {
		return cacheDirectory;
	}

	/** The URL's hash tells apart files of the same name from different places; the last part of
	 * the URL (in safe characters) keeps the file's extension.
	 */
	@Override
	public String getOutputName(String remoteURL) {
		String	name = remoteURL.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(remoteURL.hashCode()) + "_" + name;
	}

	@Override
	public String makeTargetPath(String remoteURL) {
		return new File(getCacheDirectory(), getOutputName(remoteURL)).getPath();
	}

	@Override
	public CacheItem getItem(String cacheItemKey) {
		CacheItem	item = items.get(cacheItemKey);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public void setListener(CacheListener cacheListener) {
		listener = cacheListener;
	}

	/** Writes the items: their count, then key, status name, progress, downloaded flag and path of each. */
	void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem	item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.targetPath);
		}
	}

	/** Reads back a map written by writeTo. */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap	map = new AudioCacheMap();
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem	item = map.itemFor(in.readUTF());
			item.status = ItemStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.downloaded = in.readBoolean();
			item.targetPath = in.readUTF();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream	bytes = new ByteArrayOutputStream();
		try {
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			// A ByteArrayOutputStream does not fail.
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap>	CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
