/*
 * Completes a track-info lookup for one captured item on the Audio515874 activity, using static
 * helpers that take the activity as their argument. clearInfoRequest runs first, applyTrackInfo
 * once every field is written, and updateInfoState last. Title and description come from the item,
 * and artist, album and year from the result.
 */
package com.mivorio.dev377547.app795739;

/**
 * Fills the activity's info fields from a track-info result and shows dialog 2 after closing
 * dialog 3.
 */
final class Audio515874TrackInfoCallback implements InfoCallback {
    
    final Audio515874 activity;
    final AudioItem item;
    
    Audio515874TrackInfoCallback(Audio515874 activity, AudioItem item) {
        
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        
        activity.removeDialog(3);
        Audio515874.clearInfoRequest(activity);
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if(info!= null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This callback never supplies Shoutcast text, so the field is blanked and no value from
        // an earlier stream is kept.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio515874.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        // State is updated after showingTrackInfo is set, unlike Audio515874ShowTrackInfoRunnable.
        Audio515874.updateInfoState(activity);
        activity.showDialog(2);
    }
}
