/*
 * Runnable that opens dialog 2 on Audio515899 for the captured item without any lookup result,
 * after closing dialog 3 and clearing currentTask and pendingItem.
 */
package com.mivorio.dev377547.app795739;

final class Audio515899TrackInfoFallback implements Runnable {
  final Audio515899 this$0;
  final AudioItem val$a;

  Audio515899TrackInfoFallback(Audio515899 activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run() {
    // Same sequence as the success path with no fetched info. Only the item's title and
    // description are shown, and the other fields are cleared.
    this$0.removeDialog(3);

    this$0.currentTask = null;

    this$0.pendingItem = null;

    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;

    // Scroll offset and showingTrackInfo are set as on the success path, before showDialog is
    // called last.
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
