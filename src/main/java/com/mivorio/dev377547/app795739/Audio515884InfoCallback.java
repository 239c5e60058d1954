/*
 * Receives a track lookup result for one audio item and copies it, together with the item's own
 * title and description, into the activity's track-info fields, then shows dialog 2 to display
 * them. The activity's task and pending-item references are nulled once the result has been
 * applied.
 */
package com.mivorio.dev377547.app795739;

final class Audio515884InfoCallback implements InfoCallback {
    final AudioItem item;
    final Audio515884 outer;

    Audio515884InfoCallback( Audio515884 activity, AudioItem audioItem ) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before fields are filled and dialog 2 is shown.
        outer.removeDialog( 3 );
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so that values from an earlier track are not
        // shown.
        if ( trackInfo != null ) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Always blank on this path, because a TrackInfo result carries no shoutcast value to
        // copy.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;

        outer.gettingTrackItem = null;
        // Shown last, after every trackInfo field and showingTrackInfo have been set.
        outer.showDialog( 2 );
    }
}
