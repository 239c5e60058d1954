/*
 * Receives a track info lookup result for the item captured at construction and copies it into
 * Audio515899's trackInfo fields, then opens dialog 2. Title and description always come from the
 * item, artist, album and year from the result, and the Shoutcast text is always cleared.
 */
package com.mivorio.dev377547.app795739;

final class Audio515899InfoCallback implements InfoCallback {
  final Audio515899 this$0;
  final AudioItem val$a;

  Audio515899InfoCallback(Audio515899 activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
	  // All the track info fields are filled before dialog 2 is shown, because the dialog is built
	  // from them.
	  this$0.removeDialog(3);
    this$0.currentTask = null;

    this$0.trackInfoTitle = val$a.title;

    // A null result clears artist, album and year, so values from a previous track never show.
    if (trackInfo != null) {
    	this$0.trackInfoArtist = trackInfo.artist;
    	this$0.trackInfoAlbum = trackInfo.album;
    	this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    }

    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;

    // The stored scroll offset starts at 0 for every newly shown track.
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;

    this$0.pendingItem = null;

    this$0.showDialog(2);
  }
}
