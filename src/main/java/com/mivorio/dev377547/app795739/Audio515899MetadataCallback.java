/*
 * Routes an HttpMetadataTask's outcome to Audio515899: received info goes to showTrackInfo
 * together with the item captured at construction, not whichever item the activity holds by then.
 */
package com.mivorio.dev377547.app795739;

final class Audio515899MetadataCallback implements HttpMetadataTask.Callback {
  final Audio515899 this$0;
  final AudioItem val$a;

  Audio515899MetadataCallback(Audio515899 activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 record the URL, which is then not looked up again. Every other code is ignored.
    if ((code == -3) || (code == -1))
      this$0.lastBadHtml = message;
  }

  @Override
  public final void onInfoReceived(ShoutcastInfo info) {
    this$0.showTrackInfo(val$a, info);
  }
}
