package com.torvira.song.boruto;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A playlist: its id, title, tracks in order, and the metadata the playlist managers carry over
 * when they expand it.
 */
public class Playlist
{
	public String id;
	public String title;
	public final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

	public String artist;
	public String album;
	public String description;
	public String genre;
	public String author;
	public String image;
	public String source;
	public String keywords;
	public String category;
	public String creator;
	public String info;
	public String annotation;
	public String savedFileName;
	public String versionString;
	public String mbid;
	public int version;
	public int build;
	/** Index of the track to start with. */
	public int firstTrack;
	public long creationTime;
	public long modificationTime;
	public long epochTime;
	public long serialNumber;


	public Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}


	/**
	 * Saves a playlist to, or loads one from, a file in the app's private storage. The file is a
	 * DataOutputStream of the save time, the playlist's fields and its tracks.
	 */
	public static class PlaylistLoader
	{
		/** The state of a loader or an expander. */
		public enum LoadState
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/** Set to CANCELLED from another thread to cancel a load. */
		public volatile LoadState state = LoadState.PENDING;
		/** The save time (System.currentTimeMillis) written by save and read back by load. */
		public long timestamp;
		private Playlist playlist;


		public PlaylistLoader()
		{
		}


		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}


		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}


		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}


		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}


		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}


		/**
		 * Reads the file; a loader cancelled beforehand reads nothing. Throws FileNotFoundException
		 * when the file is missing.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if(state == LoadState.CANCELLED)
				return;
			state = LoadState.RUNNING;
			try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
			{
				timestamp = in.readLong();
				Playlist read = new Playlist(readString(in), readString(in));
				read.artist = readString(in);
				read.album = readString(in);
				read.description = readString(in);
				read.genre = readString(in);
				read.author = readString(in);
				read.image = readString(in);
				read.source = readString(in);
				read.keywords = readString(in);
				read.category = readString(in);
				read.creator = readString(in);
				read.info = readString(in);
				read.annotation = readString(in);
				read.savedFileName = readString(in);
				read.versionString = readString(in);
				read.mbid = readString(in);
				read.version = in.readInt();
				read.build = in.readInt();
				read.firstTrack = in.readInt();
				read.creationTime = in.readLong();
				read.modificationTime = in.readLong();
				read.epochTime = in.readLong();
				read.serialNumber = in.readLong();
				for(int count = in.readInt(); count > 0; count--)
				{
					AudioItem track = new AudioItem(readString(in), readString(in), readString(in), readString(in));
					track.artist = readString(in);
					track.mbid = readString(in);
					read.tracks.add(track);
				}
				playlist = read;
			}
			catch(IOException e)
			{
				end(LoadState.FAILED);
				throw e;
			}
			end(LoadState.DONE);
		}


		/** Writes the playlist given to the constructor, stamped with the time now. */
		public void save(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			timestamp = System.currentTimeMillis();
			try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE))))
			{
				out.writeLong(timestamp);
				writeStrings(out, playlist.id, playlist.title, playlist.artist, playlist.album,
					playlist.description, playlist.genre, playlist.author, playlist.image,
					playlist.source, playlist.keywords, playlist.category, playlist.creator,
					playlist.info, playlist.annotation, playlist.savedFileName,
					playlist.versionString, playlist.mbid);
				out.writeInt(playlist.version);
				out.writeInt(playlist.build);
				out.writeInt(playlist.firstTrack);
				out.writeLong(playlist.creationTime);
				out.writeLong(playlist.modificationTime);
				out.writeLong(playlist.epochTime);
				out.writeLong(playlist.serialNumber);
				out.writeInt(playlist.tracks.size());
				for(AudioItem track : playlist.tracks)
					writeStrings(out, track.url, track.title, track.description, track.trackType,
						track.artist, track.mbid);
			}
			catch(IOException e)
			{
				end(LoadState.FAILED);
				throw e;
			}
			end(LoadState.DONE);
		}


		/** The playlist that was loaded (or given to be saved); the file holds all of it. */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}


		/** Moves on from RUNNING only, so a cancel made meanwhile stays. */
		private void end(LoadState result)
		{
			if(state == LoadState.RUNNING)
				state = result;
		}


		/** Each string is a presence flag, then its UTF text when present. */
		private static void writeStrings(DataOutputStream out, String... values) throws IOException
		{
			for(String value : values)
			{
				out.writeBoolean(value != null);
				if(value != null)
					out.writeUTF(value);
			}
		}


		private static String readString(DataInputStream in) throws IOException
		{
			return in.readBoolean() ? in.readUTF() : null;
		}
	}


	/**
	 * Builds a playlist from parallel string arrays (file, title, description, track type per
	 * track), keeping the metadata set on the expander.
	 */
	public static class PlaylistExpander extends Playlist
	{
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;


		public PlaylistExpander(String id, String title)
		{
			super(id, title);
		}


		public void cancel()
		{
			state = PlaylistLoader.LoadState.CANCELLED;
		}


		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoadState.CANCELLED;
		}


		public boolean isPending()
		{
			return state == PlaylistLoader.LoadState.PENDING;
		}


		public boolean isRunning()
		{
			return state == PlaylistLoader.LoadState.RUNNING;
		}


		/**
		 * Adds one track per entry. Arrays of different lengths fail the expansion, and a cancel
		 * stops it; build then returns null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
			String[] trackTypes)
		{
			if(state == PlaylistLoader.LoadState.CANCELLED)
				return this;
			state = PlaylistLoader.LoadState.RUNNING;
			boolean parallel = titles.length == files.length && descriptions.length == files.length
				&& trackTypes.length == files.length;
			for(int i = 0; parallel && i < files.length && state == PlaylistLoader.LoadState.RUNNING; i++)
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			if(state == PlaylistLoader.LoadState.RUNNING)
				state = parallel ? PlaylistLoader.LoadState.DONE : PlaylistLoader.LoadState.FAILED;
			return this;
		}


		/** The expanded playlist, or null unless the expansion finished. */
		public Playlist build()
		{
			if(state != PlaylistLoader.LoadState.DONE)
				return null;
			Playlist playlist = new Playlist(id, title);
			playlist.artist = artist;
			playlist.album = album;
			playlist.description = description;
			playlist.genre = genre;
			playlist.author = author;
			playlist.image = image;
			playlist.source = source;
			playlist.keywords = keywords;
			playlist.category = category;
			playlist.creator = creator;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.savedFileName = savedFileName;
			playlist.versionString = versionString;
			playlist.mbid = mbid;
			playlist.version = version;
			playlist.build = build;
			playlist.firstTrack = firstTrack;
			playlist.creationTime = creationTime;
			playlist.modificationTime = modificationTime;
			playlist.epochTime = epochTime;
			playlist.serialNumber = serialNumber;
			playlist.tracks.addAll(tracks);
			return playlist;
		}
	}
}
