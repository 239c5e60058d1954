/*
 * Removes dialog 3 on the given Audio515833, then updates the show-track-info runnable and removes
 * the refresh runnable. It then fills the track-info fields from the item alone, blanking artist,
 * album, year and shoutcast. Last, it calls updateLink, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev377547.app795739;

/**
 * Shows the track info dialog with only title and description, blanking the rest.
 */
final class Audio515833TrackInfoFallback implements Runnable {

  final AudioItem item;
  final Audio515833 audio;

  Audio515833TrackInfoFallback(Audio515833 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.updateShowTrackInfoRunnable();
    // Removed before filling fields so it does not run again.
    audio.removeRefreshTrackInfoRunnable();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateLink();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
