/*
 * Fills Audio515914's trackInfo fields from a lookup result for the item captured at construction,
 * then opens dialog 2; a null result leaves artist, album and year empty rather than keeping an
 * earlier track's values.
 */
package com.mivorio.dev377547.app795739;

final class Audio515914InfoCallback implements InfoCallback {

    Audio515914InfoCallback(Audio515914 audio, AudioItem item) {
		outer = audio;
		this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 opens with the new info.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast text is cleared whatever the result.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrack = null;
		outer.showDialog(2);
    }
    private final Audio515914 outer;
    private final AudioItem item;
}
