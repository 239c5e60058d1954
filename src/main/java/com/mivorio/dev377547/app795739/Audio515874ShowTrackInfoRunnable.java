/*
 * Runnable for the Audio515874 activity that ends a track-info lookup without a result. It calls
 * the activity's static helpers clearInfoRequest, updateInfoState and applyTrackInfo, each taking
 * the activity as its argument, around direct writes to the activity's info fields.
 */
package com.mivorio.dev377547.app795739;

/**
 * Shows the info dialog with only the item's own title and description, leaving the other fields
 * empty.
 */
final class Audio515874ShowTrackInfoRunnable implements Runnable {
    
    final Audio515874 activity;
    final AudioItem item;
    
    Audio515874ShowTrackInfoRunnable(Audio515874 activity, AudioItem item) {
        
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        
        activity.removeDialog(3);
        Audio515874.clearInfoRequest(activity);
        // Here state is updated before showingTrackInfo is set, so it sees the earlier value.
        Audio515874.updateInfoState(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // applyTrackInfo is called after all six fields are written and before showingTrackInfo is
        // set and the dialog is shown.
        Audio515874.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
