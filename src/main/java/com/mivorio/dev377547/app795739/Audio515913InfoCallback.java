/*
 * Copies a track info lookup result for the item captured at construction into Audio515913's
 * trackInfo fields and opens dialog 2. Title and description come from the item; artist, album and
 * year come from the result.
 */
package com.mivorio.dev377547.app795739;

final class Audio515913InfoCallback implements InfoCallback {
    final AudioItem val$item;
    final Audio515913 this$0;

    Audio515913InfoCallback(Audio515913 audio515913, AudioItem audioItem) {
        this.this$0 = audio515913;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 closes first, and infoTask is cleared because the lookup has finished.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result clears artist, album and year so values from a previously shown item are
        // not displayed.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this kind of lookup.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Scroll offset, showingTrackInfo and pendingTrackInfo are all settled before
        // showDialog(2), which is called last.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfo = null;
        this.this$0.showDialog(2);
    }
}
