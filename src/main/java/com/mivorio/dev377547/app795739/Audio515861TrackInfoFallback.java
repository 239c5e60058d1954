/*
 * Runnable that ends a track-info lookup for one captured item without metadata. It fills the
 * activity's info fields with only the item's title and description, blanks artist, album, year
 * and Shoutcast text, and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev377547.app795739;

final class Audio515861TrackInfoFallback implements Runnable {
    final Audio515861 outer;
    final AudioItem item;

    Audio515861TrackInfoFallback(Audio515861 activity,
                   AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * Fallback used when there is no track info: it shows the title and description only, with the
     * other fields cleared, in dialog 2.
     */
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshTrackInfoDisplay();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // updateTrackInfoViews runs only after all six fields are assigned, so it sees this item's
        // values rather than those of an earlier track.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
