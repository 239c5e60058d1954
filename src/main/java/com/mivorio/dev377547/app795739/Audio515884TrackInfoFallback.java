/*
 * Runnable that shows track details without any lookup data. It clears the activity's lookup task
 * and item references, fills the fields from the item's title and description, and shows dialog 2.
 */
package com.mivorio.dev377547.app795739;

final class Audio515884TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio515884 outer;

	Audio515884TrackInfoFallback( Audio515884 activity, AudioItem audioItem ) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same display as the loaded callback but with every lookup field blank. Only the title
		// and description come from the item.
		outer.removeDialog( 3 );

		outer.trackInfoTask = null;

		outer.gettingTrackItem = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll position starts at 0 for each newly shown track.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}
}
