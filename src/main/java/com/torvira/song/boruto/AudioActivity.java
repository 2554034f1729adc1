package com.torvira.song.boruto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * What the audio screens share. A screen asks its own PlaylistManager to LOAD its saved playlist;
 * when that is not loaded, it sets a seed playlist as current and has it EXPANDed from the screen's
 * string arrays, saved after expanding. The tracks are listed; a tap plays one through AudioService,
 * the buttons resume, pause and stop it. The info button looks up the selected track with DataLookup:
 * dialog 3 waits for it, then the screen's own helpers fill its fields and show dialog 2.
 */
abstract class AudioActivity extends Activity
	implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/** The prefix of most managers' actions, broadcasts and extras. */
	static final String ROOT = "com.torvira.song.boruto";

	private final String managerName;
	private final String extraPrefix;
	private final Class<?> manager;
	/** The screen's title, files, titles, descriptions and track types resource ids. */
	private final int[] resources;
	/** The track last tapped: played by the play button, looked up by the info button. */
	AudioItem selectedItem;
	private ListView trackList;
	private TextView trackLine;
	private View lookupProgress;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String event = intent.getAction().substring(managerName.length() + ".broadcast.".length());
			if ("PLAYLIST_NOT_LOADED".equals(event))
			{
				setPlaylist(new Playlist(AudioActivity.this.getClass().getSimpleName(), getString(resources[0])));
				startService(managerIntent("EXPAND")
					.putExtra(extraPrefix + "FILES_RES_ID", resources[1])
					.putExtra(extraPrefix + "TITLES_RES_ID", resources[2])
					.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", resources[3])
					.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", resources[4])
					.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
			}
			else if ("ERROR".equals(event))
			{
				Toast.makeText(context, getString(R.string.playlist_error, intent.getStringExtra(extraPrefix + "STATUS")),
					Toast.LENGTH_LONG).show();
			}
			else
			{
				ArrayList<String> titles = new ArrayList<String>();
				for (AudioItem track : getPlaylist().tracks)
				{
					titles.add(track.title);
				}
				trackList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, titles));
			}
		}
	};


	/**
	 * @param root the prefix of the manager's actions, broadcasts and extras
	 * @param resources the title, files, titles, descriptions and track types resource ids
	 */
	AudioActivity(Class<?> manager, String root, int... resources)
	{
		this.manager = manager;
		this.resources = resources;
		managerName = root + "." + manager.getSimpleName().replace('_', '.');
		extraPrefix = root + ".PlaylistManager.extra.";
	}


	/** The manager's current playlist. */
	abstract Playlist getPlaylist();

	abstract void setPlaylist(Playlist playlist);

	/** The screen's own callback for the lookup of the item. */
	abstract DataLookup.DataCallback lookupCallback(AudioItem item);

	/** The screen's track fields, shown in dialog 2 and on the screen. */
	abstract CharSequence trackInfoText();


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_main);
		((TextView) findViewById(R.id.audio_title)).setText(resources[0]);
		trackLine = (TextView) findViewById(R.id.track_line);
		lookupProgress = findViewById(R.id.lookup_progress);
		trackList = (ListView) findViewById(R.id.track_list);
		trackList.setOnItemClickListener(this);
		for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.info})
		{
			findViewById(id).setOnClickListener(this);
		}

		IntentFilter filter = new IntentFilter();
		for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"})
		{
			filter.addAction(managerName + ".broadcast." + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(playlistReceiver, filter);
		}
		startService(managerIntent("LOAD"));
	}


	@Override
	protected void onDestroy()
	{
		unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}


	private Intent managerIntent(String action)
	{
		return new Intent(this, manager).setAction(managerName + ".action." + action)
			.putExtra(extraPrefix + "FILENAME", getClass().getSimpleName() + ".playlist");
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		play(getPlaylist().tracks.get(position));
	}


	@Override
	public void onClick(View view)
	{
		if (selectedItem == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.info)
		{
			lookupProgress.setVisibility(View.VISIBLE);
			showDialog(3);
			new DataLookup(this, selectedItem, lookupCallback(selectedItem)).execute();
		}
		else
		{
			audioService(id == R.id.play ? AudioService.ACTION_RESUME
				: id == R.id.pause ? AudioService.ACTION_PAUSE : AudioService.ACTION_STOP);
		}
	}


	/** Plays the item from its beginning. */
	final void play(AudioItem item)
	{
		selectedItem = item;
		audioService(AudioService.ACTION_PLAY);
	}


	final void audioService(String action)
	{
		startService(new Intent(this, AudioService.class).setAction(action)
			.putExtra(AudioService.EXTRA_CURRENT_ITEM, selectedItem));
	}


	/**
	 * Ends a lookup: the track info goes to withInfo; noInfo runs when the track has none, failed
	 * when the lookup failed.
	 */
	final void deliver(LookupResult result, TrackInfoCallback withInfo, Runnable noInfo, Runnable failed)
	{
		resetDisplay(this);
		if (result == null)
		{
			failed.run();
		}
		else if (result.trackInfo == null)
		{
			noInfo.run();
		}
		else
		{
			withInfo.onTrackInfo(result.trackInfo);
		}
	}


	/** Clears the track fields shown on the screen. */
	static void clearTrackInfo(AudioActivity activity)
	{
		activity.trackLine.setText("");
	}


	/** Shows the screen's track fields on the screen. */
	static void showTrackInfo(AudioActivity activity)
	{
		activity.trackLine.setText(activity.trackInfoText());
	}


	/** Back to the idle display: no lookup in progress. */
	static void resetDisplay(AudioActivity activity)
	{
		activity.lookupProgress.setVisibility(View.GONE);
	}


	/** One "label: value" line for each value that is not empty. */
	final CharSequence fields(int[] labels, String... values)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < labels.length; i++)
		{
			if (values[i] != null && values[i].length() > 0)
			{
				text.append(text.length() > 0 ? "\n" : "").append(getString(labels[i])).append(": ").append(values[i]);
			}
		}
		return text;
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.waiting_for_track_info));
			return dialog;
		}
		if (id == 2)
		{
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText())
				.setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if (id == 2)
		{
			((AlertDialog) dialog).setMessage(trackInfoText());
		}
	}
}
