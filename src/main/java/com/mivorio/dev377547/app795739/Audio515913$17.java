package com.mivorio.dev377547.app795739;

final class Audio515913$17 implements InfoCallback {
    final AudioItem val$item;
    final Audio515913 this$0;

    Audio515913$17(Audio515913 audio515913, AudioItem audioItem) {
        this.this$0 = audio515913;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio515913.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null result clears artist, album and year so values from a previously shown item are
        // not displayed.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // The Shoutcast field is always cleared for this kind of lookup.
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio515913.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio515913.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
