package com.torvira.song.boruto;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths off the main thread, then tells the callback (on the main
 * thread) whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	/** Told the outcome of the deletion. */
	public interface DeleteCallback {
		void onDeleteFinished(boolean deleteSuccess);
	}

	private final DeleteCallback	callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean	success = true;
		for (String path : paths) {
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean deleteSuccess) {
		callback.onDeleteFinished(deleteSuccess);
	}
}
