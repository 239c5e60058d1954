/*
 * Copies a track lookup result for one audio item into the activity's track-info fields and then
 * shows dialog 2. Title and description always come from the item, while artist, album and year
 * come from the result. The activity's info task and pending-item references are nulled once the
 * result has been applied.
 */
package com.mivorio.dev377547.app795739;

final class Audio515889InfoCallback implements InfoCallback {
	final Audio515889 outer;
	final AudioItem item;

	Audio515889InfoCallback(Audio515889 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Shows track details for the item. When trackInfo is null, artist, album and year are
		// blanked instead of keeping values from an earlier track.
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";

		}
		// The shoutcast field is always cleared, since this path fills in file track details only.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
