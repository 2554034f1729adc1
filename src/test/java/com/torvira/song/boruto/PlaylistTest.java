/*
 * Robolectric tests for the ten playlist manager IntentServices and for Playlist's loader and
 * expander. handle builds an action intent with named extras and calls the manager's
 * onHandleIntent by reflection, so each action finishes before the call returns; broadcasts then
 * lists what the manager sent and status reads the STATUS it stored in its shared preferences.
 * current reaches each manager's static current playlist by method name, and the tests set it
 * before and read it after an action. Action, extra and preference names all derive from prefix
 * and base, so a manager with another package prefix has to be named in prefix.
 */
package com.torvira.song.boruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static final List<Class<? extends IntentService>> MANAGERS = List.of(
		Audio264004_PlaylistManager.class, Audio264005_PlaylistManager.class,
		Audio264006_PlaylistManager.class, Audio264007_PlaylistManager.class,
		Audio264008_PlaylistManager.class, Audio264009_PlaylistManager.class,
		Audio264010_PlaylistManager.class, Audio264011_PlaylistManager.class,
		Audio264013_PlaylistManager.class, Audio276496_PlaylistManager.class);
	private final Application app = RuntimeEnvironment.getApplication();


	@Test
	public void everyManagerExpandsSavesAndLoadsItsPlaylist() throws Exception
	{
		for(Class<? extends IntentService> manager : MANAGERS)
		{
			// Broadcasts pile up on the application across the loop, so each manager starts from
			// an empty list.
			shadowOf(app).clearBroadcastIntents();
			String file = manager.getSimpleName();
			current(manager, "set", new Playlist("p", "Songs"));
			// Every manager expands the same Audio264004 arrays and saves the result under its own
			// class name.
			handle(start(manager), "EXPAND", "FILES_RES_ID", R.array.Audio264004_files,
				"TITLES_RES_ID", R.array.Audio264004_titles,
				"DESCRIPTIONS_RES_ID", R.array.Audio264004_descriptions,
				"TRACK_TYPES_RES_ID", R.array.Audio264004_track_types,
				"FILENAME", file, "SAVE_AFTER_EXPANDING", true);
			// With the current playlist cleared, only the LOAD can bring it back.
			current(manager, "set", null);
			handle(start(manager), "LOAD", "FILENAME", file);

			assertEquals(file, "[PLAYLIST_EXPANDED p, PLAYLIST_SAVED " + file + ", PLAYLIST_LOADED " + file + "]",
				broadcasts().toString());
			assertEquals("FRESH", status(manager));
			Playlist loaded = current(manager, "get", null);
			AudioItem second = loaded.tracks.get(1);
			// The second entry is track02.wav, titled Track 2, described as Second track, with
			// track type file.
			assertEquals("Songs 3 track02.wav Track 2 Second track file", loaded.title + " " + loaded.tracks.size()
				+ " " + second.url + " " + second.title + " " + second.description + " " + second.trackType);
		}
	}


	@Test
	public void saveWritesTheCurrentPlaylistElseReportsAnError() throws Exception
	{
		Class<? extends IntentService> manager = Audio264010_PlaylistManager.class;
		current(manager, "set", new Playlist("p", "Songs"));
		// With a current playlist, SAVE writes it to the app's files directory under the given
		// name.
		handle(start(manager), "SAVE", "FILENAME", "saved");
		assertTrue(app.getFileStreamPath("saved").exists());
		current(manager, "set", null);
		// With none set, SAVE fails and both the broadcast and STATUS read ERROR_SAVING.
		handle(start(manager), "SAVE", "FILENAME", "none");
		assertEquals("[PLAYLIST_SAVED saved, ERROR ERROR_SAVING]", broadcasts().toString());
		assertEquals("ERROR_SAVING", status(manager));
	}


	@Test
	public void loadAndExpandReportWhyNothingCameBack() throws Exception
	{
		Class<? extends IntentService> manager = Audio264004_PlaylistManager.class;
		new Playlist.PlaylistLoader(new Playlist("p", "Songs")).save(app, "old");
		// Ages the file past the 1 ms MAX_AGE_MILLISECS given below, so that load reports STALE.
		Thread.sleep(5);
		current(manager, "set", null);
		handle(start(manager), "LOAD", "FILENAME", "missing");
		handle(start(manager), "LOAD", "FILENAME", "old", "MAX_AGE_MILLISECS", 1L);
		// An empty file name gives ERROR_LOADING rather than NOT_FOUND.
		handle(start(manager), "LOAD", "FILENAME", "");
		// EXPAND with no array ids reports ERROR_EXPANDING.
		handle(start(manager), "EXPAND");
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED STALE, ERROR ERROR_LOADING,"
			+ " ERROR ERROR_EXPANDING]", broadcasts().toString());
	}


	@Test
	public void aMissingArrayFailsTheExpandAndCancelStopsTheLoadAndExpandThatFollow() throws Exception
	{
		// Saved once up front, so a LOAD that ran would find the file; only the cancel stops it.
		new Playlist.PlaylistLoader(new Playlist("p", "Songs")).save(app, "list");
		for(Class<? extends IntentService> manager : MANAGERS)
		{
			shadowOf(app).clearBroadcastIntents();
			Playlist before = new Playlist("q", "Kept");
			current(manager, "set", before);
			// One instance takes all four intents, so the cancel and the actions after it meet in
			// the same service.
			IntentService service = start(manager);
			// Only the files array is given, so the expansion fails.
			handle(service, "EXPAND", "FILES_RES_ID", R.array.Audio264004_files);
			// CANCEL goes through onStartCommand, not the worker method, yet the LOAD and EXPAND
			// handled after it both report cancelled.
			service.onStartCommand(intent(manager, "CANCEL"), 0, 1);
			handle(service, "LOAD", "FILENAME", "list");
			handle(service, "EXPAND");
			assertEquals(manager.getSimpleName(), "[ERROR ERROR_EXPANDING, ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]",
				broadcasts().toString());
			assertEquals("CANCELLED_EXPANDING", status(manager));
			// The current playlist still equals the one set before.
			assertEquals(before, current(manager, "get", null));
		}
	}


	@Test
	public void loaderReadsBackWhatItSavedWithTheSaveTime() throws Exception
	{
		Playlist saved = filled(new Playlist("p", "Songs"));
		// A null mbid checks that nulls survive the round trip; the second track keeps the nulls
		// its constructor got.
		saved.mbid = null;
		saved.tracks.add(filled(new AudioItem("a.ogg", "A", null, "file")));
		saved.tracks.add(new AudioItem("b.ogg", null, "B", null));
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(app, "round");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "round");
		Playlist loaded = loader.getPlaylist(app);
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertEquals(fields(saved), fields(loaded));
		assertEquals(fields(saved.tracks.get(0)) + fields(saved.tracks.get(1)),
			fields(loaded.tracks.get(0)) + fields(loaded.tracks.get(1)));
		// Checked on its own, since fields() skips tracks.
		assertEquals(2, loaded.tracks.size());

		Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
		try
		{
			missing.load(app, "absent");
			fail();
		}
		catch(FileNotFoundException expected)
		{
			// A failed load both throws and marks the loader failed.
			assertTrue(missing.hasFailed());
		}
		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// A loader already cancelled reads nothing and gives no playlist.
		cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		cancelled.load(app, "round");
		assertTrue(cancelled.isCancelled());
		assertNull(cancelled.getPlaylist(app));
	}


	@Test
	public void expanderBuildsOnlyAFinishedExpansionWithItsMetadata() throws Exception
	{
		String[] two = {"x", "y"};
		Playlist.PlaylistExpander expander = filled(new Playlist.PlaylistExpander("p", "Songs"));
		Playlist built = expander.expand(two, two, two, two).build();
		// build carries every public non-track field of the expander into the playlist.
		assertEquals(fields(expander), fields(built));
		assertEquals(2, built.tracks.size());

		// A second array whose length differs from the others gives no playlist.
		assertNull(new Playlist.PlaylistExpander("p", "Songs").expand(two, new String[1], two, two).build());
		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("p", "Songs");
		cancelled.cancel();
		// Cancelling before expand gives no playlist either.
		assertNull(cancelled.expand(two, two, two, two).build());
	}


	private static String prefix(Class<?> manager)
	{
		// The Audio264005 and Audio264006 managers name their actions, extras and preferences
		// under com.example.song.boruto.; the rest use com.torvira.song.boruto.
		return manager == Audio264005_PlaylistManager.class || manager == Audio264006_PlaylistManager.class
			? "com.example.song.boruto." : "com.torvira.song.boruto.";
	}


	private static String base(Class<?> manager)
	{
		// Keeps the first 11 characters of the class name, so Audio264004_PlaylistManager gives
		// com.torvira.song.boruto.Audio264004.PlaylistManager.
		return prefix(manager) + manager.getSimpleName().substring(0, 11) + ".PlaylistManager";
	}


	private static Intent intent(Class<?> manager, String action)
	{
		// E.g. EXPAND for that manager is
		// com.torvira.song.boruto.Audio264004.PlaylistManager.action.EXPAND, sent explicitly to
		// the manager class.
		return new Intent(base(manager) + ".action." + action).setClass(RuntimeEnvironment.getApplication(), manager);
	}


	private static IntentService start(Class<? extends IntentService> manager)
	{
		// Created but not started, so only handle and onStartCommand calls reach it.
		return Robolectric.buildIntentService(manager).create().get();
	}


	/** Hands the action with its extras (name, value pairs) to the manager's worker method. */
	private static void handle(IntentService service, String action, Object... extras) throws Exception
	{
		Intent intent = intent(service.getClass(), action);
		// Extras come in name, value pairs; an odd count throws at the missing value.
		for(int i = 0; i < extras.length; i += 2)
		{
			// Extra names carry only the prefix, e.g.
			// com.torvira.song.boruto.PlaylistManager.extra.FILENAME, not the manager's id.
			String name = prefix(service.getClass()) + "PlaylistManager.extra." + extras[i];
			Object value = extras[i + 1];
			// Anything other than an Integer, Long or Boolean is cast to String, so a null value
			// goes in as a null String.
			if(value instanceof Integer)
				intent.putExtra(name, (Integer) value);
			else if(value instanceof Long)
				intent.putExtra(name, (Long) value);
			else if(value instanceof Boolean)
				intent.putExtra(name, (Boolean) value);
			else
				intent.putExtra(name, (String) value);
		}
		// getDeclaredMethod finds only a method declared on the manager class itself; invoking it
		// runs the action on this thread, outside IntentService's queue.
		Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
	}


	/** Calls the manager's static get…/set… of its current playlist (getPlaylist in one of them). */
	private static Playlist current(Class<?> manager, String verb, Playlist playlist) throws Exception
	{
		// Matches e.g. setPlaylist or setCurrentPlaylist; the first match is invoked with no
		// receiver, as the method is static.
		for(Method method : manager.getDeclaredMethods())
			if(method.getName().matches(verb + "(Current)?Playlist"))
				return (Playlist) (verb.equals("get") ? method.invoke(null) : method.invoke(null, playlist));
		throw new AssertionError(manager);
	}


	private String status(Class<?> manager)
	{
		return app.getSharedPreferences(base(manager), 0).getString("STATUS", null);
	}


	/** Each broadcast as its last action word and its status, id or file name extra. */
	private List<String> broadcasts()
	{
		List<String> seen = new ArrayList<String>();
		for(Intent intent : shadowOf(app).getBroadcastIntents())
		{
			String action = intent.getAction();
			// NOT_LOADED and ERROR broadcasts carry STATUS, EXPANDED carries PLAYLIST_ID and the
			// rest FILENAME, so a failed save reads "ERROR ERROR_SAVING".
			String extra = action.endsWith("NOT_LOADED") || action.endsWith("ERROR") ? "STATUS"
				: action.endsWith("EXPANDED") ? "PLAYLIST_ID" : "FILENAME";
			seen.add(action.substring(action.lastIndexOf('.') + 1) + " "
				+ intent.getStringExtra(action.substring(0, action.indexOf("Audio")) + "PlaylistManager.extra." + extra));
		}
		return seen;
	}


	/** Gives every public instance text and number field of the object a value of its own. */
	private static <T> T filled(T object) throws Exception
	{
		// n runs across all filled fields, so no two get the same value.
		int n = 1;
		// getFields gives no set order, so which n a field gets can vary; only that the values
		// differ matters.
		for(Field field : object.getClass().getFields())
			if(Modifier.isStatic(field.getModifiers()))
				continue;
			else if(field.getType() == String.class)
				field.set(object, field.getName() + n++);
			else if(field.getType() == int.class)
				field.setInt(object, n++);
			else if(field.getType() == long.class)
				field.setLong(object, 1L << 40 | n++);
		return object;
	}


	/** The public instance fields other than the tracks, as name=value text in name order. */
	private static String fields(Object object) throws Exception
	{
		// A TreeMap orders by name, so the text doesn't depend on getFields order.
		TreeMap<String, Object> values = new TreeMap<String, Object>();
		for(Field field : object.getClass().getFields())
			if(!Modifier.isStatic(field.getModifiers()) && !field.getName().equals("tracks"))
				values.put(field.getName(), field.get(object));
		return values.toString();
	}
}
