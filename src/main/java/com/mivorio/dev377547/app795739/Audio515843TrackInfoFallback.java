/*
 * Closes dialog 3 and opens dialog 2 on an Audio515843, with the track-info fields taken from the
 * item alone. restoreTrackInfoDialog runs after the fields are filled and before showingTrackInfo
 * is set, the same order the info callback uses.
 */
package com.mivorio.dev377547.app795739;

final class Audio515843TrackInfoFallback implements Runnable {
	final Audio515843 activity;
	final AudioItem item;

	Audio515843TrackInfoFallback(Audio515843 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the track dialog with only title and description, clearing the lookup and the
		// fields a lookup would supply.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.restoreTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
