/*
 * Fills Audio515905's info fields from a track info result for the item captured at construction,
 * then opens dialog 2. Unlike the Audio515899 callback it also closes the progress dialog, the
 * options menu and child dialogs, and it keeps no task or scroll state.
 */
package com.mivorio.dev377547.app795739;

final class Audio515905InfoCallback implements InfoCallback {
	final Audio515905 owner;
	final AudioItem item;

	Audio515905InfoCallback(Audio515905 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removes dialog 3 and the progress dialog before showing dialog 2, so they do not stay on
		// top of the track info.
		owner.removeDialog(3);
		owner.dismissProgressDialog();
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			// Missing track info shows empty strings instead of values from an earlier item.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// Clears Shoutcast text so an earlier stream's info does not appear for this track.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		// The menu and child dialogs close right before dialog 2 opens.
		owner.dismissOptionsMenu();
		owner.showingTrackInfo = true;
		owner.dismissChildDialogs();
		owner.showDialog(2);
	}
}
