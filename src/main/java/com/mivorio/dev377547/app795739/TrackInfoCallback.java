/*
 * Copies a received TrackInfo for one audio item into the owning activity's track info fields,
 * refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev377547.app795739;

final class TrackInfoCallback implements InfoCallback {

	final Audio515846 outer;
	final AudioItem item;

	TrackInfoCallback(Audio515846 audio515846, AudioItem audioitem) {
		outer = audio515846;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null TrackInfo sets artist, album and year to empty strings rather than null; title
		// and description always come from the item.
		if(trackinfo != null) {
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
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoFields();
		outer.showDialog(2);
	}
}
