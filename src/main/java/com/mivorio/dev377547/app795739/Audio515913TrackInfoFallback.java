/*
 * Runnable that opens dialog 2 on Audio515913 for the captured item without a lookup result: after
 * closing dialog 3 and clearing infoTask and pendingTrackInfo, only title and description are
 * filled, the other info fields become empty and the scroll offset is reset to 0.
 */
package com.mivorio.dev377547.app795739;

final class Audio515913TrackInfoFallback implements Runnable {
    final AudioItem val$item;
    final Audio515913 this$0;

    Audio515913TrackInfoFallback(Audio515913 audio515913, AudioItem audioItem) {
        this.this$0 = audio515913;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingTrackInfo = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
