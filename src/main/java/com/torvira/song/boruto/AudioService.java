package com.torvira.song.boruto;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays audio items. (Being written: this holds only the states that InterstitialHelperBase reads.)
 */
public class AudioService extends Service
{
	public enum State
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
