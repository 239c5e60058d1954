/*
 * Shows track details without lookup data. It closes dialog 3, clears the activity's info task and
 * pending item, and loads the held item's title and description into the track-info fields before
 * showing dialog 2.
 */
package com.mivorio.dev377547.app795739;

final class Audio515889TrackInfoFallback implements Runnable {
	final Audio515889 outer;
	final AudioItem item;

	Audio515889TrackInfoFallback(Audio515889 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Fills the details from the item alone, with every lookup field blanked, then shows the
		// same dialog as the info callback.
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
