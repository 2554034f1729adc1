package com.torvira.song.boruto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so that it travels in intents as AudioService's
 * CURRENT_ITEM extra.
 */
public class AudioItem implements Parcelable
{
	/** Where the track is played from: a file the app ships, or a remote URL. */
	public String url;
	public String title;
	public String description;
	public String artist;
	public String mbid;
	/** The entry of the playlist's track types array. */
	public String trackType;


	public AudioItem(String url, String title, String description, String trackType)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}


	protected AudioItem(Parcel in)
	{
		url = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		mbid = in.readString();
		trackType = in.readString();
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(mbid);
		dest.writeString(trackType);
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}


		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
