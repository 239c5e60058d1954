package com.mivorio.dev377547.app795739;

/**
 * Shows the item's title and description with the other fields empty, without waiting for a
 * lookup.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
    final Audio515854 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio515854 activity, AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }
@Override
public final void run() {
    outer.removeDialog(3);
    outer.stopTrackInfoLookup();
    // Reset comes before the fields are filled, unlike Audio515854TrackInfoCallback, which resets
    // just before showing the dialog.
    outer.resetTrackInfoDialog();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoShoutcast = "";
    outer.infoDescription = item.description;
    outer.updateTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
}
}
