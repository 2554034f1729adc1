package com.torvira.song.boruto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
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
 * The screen loads AudioCacheService's index when it opens and saves it when it closes; a long press
 * on a track downloads it, cancels its download or deletes its copy, and a tap on a cached track
 * plays the copy.
 */
abstract class AudioActivity extends Activity
	implements View.OnClickListener, AdapterView.OnItemClickListener, ServiceConnection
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
	/** The bound cache service, null until it is connected. */
	private AudioCacheService cache;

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

	/** Plays the local copy of a track downloaded or found in the cache with AUTOPLAY; toasts errors. */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().endsWith(".ERROR"))
			{
				// A failed delete or download tells its message in ERROR_MESSAGE; other errors carry an empty FILE
				String message = intent.hasExtra(ROOT + ".extra.ERROR_MESSAGE")
					? intent.getStringExtra(ROOT + ".extra.ERROR_MESSAGE") : intent.getStringExtra(ROOT + ".extra.FILE");
				if (!TextUtils.isEmpty(message))
				{
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			}
			else if (intent.getBooleanExtra(ROOT + ".extra.AUTOPLAY", false))
			{
				for (AudioItem track : getPlaylist().tracks)
				{
					if (track.url.equals(intent.getStringExtra(ROOT + ".extra.FROM_URI")))
					{
						// The copy keeps the track's type, not "file": AudioService plays its url, the path
						play(new AudioItem(intent.getStringExtra(ROOT + ".extra.TO_PATH"), track.title, track.description,
							track.trackType));
					}
				}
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
		registerForContextMenu(trackList);
		for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.info})
		{
			findViewById(id).setOnClickListener(this);
		}

		register(playlistReceiver, managerName, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR");
		register(cacheReceiver, ROOT + ".AudioCache", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR");
		startService(managerIntent("LOAD"));
		startService(cacheIntent("LOAD_CACHE"));
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
	}


	@Override
	protected void onDestroy()
	{
		unregisterReceiver(playlistReceiver);
		unregisterReceiver(cacheReceiver);
		startService(cacheIntent("SAVE_CACHE"));
		unbindService(this);
		super.onDestroy();
	}


	/** Registers the receiver, not exported, for the sender's broadcasts of the given events. */
	private void register(BroadcastReceiver receiver, String sender, String... events)
	{
		IntentFilter filter = new IntentFilter();
		for (String event : events)
		{
			filter.addAction(sender + ".broadcast." + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}


	/** With no FILENAME, the cache's index is the service's default file, shared by the screens. */
	private Intent cacheIntent(String action)
	{
		return new Intent(this, AudioCacheService.class).setAction(ROOT + ".AudioCache.action." + action);
	}


	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		cache = ((LocalBinder<AudioCacheService>) binder).getService();
	}


	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		cache = null;
	}


	private Intent managerIntent(String action)
	{
		return new Intent(this, manager).setAction(managerName + ".action." + action)
			.putExtra(extraPrefix + "FILENAME", getClass().getSimpleName() + ".playlist");
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		AudioItem track = getPlaylist().tracks.get(position);
		if (cache != null && cache.isCached(track.url))
		{
			// ALREADY_IN_CACHE plays the copy (a missing copy is downloaded again, then played)
			cache.download(track.url, false, true);
		}
		else
		{
			play(track);
		}
	}


	/**
	 * Offers what the track's cache status allows; shipped tracks can't be downloaded. Each item's
	 * id is its title's.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (cache == null)
		{
			return;
		}
		AudioItem track = getPlaylist().tracks.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		CacheItem.ItemStatus status = cache.getStatus(track.url);
		if (status == CacheItem.ItemStatus.DOWNLOADING)
		{
			menu.add(0, R.string.cancel_download, 0, R.string.cancel_download);
		}
		else if (status == CacheItem.ItemStatus.QUEUED)
		{
			// Nothing: cancelDownload can't stop a queued download, and Download would queue the file twice.
		}
		else if (cache.isCached(track.url))
		{
			menu.add(0, R.string.delete_download, 0, R.string.delete_download);
		}
		else if (!AudioService.TRACK_TYPE_FILE.equals(track.trackType))
		{
			menu.add(0, R.string.download, 0, R.string.download);
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		String url = getPlaylist().tracks.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position).url;
		if (item.getItemId() == R.string.download)
		{
			cache.download(url, false, true);
		}
		else if (item.getItemId() == R.string.cancel_download)
		{
			cache.cancelDownload(url);
		}
		else
		{
			cache.deleteCache(url);
		}
		return true;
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
