package com.torvira.song.boruto;

/**
 * Same steps as a track-info callback with no info: every info field is empty, then dialog 2 is
 * shown.
 */
final class Audio264005TrackInfoRunnable implements Runnable
{
	final Audio264005	owner;
	final AudioItem 		audioItem;

	Audio264005TrackInfoRunnable(
		final Audio264005 owner,
		final AudioItem item
	)
		{this.owner = owner;
		 audioItem = item;
		}
		
	@Override
	public final void run()
		{owner.removeDialog(3);
		 owner.onTrackInfoReady();
		 owner.setFixedRotation();
		 owner.pendingName = audioItem.title;
		 owner.infoTitle = "";
		 owner.infoArtist = "";
		 owner.infoAlbum = "";
		 owner.infoNote = "";
		 owner.pendingUrl = audioItem.url;
		 owner.saveAuthor();
		 owner.loaded = true;
		 owner.showDialog(2);
		}
	}
