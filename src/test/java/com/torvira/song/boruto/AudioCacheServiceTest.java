/*
 * Exercises AudioCacheService as a started service. Each test sends intents with actions under the
 * AudioCache.action prefix, and AppStart.runStartedServices runs the downloader, saver and loader
 * services that the service starts. Results are read from the broadcasts the application recorded
 * and from the service's own status queries. A loopback HTTP server serves a fixed nine-byte body,
 * picks its content type by path, counts requests and records the Accept header. It can also hold
 * a response open, so a download can be cancelled mid-transfer.
 */
package com.torvira.song.boruto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torvira.song.boruto.CacheItem.ItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService started with intents as the app does; the services it starts are run and their
 * broadcasts delivered; downloads come from a loopback HTTP server started here.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.torvira.song.boruto.extra.";
	/**
	 * Fixed body that each URL returns; tests compare the downloaded file with it byte for byte.
	 */
	private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

	private HttpServer server;
	private String baseUrl;
	private String acceptSeen;
	/**
	 * Counted on the server thread; tests read it only after the responses are complete.
	 */
	private int requests;
	/**
	 * requested opens once a /slow request has sent its headers; release lets that request finish.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	private Application app;
	private ServiceController<AudioCacheService> controller;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests++;
			acceptSeen = exchange.getRequestHeaders().getFirst("Accept");
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			// Only a path ending in .html is served as HTML; htmlResponseIsRefused relies on this.
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			// The headers are already sent, so the client sees a transfer that has started and
			// then stalls until release or five seconds pass.
			if (exchange.getRequestURI().getPath().startsWith("/slow")) {
				requested.countDown();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		app = RuntimeEnvironment.getApplication();
		// FileDeleteTask runs inline; its result is posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Created but not started: each test starts it through withIntent(...).startCommand, and
		// savedIndexLoadsIntoARestartedService replaces it with a fresh instance.
		controller = Robolectric.buildService(AudioCacheService.class).create();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Starts the service with the intent, then the host runs the services it starts, delivering broadcasts. */
	private void send(String action, String extra, Object value) throws Exception {
		Intent intent = new Intent("com.torvira.song.boruto.AudioCache.action." + action);
		// A Boolean value always goes under AUTOPLAY, whatever extra name is passed; any other
		// value is cast to String.
		if (value instanceof Boolean) {
			intent.putExtra(EXTRA + "AUTOPLAY", (Boolean) value);
		} else {
			intent.putExtra(EXTRA + extra, (String) value);
		}
		// The same controller, and so the same service instance, receives every send of a test,
		// each with startId 1.
		controller.withIntent(intent).startCommand(0, 1);
		AppStart.runStartedServices();
	}

	private void download(String url) throws Exception {
		Intent intent = new Intent("com.torvira.song.boruto.AudioCache.action.DOWNLOAD")
				.putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true);
		controller.withIntent(intent).startCommand(0, 1);
		AppStart.runStartedServices();
	}

	/** @return The last AudioCache broadcast with the action, or null. */
	private Intent broadcast(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Actions are compared in full, so FileDownloader broadcasts with the same suffix
			// never match.
			if (intent.getAction().equals("com.torvira.song.boruto.AudioCache.broadcast." + action)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void downloadThenAlreadyInCache() throws Exception {
		String url = baseUrl + "track.mp3";
		download(url);
		Intent downloaded = broadcast("DOWNLOADED");
		String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
		assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		// The request asked the server for audio only.
		assertEquals("audio/*", acceptSeen);
		assertEquals(ItemStatus.DOWNLOADED, controller.get().getStatus(url));
		assertEquals("DOWNLOADED", broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));

		send("DOWNLOAD", "FROM_URI", url);
		Intent already = broadcast("ALREADY_IN_CACHE");
		assertEquals(path, already.getStringExtra(EXTRA + "TO_PATH"));
		// The second DOWNLOAD was answered from the cache without another request.
		assertEquals(1, requests);
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		String url = baseUrl + "slow.mp3";
		// Started without running services, so the FileDownloader intent stays queued and can be
		// driven by hand.
		controller.withIntent(new Intent("com.torvira.song.boruto.AudioCache.action.DOWNLOAD")
				.putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 1);
		Intent started = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, started).create().get();
		// onHandleIntent blocks on the stalled response, so it runs on its own thread while the
		// main looper stays under the test's control.
		Thread worker = new Thread(() -> downloader.onHandleIntent(started));
		worker.start();
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		// Delivers the downloader's broadcasts so the service's status reads DOWNLOADING.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ItemStatus.DOWNLOADING, controller.get().getStatus(url));

		controller.get().cancelDownload(url);
		// The cancel intent reaches the downloader while its worker is still inside
		// onHandleIntent; the server is released only after that.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		release.countDown();
		worker.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ItemStatus.CANCELLED, controller.get().getStatus(url));
		// Nothing of the partial download is left in the cache directory.
		assertEquals(0, new File(controller.get().getCacheDirectory()).list().length);
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {
		String url = baseUrl + "track.mp3";
		download(url);
		String path = controller.get().getTargetPath(url);
		send("DELETE", "FROM_URI", url);
		assertEquals(path, broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(controller.get().isCached(url));
		// Deleting returns the URL to READY rather than dropping it from the service.
		assertEquals(ItemStatus.READY, controller.get().getStatus(url));
	}

	@Test
	public void savedIndexLoadsIntoARestartedService() throws Exception {
		String url = baseUrl + "track.mp3";
		download(url);
		String path = controller.get().getTargetPath(url);
		// Saving runs in a started service, so the runStartedServices call inside send must finish
		// it before the broadcast is read.
		send("SAVE_CACHE", "FILENAME", "index.dat");
		assertEquals("index.dat", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// The new instance starts with no entries, so only the loaded index can make the URL known
		// again.
		controller.destroy();

		controller = Robolectric.buildService(AudioCacheService.class).create();
		send("LOAD_CACHE", "FILENAME", "index.dat");
		assertEquals("index.dat", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(controller.get().isCached(url));
		assertEquals(path, controller.get().getTargetPath(url));
		assertEquals(ItemStatus.DOWNLOADED, controller.get().getStatus(url));
	}

	@Test
	public void downloaderEventsForUnknownKeysAreIgnored() {
		String url = baseUrl + "unknown.mp3";
		for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}) {
			// Sent straight to the application as if from FileDownloader, for a URL the service
			// never queued.
			app.sendBroadcast(new Intent("com.torvira.song.boruto.FileDownloader.broadcast." + event)
					.putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", "/x").putExtra(EXTRA + "ERROR_MESSAGE", "m"));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// No entry was created and no AudioCache broadcast followed.
		assertFalse(controller.get().contains(url));
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			assertFalse(intent.getAction(), intent.getAction().contains(".AudioCache."));
		}
	}

	@Test
	public void pendingSwitchLoadsOnlyAfterTheSaveEnds() throws Exception {
		send("SAVE_CACHE", "FILENAME", "a.dat");
		// Both finish inside send, so a.dat is the file just saved and loaded.
		send("LOAD_CACHE", "FILENAME", "a.dat");
		@SuppressWarnings("unchecked")
		LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) controller.get().onBind(null);
		// switchCache is called through the local binder, as a bound client would call it; nothing
		// here runs the started services.
		binder.getService().switchCache("b.dat");

		// The switch first saves the index to a.dat, and nothing else is queued behind that save.
		Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("a.dat", save.getStringExtra(EXTRA + "FILENAME"));
		assertNull(shadowOf(app).getNextStartedService());
		// Only after the saver runs and its broadcast is delivered does the load of b.dat start.
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		shadowOf(Looper.getMainLooper()).idle();
		Intent load = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
		assertEquals("b.dat", load.getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void deleteIsRefusedOffline() throws Exception {
		String url = baseUrl + "track.mp3";
		download(url);
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the DELETE below meets an offline device.
		shadowOf(manager).setActiveNetworkInfo(null);
		send("DELETE", "FROM_URI", url);
		// The DELETE is refused offline: no DELETED broadcast is sent, and both the index entry
		// and the file remain.
		assertNull(broadcast("DELETED"));
		assertTrue(controller.get().isCached(url));
		assertTrue(new File(controller.get().getTargetPath(url)).exists());
	}

	@Test
	public void htmlResponseIsRefused() throws Exception {
		String url = baseUrl + "page.html";
		download(url);
		assertEquals(ItemStatus.ERROR, controller.get().getStatus(url));
		assertTrue(broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		// The ERROR broadcast names the URL under FILE, not under FROM_URI.
		assertEquals(url, broadcast("ERROR").getStringExtra(EXTRA + "FILE"));
		assertFalse(controller.get().isCached(url));
		// Nothing from the refused response was left in the cache directory.
		assertEquals(0, new File(controller.get().getCacheDirectory()).list().length);
	}
}
