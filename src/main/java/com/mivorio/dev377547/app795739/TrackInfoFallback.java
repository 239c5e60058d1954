/*
 * Shows dialog 2 with track info taken only from the audio item's title and description, and sets
 * artist, album, year and Shoutcast to empty strings.
 */
package com.mivorio.dev377547.app795739;

final class TrackInfoFallback implements Runnable {

	final Audio515846 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Unlike TrackInfoCallback, this resets the fields before assigning the new values.
		outer.resetTrackInfoFields();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	TrackInfoFallback(Audio515846 audio515846, AudioItem audioitem) {
		outer = audio515846;
		item = audioitem;
	}
}
