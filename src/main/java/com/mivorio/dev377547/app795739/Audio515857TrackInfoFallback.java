/*
 * Shows the info dialog for an item from the item's own data alone. It closes dialog 3 and opens
 * dialog 2 filled with the item's title and description, leaving artist, album, year and server
 * status empty. It holds the activity and the item it was created for.
 */
package com.mivorio.dev377547.app795739;

final class Audio515857TrackInfoFallback implements Runnable {
	final Audio515857 owner;	
	final AudioItem item;
    Audio515857TrackInfoFallback(Audio515857 audio, AudioItem item) {
		owner = audio;
        this.item = item;
	}
	
	@Override
	public final void run() {
		// This shows the item's own title and description with no looked-up fields, clearing older
		// info first.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshTrackInfoDisplay();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// Set before showDialog so the dialog builds with the track info shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
