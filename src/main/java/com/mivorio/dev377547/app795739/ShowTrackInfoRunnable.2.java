package com.mivorio.dev377547.app795739;

/**
 * Shows the info dialog with only the item's own title and description, leaving the other fields
 * empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
    
    final Audio515874 activity;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio515874 activity, AudioItem item) {
        
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        
        activity.removeDialog(3);
        Audio515874.clearInfoRequest(activity);
        // Here state is updated before showingInfoDialog is set, so it sees the earlier value.
        Audio515874.updateInfoState(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio515874.applyTrackInfo(activity);
        activity.showingInfoDialog = true;
        activity.showDialog(2);
    }
}
