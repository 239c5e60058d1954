/*
 * Runnable that opens dialog 2 on Audio515914 for the captured item with no lookup result. It
 * first closes dialog 3 and clears trackInfoTask and pendingTrack, then empties artist, album,
 * year and Shoutcast and resets the scroll offset to 0.
 */
package com.mivorio.dev377547.app795739;

final class Audio515914TrackInfoFallback implements Runnable {

    Audio515914TrackInfoFallback(Audio515914 audio, AudioItem item) {
		outer = audio;
		this.item = item;
    }

    @Override
    public final void run() {
		// Fallback with no fetched info: only the item's title and description are shown.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrack = null;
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
    private final Audio515914 outer;
    private final AudioItem item;
}
