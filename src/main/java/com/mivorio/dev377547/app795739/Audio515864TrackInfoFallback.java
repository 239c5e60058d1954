/*
 * Fallback Runnable that ends a track-info lookup for one item without metadata. It removes dialog
 * 3, clears the pending task and item, fills only the title and description, resets the scroll and
 * shows dialog 2.
 */
package com.mivorio.dev377547.app795739;

final class Audio515864TrackInfoFallback implements Runnable {
	
	final Audio515864 outer;
	final AudioItem item;

	Audio515864TrackInfoFallback(Audio515864 audio515864, AudioItem audioitem) {
		outer = audio515864;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackItem = null;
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
