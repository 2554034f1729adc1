package com.torvira.song.boruto;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** Service that reads the AudioCacheMap saved by AudioCacheSaver in the file FILENAME, then
 * broadcasts com.torvira.song.boruto.AudioCacheLoader.broadcast.LOADED with the map in AUDIO_CACHE,
 * or CANCELLED (the service was stopped during the load) or ERROR, with FILENAME (category DEFAULT).
 */
public class AudioCacheLoader extends IntentService {

	/** Set when the service is stopped while a load runs; the load is then dropped. */
	private volatile boolean	stopped;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String	fileName = intent.getStringExtra("com.torvira.song.boruto.extra.FILENAME");
		Intent	result = new Intent();
		try {
			DataInputStream	in = new DataInputStream(new BufferedInputStream(new AtomicFile(getFileStreamPath(fileName)).openRead()));
			try {
				result.putExtra("com.torvira.song.boruto.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
				result.setAction(stopped ? "com.torvira.song.boruto.AudioCacheLoader.broadcast.CANCELLED"
						: "com.torvira.song.boruto.AudioCacheLoader.broadcast.LOADED");
			} finally {
				in.close();
			}
		} catch (IOException | IllegalArgumentException e) {
			// A missing or unreadable file (IllegalArgumentException: an unknown status name).
			result.setAction("com.torvira.song.boruto.AudioCacheLoader.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.torvira.song.boruto.extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
