/*
 * Applies a completed track-info lookup to an Audio515857 activity. It fills the activity's
 * track-info fields from the item and from the optional TrackInfo result, then sets
 * showingTrackInfo and opens dialog 2. The calls on the owner run in a fixed order: dialog 3 is
 * removed first and dialog 2 is shown last.
 */
package com.mivorio.dev377547.app795739;

final class Audio515857InfoCallback implements InfoCallback {
	final Audio515857 owner;
	final AudioItem item;

    Audio515857InfoCallback(Audio515857 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Old info is cleared first, so fields from a previous track never mix with this one.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the title and description only and empty
		// artist, album and year.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";			
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDisplay();
		owner.showDialog(2);
	}
	
}
