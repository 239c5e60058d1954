package com.mivorio.dev377547.app795739;

final class Audio515843$17 implements InfoCallback {
	final Audio515843 activity;
	final AudioItem item;

	Audio515843$17(Audio515843 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 with the track details is shown.
		activity.removeDialog(3);
		// The previous album and artist are kept before being replaced, while the previous title
		// is saved only after the new one is assigned.
		activity.lastInfoAlbum = activity.trackInfoAlbum;
		activity.lastInfoArtist = activity.trackInfoArtist;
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
		activity.lastInfoTitle = activity.trackInfoTitle;
		activity.showDialog(2);
	}
}
