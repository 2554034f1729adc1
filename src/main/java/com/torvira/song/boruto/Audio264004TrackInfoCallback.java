/*
 * Takes the track info fetched for one audio item and fills the owner's pending name, URL and info
 * fields from it. It then marks the owner loaded, fixes rotation and shows dialog 2.
 */
package com.torvira.song.boruto;

final class Audio264004TrackInfoCallback implements TrackInfoCallback
{
	final Audio264004	owner;
	final AudioItem 		audioItem;

	Audio264004TrackInfoCallback(
		final Audio264004 owner,
		final AudioItem item
	)
		{this.owner = owner;
		 audioItem = item;
		}
		
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
		{owner.removeDialog(3);
		 owner.onTrackInfoReady();
		 owner.pendingName = audioItem.title;
		 // A null result blanks title, artist and album, so values from an earlier item never
		 // carry over.
		 if(trackInfo != null)
			{owner.infoTitle = trackInfo.title;
			 owner.infoArtist = trackInfo.artist;
			 owner.infoAlbum = trackInfo.album;
			}
		 else
			{owner.infoTitle = "";
			 owner.infoArtist = "";
			 owner.infoAlbum = "";
			}
		 // The note is cleared in both cases.
		 owner.infoNote = "";
		 owner.pendingUrl = audioItem.url;
		 owner.saveAuthor();
		 owner.loaded = true;
		 owner.setFixedRotation();
		 owner.showDialog(2);
		}
	}
