/*
 * Receives track info for one AudioItem and fills Audio515840's track-info fields: artist, album
 * and year come from the result, or are blank when it is null, while title and description come
 * from the item. It then closes dialog id 3 and opens dialog id 2.
 */
package com.mivorio.dev377547.app795739;

final class Audio515840InfoCallback implements InfoCallback {

  final AudioItem item;
  final Audio515840 audio;

  Audio515840InfoCallback(Audio515840 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.updateShowTrackInfoRunnable();
    audio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared here, so text from an earlier stream is not carried
    // over.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateLink();
    audio.showingTrackInfo = true;
    audio.removeRefreshTrackInfoRunnable();
    // Every field is set before showDialog(2) runs, so anything that dialog reads from the
    // activity is already filled in.
    audio.showDialog(2);
  }
}
