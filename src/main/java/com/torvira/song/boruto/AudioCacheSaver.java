package com.torvira.song.boruto;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Service that writes the AudioCacheMap in AUDIO_CACHE to the file FILENAME in the app's files
 * directory, then broadcasts com.torvira.song.boruto.AudioCacheSaver.broadcast.SAVED, or CANCELLED
 * (the service was stopped during the save) or ERROR, with FILENAME (category DEFAULT).
 */
public class AudioCacheSaver extends IntentService {

	/** Set when the service is stopped while a save runs; the save is then dropped. */
	private volatile boolean	stopped;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String	fileName = intent.getStringExtra("com.torvira.song.boruto.extra.FILENAME");
		AudioCacheMap	cache = intent.getParcelableExtra("com.torvira.song.boruto.extra.AUDIO_CACHE");
		// AtomicFile keeps the previous file until the new one is complete.
		AtomicFile	file = new AtomicFile(getFileStreamPath(fileName));
		FileOutputStream	stream = null;
		String	event = "SAVED";
		try {
			stream = file.startWrite();
			DataOutputStream	out = new DataOutputStream(new BufferedOutputStream(stream));
			cache.writeTo(out);
			out.flush();
			if (stopped) {
				file.failWrite(stream);
				event = "CANCELLED";
			} else {
				file.finishWrite(stream);
			}
		} catch (IOException e) {
			if (stream != null) {
				file.failWrite(stream);
			}
			event = "ERROR";
		}

		Intent	result = new Intent("com.torvira.song.boruto.AudioCacheSaver.broadcast." + event);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.torvira.song.boruto.extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
