/*
 * Forwards the result of an HTTP metadata request for one AudioItem to Audio515833. Received info
 * goes to showTrackInfo, while failures with codes -3 or -1 keep the returned HTML in lastBadHtml.
 */
package com.mivorio.dev377547.app795739;

final class Audio515833MetadataCallback implements HttpMetadataTask.Callback {

  final AudioItem item;
  final Audio515833 audio;

  Audio515833MetadataCallback(Audio515833 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String infoHtml, int errorCode) {
    // Other error codes leave lastBadHtml holding its previous value.
    if (errorCode == -3 || errorCode == -1) {
      audio.lastBadHtml = infoHtml;
    }
  }

  @Override
  public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
    audio.showTrackInfo(item, shoutcastInfo);
  }
}
