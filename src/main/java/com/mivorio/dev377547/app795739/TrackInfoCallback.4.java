package com.mivorio.dev377547.app795739;

/**
 * Fills the activity's info fields from a track-info result and shows dialog 2 after closing
 * dialog 3.
 */
final class TrackInfoCallback implements InfoCallback {
    
    final Audio515874 activity;
    final AudioItem item;
    
    TrackInfoCallback(Audio515874 activity, AudioItem item) {
        
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        
        activity.removeDialog(3);
        Audio515874.clearInfoRequest(activity);
        activity.infoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and genre.
        if(info!= null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio515874.applyTrackInfo(activity);
        activity.showingInfoDialog = true;
        // State is updated after showingInfoDialog is set, unlike ShowTrackInfoRunnable.
        Audio515874.updateInfoState(activity);
        activity.showDialog(2);
    }
}
