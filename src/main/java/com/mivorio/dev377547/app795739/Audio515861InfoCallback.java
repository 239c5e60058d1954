/*
 * Takes the result of a track info lookup for one AudioItem and copies it into the activity's
 * trackInfo fields. It then swaps the waiting dialog for the info dialog.
 */
package com.mivorio.dev377547.app795739;

final class Audio515861InfoCallback implements InfoCallback {
    final Audio515861 outer;
    final AudioItem item;

    Audio515861InfoCallback(Audio515861 activity,
                   AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * Fills the track info fields and replaces the progress dialog 3 with info dialog 2. When
     * there is no track info, artist, album and year are set to empty strings rather than null.
     */
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Title and description always come from the item, whatever the lookup returned.
        outer.trackInfoTitle = item.title;

        if (trackInfo != null) {

            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;

        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Blank on both branches, so no earlier Shoutcast text is carried into this dialog.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Views and the showing flag are set before showDialog(2), so the dialog opens with this
        // item's values.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoDisplay();
        outer.showDialog(2);
    }
}
