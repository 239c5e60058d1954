package com.mivorio.dev377547.app795739;

final class Audio515889$18 implements Runnable {
	final Audio515889 outer;
	final AudioItem item;

	Audio515889$18(Audio515889 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Fills the details from the item alone, with every lookup field blanked, then shows the
		// same dialog as the info callback.
		outer.removeDialog(3);
		Audio515889.access$5300(outer);
		Audio515889.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio515889.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
