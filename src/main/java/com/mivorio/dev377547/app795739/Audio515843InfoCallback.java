/*
 * Turns the result of a track-info lookup for one item into the contents of dialog 2 on an
 * Audio515843. It drops the activity's running task and copies the item's title and description.
 * Artist, album and year come from the result when one was given. The shoutcast field is always
 * blanked. The dialog is then restored, marked as showing and opened, with the pending item
 * cleared just before showDialog(2).
 */
package com.mivorio.dev377547.app795739;

final class Audio515843InfoCallback implements InfoCallback {
	final Audio515843 activity;
	final AudioItem item;

	Audio515843InfoCallback(Audio515843 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 with the track details is shown.
		activity.removeDialog(3);
		// The finished lookup is cleared before the fields are replaced, and its item once the
		// dialog is marked as showing.
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// Without track info, artist, album and year are cleared so fields from an earlier track
		// are not shown.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.restoreTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
