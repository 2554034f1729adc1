/*
 * Robolectric tests that open each audio screen, tap its tracks and buttons, and check what the
 * screens show and what the audio service broadcasts. setUp makes the media shadows answer for the
 * three bundled tracks, keyed by each asset's start offset, so the player and the metadata
 * retriever both find them. open builds a screen and runs the services it started, tap and
 * trackInfo act on the track list and the info button, and states turns the state broadcasts into
 * "state title" lines. Broadcasts and started services pile up on the shared application, so tests
 * either clear them first or read only the newest entry.
 */
package com.torvira.song.boruto;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest
{
	private final Application app = RuntimeEnvironment.getApplication();


	@Before
	public void setUp() throws Exception
	{
		// Each AsyncTask's background work runs at once on the calling thread, while what it hands
		// back still waits for idle(); this is why trackInfo still sees the progress dialog right
		// after the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every descriptor a player or retriever is given is named by its offset, so an asset
		// starting at byte N becomes "asset@N", the same key asset() builds.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String file : new String[] {"track01.wav", "track02.wav", "track03.wav"})
		{
			// Each track gets a 500 ms duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(asset(file), new ShadowMediaPlayer.MediaInfo(500, 0));
		}
		// Only track01 is tagged; track02 and track03 have no metadata, which the tag-free and
		// unreadable-track tests rely on.
		int[] keys = {METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR,
			METADATA_KEY_GENRE, METADATA_KEY_ALBUMARTIST};
		String[] tags = {"Tone A", "Tester", "Tones", "2024", "Chime", "Band"};
		for (int i = 0; i < keys.length; i++)
		{
			ShadowMediaMetadataRetriever.addMetadata(asset("track01.wav"), keys[i], tags[i]);
		}
	}


	private DataSource asset(String file) throws Exception
	{
		try (AssetFileDescriptor afd = app.getAssets().openFd(file))
		{
			return DataSource.toDataSource("asset@" + afd.getStartOffset());
		}
	}


	/** Opens the screen and runs the services it starts and binds (its playlist manager, the cache). */
	private <T extends AudioActivity> T open(Class<T> screen) throws Exception
	{
		// Has to run before setup(), since the screen binds the cache while it starts.
		AppStart.bindable(AudioCacheService.class);
		T activity = Robolectric.buildActivity(screen).setup().get();
		// Robolectric only records started services, so the ones queued during setup are run here,
		// before callers read the track list.
		AppStart.runStartedServices();
		return activity;
	}


	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}


	private void tap(AudioActivity activity, int position)
	{
		ListView list = activity.findViewById(R.id.track_list);
		// The clicked view is null and the position doubles as the row id.
		list.performItemClick(null, position, position);
	}


	/** Clicks the info button: dialog 3 shows until the lookup ends; returns dialog 2's text. */
	private String trackInfo(AudioActivity activity, int position)
	{
		tap(activity, position);
		// Clearing here leaves only what the info click starts, which
		// eachHelperFamilyFillsDialog2WithItsOwnFields reads next.
		shadowOf(app).clearStartedServices();
		activity.findViewById(R.id.info).performClick();
		assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
		idle();
		assertEquals(null, shadowOf(activity).getDialogById(3));
		AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
		// Null means no dialog 2 was shown, as for the unreadable track that toasts instead.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}


	private List<String> states()
	{
		List<String> states = new ArrayList<String>();
		// The list holds every broadcast since the test began, other actions and earlier screens'
		// states included.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
			{
				AudioItem item = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE) + " " + item.title);
			}
		}
		return states;
	}


	@Test
	public void everyScreenListsItsPlaylistAndPlaysATappedTrack() throws Exception
	{
		List<Class<? extends AudioActivity>> screens = List.of(Audio264004.class, Audio264005.class, Audio264006.class,
			Audio264007.class, Audio264008.class, Audio264009.class, Audio264010.class, Audio264011.class,
			Audio264013.class, Audio276496.class);
		for (Class<? extends AudioActivity> screen : screens)
		{
			AudioActivity activity = open(screen);
			ListView list = activity.findViewById(R.id.track_list);
			assertEquals(screen.getSimpleName(), 3, list.getAdapter().getCount());
			assertEquals("Track 2", list.getAdapter().getItem(1));

			tap(activity, 1);
			// The tap only asks for playback; the intent is fed to an AudioService built by hand
			// below.
			Intent play = shadowOf(app).getNextStartedService();
			assertEquals(AudioService.ACTION_PLAY, play.getAction());
			ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
			idle();
			List<String> states = states();
			// Only the newest state is checked, because states() also holds the broadcasts of
			// screens already run in this loop.
			assertEquals(screen.getSimpleName(), "Playing Track 2", states.get(states.size() - 1));
			service.destroy();
		}
	}


	@Test
	public void controlsPlayPauseResumeAndStopTheService() throws Exception
	{
		AudioActivity activity = open(Audio264009.class);
		tap(activity, 0);
		// One service instance takes every command, so pause, play and stop act on the playback
		// the first tap started.
		ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		idle();
		for (int button : new int[] {R.id.pause, R.id.play, R.id.stop})
		{
			activity.findViewById(button).performClick();
			service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		}
		// Preparing and Playing come from the first command and the idle; pause, play and stop add
		// one state each.
		assertEquals(List.of("Preparing Track 1", "Playing Track 1", "Paused Track 1", "Playing Track 1", "Stopped Track 1"),
			states());
	}


	@Test
	public void eachHelperFamilyFillsDialog2WithItsOwnFields() throws Exception
	{
		// Each case is the screen, the expected dialog 2 text for track 1, and the action of the
		// service its info click starts, or null where it starts none.
		Object[][] cases = {
			{Audio264004.class, "Track: Track 1\nTitle: Tone A\nArtist: Tester\nAlbum: Tones\nFile: track01.wav", null},
			{Audio264006.class, "Title: Track 1\nArtist: Tester\nAlbum: Tones\nYear: 2024\nDescription: First track",
				AudioService.ACTION_PLAY},
			{Audio264007.class, "Title: Track 1\nArtist: Tester\nAlbum: Tones\nGenre: Chime\nFile: track01.wav", null},
			{Audio264009.class, "Title: Track 1\nArtist: Tester\nAlbum: Tones\nYear: 2024\nDescription: First track", null},
			{Audio264010.class, "Title: Tone A\nAlbum: Tones\nAlbum artist: Band", null},
			{Audio264013.class, "Title: Track 1\nArtist: Tester\nAlbum: Tones\nGenre: Chime\nDescription: First track",
				AudioService.ACTION_STOP},
			{Audio276496.class, "Title: Track 1\nArtist: Tester\nAlbum: Tones\nYear: 2024\nDescription: First track",
				AudioService.ACTION_STOP}};
		for (Object[] c : cases)
		{
			@SuppressWarnings("unchecked")
			AudioActivity activity = open((Class<? extends AudioActivity>) c[0]);
			assertEquals(c[0].toString(), c[1], trackInfo(activity, 0));
			// trackInfo cleared the started services before the click, so null here means the info
			// click started none.
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(c[0].toString(), c[2], started == null ? null : started.getAction());
		}
	}


	@Test
	public void trackWithoutTagsShowsOnlyTheItemsFields() throws Exception
	{
		assertEquals("Track: Track 2\nFile: track02.wav", trackInfo(open(Audio264004.class), 1));

		// The screen's line shows the new track's fields at once, not the last track's until its queue runs
		Audio264009 screen = open(Audio264009.class);
		trackInfo(screen, 0);
		// A result with nothing read from the file leaves only track 2's playlist fields on the
		// line.
		screen.applyLookupResult(screen.getPlaylist().tracks.get(1), new LookupResult(null));
		assertEquals("Title: Track 2\nDescription: Second track", ((TextView) screen.findViewById(R.id.track_line)).getText().toString());
	}


	@Test
	public void unreadableTrackGivesTheToastInsteadOfDialog2() throws Exception
	{
		// The retriever throws for track03, so its lookup fails.
		ShadowMediaMetadataRetriever.addException(asset("track03.wav"), new IllegalArgumentException("unreadable"));
		Audio276496 activity = open(Audio276496.class);
		assertEquals(null, trackInfo(activity, 2));
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The error text is the failure message, so a wrong text shows in the report.
		assertTrue(activity.lookupError, activity.lookupError.contains("track03.wav"));
	}
}
