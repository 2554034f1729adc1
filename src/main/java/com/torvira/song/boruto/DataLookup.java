package com.torvira.song.boruto;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads one track's tags with MediaMetadataRetriever in the background and hands what it found to
 * a DataCallback on the main thread. A failed lookup calls onStatus with a message and code -1 (the
 * track could not be opened) or -3 (its tags could not be read), then onResult with null.
 */
final class DataLookup extends AsyncTask<Void, Void, LookupResult>
{
	interface DataCallback
	{
		void onResult(LookupResult result);

		void onStatus(String message, int code);
	}

	private static final int[] KEYS = {
		MediaMetadataRetriever.METADATA_KEY_TITLE,
		MediaMetadataRetriever.METADATA_KEY_ARTIST,
		MediaMetadataRetriever.METADATA_KEY_ALBUM,
		MediaMetadataRetriever.METADATA_KEY_YEAR,
		MediaMetadataRetriever.METADATA_KEY_GENRE,
		MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST};

	private final Context context;
	private final AudioItem item;
	private final DataCallback callback;
	private String message;
	private int code;


	DataLookup(Context context, AudioItem item, DataCallback callback)
	{
		this.context = context.getApplicationContext();
		this.item = item;
		this.callback = callback;
	}


	@Override
	protected LookupResult doInBackground(Void... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			code = -1;
			if (AudioService.TRACK_TYPE_FILE.equals(item.trackType))
			{
				try (AssetFileDescriptor afd = context.getAssets().openFd(item.url))
				{
					retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			}
			else
			{
				retriever.setDataSource(item.url, new HashMap<String, String>());
			}
			code = -3;
			String[] tags = new String[KEYS.length];
			boolean found = false;
			for (int i = 0; i < KEYS.length; i++)
			{
				tags[i] = retriever.extractMetadata(KEYS[i]);
				found |= tags[i] != null;
			}
			// A track with none of the tags gives a result without track info.
			return new LookupResult(found ? new TrackInfo(tags[0], tags[1], tags[2], tags[3], tags[4], tags[5]) : null);
		}
		catch (IOException | RuntimeException e)
		{
			message = item.url + ": " + e;
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}


	@Override
	protected void onPostExecute(LookupResult result)
	{
		if (result == null)
		{
			callback.onStatus(message, code);
		}
		callback.onResult(result);
	}
}
