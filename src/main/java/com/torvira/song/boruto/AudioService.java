/*
 * Runs a single MediaPlayer for started-service intents: onStartCommand maps each action onto
 * play, start, pause or stop, and the player's callbacks carry playback on. setState is the only
 * place the state changes, and it broadcasts each change.
 */
package com.torvira.song.boruto;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one AudioItem at a time with MediaPlayer. Each state change is broadcast as STATE_CHANGED
 * with the state's name (STATE) and the item (CURRENT_ITEM).
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	/** Plays CURRENT_ITEM from its beginning. */
	static final String ACTION_PLAY = "com.torvira.song.boruto.action.PLAY";
	/** Resumes the paused item; when nothing is paused, plays CURRENT_ITEM. */
	static final String ACTION_RESUME = "com.torvira.song.boruto.action.RESUME";
	static final String ACTION_PAUSE = "com.torvira.song.boruto.action.PAUSE";
	static final String ACTION_STOP = "com.torvira.song.boruto.action.STOP";
	static final String BROADCAST_STATE_CHANGED = "com.torvira.song.boruto.broadcast.STATE_CHANGED";
	static final String EXTRA_STATE = "com.torvira.song.boruto.extra.STATE";
	static final String EXTRA_CURRENT_ITEM = "com.torvira.song.boruto.extra.CURRENT_ITEM";
	/** The track type of a track shipped in the app's assets; any other type is a URL. */
	static final String TRACK_TYPE_FILE = "file";

	private MediaPlayer player;
	/**
	 * Last item given to play; stop does not clear it, so the Stopped broadcast still carries it.
	 */
	private AudioItem currentItem;
	private State state = State.Stopped;


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// RESUME while Stopped, Preparing or Playing takes this branch and restarts CURRENT_ITEM
		// from its beginning.
		if (ACTION_PLAY.equals(action) || (ACTION_RESUME.equals(action) && state != State.Paused))
		{
			play((AudioItem) intent.getParcelableExtra(EXTRA_CURRENT_ITEM));
		}
		else if (ACTION_RESUME.equals(action))
		{
			// Only reached in Paused, which is set just after pausing a live player, so player is
			// not null here.
			player.start();
			setState(State.Playing);
		}
		else if (ACTION_PAUSE.equals(action) && state == State.Playing)
		{
			player.pause();
			setState(State.Paused);
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		return START_NOT_STICKY;
	}


	private void play(AudioItem item)
	{
		// Releasing first means a PLAY during playback replaces the old player instead of leaving
		// two.
		release();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (TRACK_TYPE_FILE.equals(item.trackType))
			{
				// An asset is read through a descriptor with its offset and length; the descriptor
				// is closed once setDataSource returns.
				try (AssetFileDescriptor afd = getAssets().openFd(item.url))
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			}
			else
			{
				player.setDataSource(item.url);
			}
			setState(State.Preparing);
			player.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// A source that cannot be opened ends the service with a Stopped broadcast.
			stop();
		}
	}


	private void stop()
	{
		release();
		setState(State.Stopped);
		stopSelf();
	}


	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}


	private void setState(State newState)
	{
		state = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATE, newState.name());
		// Null until play has run, for example when STOP is the first command.
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		sendBroadcast(intent);
	}


	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(State.Playing);
	}


	@Override
	public void onCompletion(MediaPlayer mp)
	{
		stop();
	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		stop();
		// True marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}


	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
