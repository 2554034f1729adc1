/*
 * Drives the audio screen Audio264004 through a full round with AudioCacheService. A one-track
 * playlist saved beforehand points at a loopback server, and the long-press menu downloads the
 * track. Playback then switches to the local file, and a second screen instance finds the download
 * through the reloaded cache index before deleting it. The service instance is shared because
 * AppStart binds it before any screen is built. AppStart.runStartedServices stands in for the host
 * after every step that starts services.
 */
package com.torvira.song.boruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** An audio screen reaches AudioCacheService: its long-press menu, the local copy played, the index kept. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheJoinTest
{
	/**
	 * Prefix of each extra name that the cache service's broadcasts carry.
	 */
	private static final String EXTRA = "com.torvira.song.boruto.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Started inside the test and stopped after it.
	 */
	private HttpServer server;


	@After
	public void tearDown()
	{
		server.stop(0);
	}


	/** Long-presses the first track, checks that its menu offers just the item with the title, and picks it. */
	private static void choose(AudioActivity screen, String title)
	{
		ListView list = screen.findViewById(R.id.track_list);
		// Only the first row is pressed; the playlist holds one track.
		list.getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, menu.getListView().getAdapter().getCount());
		assertEquals(title, ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
		shadowOf(menu).clickOnItem(0);
	}


	/** The last broadcast with the action. */
	private Intent last(String action)
	{
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			// Keeps the latest match, so a later broadcast of the same action wins; the result is
			// null when none was sent.
			found = action.equals(intent.getAction()) ? intent : found;
		}
		return found;
	}


	@Test
	public void screenDownloadsPlaysTheCopyKeepsTheIndexAndDeletes() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// Four bytes, declared up front, under an audio content type, so the download goes
			// through and leaves a file.
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write(new byte[] {'R', 'I', 'F', 'F'});
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav";
		Playlist playlist = new Playlist("Audio264004", "Songs");
		playlist.tracks.add(new AudioItem(url, "Song", null, "url"));
		// The file name matches the screen class built below, and the playlist is written before
		// that screen starts.
		new Playlist.PlaylistLoader(playlist).save(app, "Audio264004.playlist");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// AsyncTasks run inline on the calling thread, so their work is done before the next step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// Bound before the screen is built, so the screen's bindService gets this instance, the
		// same one runStartedServices hands started intents to.
		AudioCacheService cache = AppStart.bindable(AudioCacheService.class);
		ActivityController<Audio264004> screen = Robolectric.buildActivity(Audio264004.class).setup();
		AppStart.runStartedServices();
		choose(screen.get(), "Download");
		AppStart.runStartedServices();
		// The copy's location comes from the URL; the file being there shows that the download
		// finished.
		String path = cache.getTargetPath(url);
		assertTrue(new File(path).exists());
		Intent state = last(AudioService.BROADCAST_STATE_CHANGED);
		assertEquals("Playing", state.getStringExtra(AudioService.EXTRA_STATE));
		// Playback moved to the local copy: the current item's url is the file path, not the
		// server URL.
		assertEquals(path, ((AudioItem) state.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).url);

		screen.destroy();
		AppStart.runStartedServices();
		screen = Robolectric.buildActivity(Audio264004.class).setup();
		AppStart.runStartedServices();
		// The new screen's round reloads the index from this file name, and the URL is still known
		// as cached afterwards.
		assertEquals("com.torvira.song.boruto_cache.dat",
			last("com.torvira.song.boruto.AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(cache.isCached(url));

		choose(screen.get(), "Delete download");
		AppStart.runStartedServices();
		assertEquals(path, last("com.torvira.song.boruto.AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());

		// A queued download offers nothing: it can't be cancelled yet, and Download would queue it twice
		cache.setStatus(url, CacheItem.ItemStatus.QUEUED);
		assertFalse(((ListView) screen.get().findViewById(R.id.track_list)).getChildAt(0).performLongClick());
	}
}
