/*
 * Turns a finished track-info lookup for one AudioItem into the activity's info-dialog state. It
 * writes the item's own title and description, plus the looked-up artist, album and year, into the
 * activity's fields. It then swaps dialog 3 for dialog 2. The activity and the item are fixed at
 * construction and are only read here.
 */
package com.mivorio.dev377547.app795739;

/**
 * Fills the activity's track info fields from a lookup result and switches from dialog 3 to dialog
 * 2.
 */
final class Audio515854TrackInfoCallback implements InfoCallback {
final Audio515854 outer;
final AudioItem item;

Audio515854TrackInfoCallback(Audio515854 activity, AudioItem audioItem) {
    super();
    this.outer = activity;
    this.item = audioItem;
}
@Override
public final void onTrackInfo(TrackInfo trackinfo) {
   outer.removeDialog(3);
   outer.stopTrackInfoLookup();
   outer.infoTitle = item.title;
   // A null result still shows the dialog, with artist, album and year left empty.
   if(trackinfo != null) {
       outer.infoArtist = trackinfo.artist;
       outer.infoAlbum = trackinfo.album;
       outer.infoYear = trackinfo.year;
   } else {
       outer.infoArtist = "";
       outer.infoAlbum = "";
       outer.infoYear = "";
   }
   // Always cleared on this path, so no server status ever comes from a track lookup.
   outer.infoShoutcast = "";
   outer.infoDescription = item.description;
   outer.updateTrackInfo();
   // The flag is set only after the fields are filled, just before the dialog is shown.
   outer.showingTrackInfo = true;
   outer.resetTrackInfoDialog();
   outer.showDialog(2);
}
}
