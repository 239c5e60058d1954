/*
 * Callback that takes a TrackInfo result for one captured AudioItem and copies it into the
 * activity's info fields. It then marks the lookup as finished and opens the info dialog.
 */
package com.mivorio.dev377547.app795739;

final class Audio515864InfoCallback implements InfoCallback {
	
	final Audio515864 outer;
	final AudioItem item;

	Audio515864InfoCallback(Audio515864 audio515864, AudioItem audioitem) {
		outer = audio515864;
		item = audioitem;
	}

	/**
	 * Runs on success; a null trackinfo still opens the info dialog with empty artist, album and
	 * year.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		// Clearing trackInfoTask and, further down, gettingTrackItem marks the lookup as done, so
		// no later cancel or recreation tries to stop or restart it.
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll offset is reset so the dialog for this item opens at the top and does not
		// reuse the previous item's position.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackItem = null;
		// Dialog 3 is removed before dialog 2 is shown, so the two are not open together.
		outer.showDialog(2);
	}
}
