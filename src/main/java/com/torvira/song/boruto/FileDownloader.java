package com.torvira.song.boruto;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/** Service that downloads the file at FROM_URI to TO_PATH, one file at a time, sending ACCEPT_HEADER
 * as the Accept header and refusing responses whose content type is in UNACCEPTABLE_MIME_TYPES.
 * A CANCEL action with the FROM_URI of the running download stops it.<br><br>
 * 
 * Broadcasts com.torvira.song.boruto.FileDownloader.broadcast.DOWNLOADING / DOWNLOADED / CANCELLED /
 * ERROR (category DEFAULT) with the extras FROM_URI, TO_PATH and AUTOPLAY of the request, plus
 * ERROR_MESSAGE on ERROR.
 */
public class FileDownloader extends IntentService {

	private static final String	ACTION_CANCEL = "com.torvira.song.boruto.FileDownloader.action.CANCEL";

	/** The URL being downloaded, null between downloads. */
	private volatile String	currentUri;
	private volatile boolean	cancelRequested;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Downloads run on the worker thread, so a cancel request is marked here while one runs. The
		// request is still queued (and ignored there), so that the service stops once it is reached.
		if (ACTION_CANCEL.equals(intent.getAction()) && (currentUri != null)
				&& currentUri.equals(intent.getStringExtra("com.torvira.song.boruto.extra.FROM_URI"))) {
			cancelRequested = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String	fromUri = intent.getStringExtra("com.torvira.song.boruto.extra.FROM_URI");
		String	toPath = intent.getStringExtra("com.torvira.song.boruto.extra.TO_PATH");
		ArrayList<String>	unacceptable = intent.getStringArrayListExtra("com.torvira.song.boruto.extra.UNACCEPTABLE_MIME_TYPES");
		// The file is written beside its target and renamed once complete, so that TO_PATH never
		// holds a partial file.
		File	partFile = new File(toPath + ".part");
		String	errorMessage = null;

		cancelRequested = false;
		currentUri = fromUri;
		broadcast("DOWNLOADING", intent, null);
		HttpURLConnection	connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String	accept = intent.getStringExtra("com.torvira.song.boruto.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			String	type = connection.getContentType();
			if ((type != null) && (unacceptable != null)
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				errorMessage = "Unacceptable content type " + type + " from " + fromUri;
			} else {
				copy(connection.getInputStream(), partFile);
				if (!cancelRequested && !partFile.renameTo(new File(toPath))) {
					errorMessage = "Unable to write " + toPath;
				}
			}
		} catch (IOException e) {
			errorMessage = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			currentUri = null;
		}

		if ((errorMessage != null) || cancelRequested) {
			partFile.delete();
			broadcast((errorMessage != null) ? "ERROR" : "CANCELLED", intent, errorMessage);
		} else {
			broadcast("DOWNLOADED", intent, null);
		}
	}

	/** Copies the stream into the file, stopping early when a cancel is requested. */
	private void copy(InputStream in, File file) throws IOException {
		OutputStream	out = new FileOutputStream(file);
		try {
			byte[]	buffer = new byte[8192];
			int	count;
			while (!cancelRequested && ((count = in.read(buffer)) != -1)) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	private void broadcast(String event, Intent request, String errorMessage) {
		Intent	intent = new Intent("com.torvira.song.boruto.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvira.song.boruto.extra.FROM_URI", request.getStringExtra("com.torvira.song.boruto.extra.FROM_URI"));
		intent.putExtra("com.torvira.song.boruto.extra.TO_PATH", request.getStringExtra("com.torvira.song.boruto.extra.TO_PATH"));
		intent.putExtra("com.torvira.song.boruto.extra.AUTOPLAY", request.getBooleanExtra("com.torvira.song.boruto.extra.AUTOPLAY", false));
		if (errorMessage != null) {
			intent.putExtra("com.torvira.song.boruto.extra.ERROR_MESSAGE", errorMessage);
		}
		sendBroadcast(intent);
	}
}
