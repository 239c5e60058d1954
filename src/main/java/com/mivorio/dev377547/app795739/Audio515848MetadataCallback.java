/*
 * Relays the result of a stream metadata lookup for one item to the activity. A successful result
 * goes straight to showTrackInfo together with the item the lookup was built for. On failure, only
 * codes -3 and -1 leave a trace, and no dialog is closed here.
 */
package com.mivorio.dev377547.app795739;

final class Audio515848MetadataCallback
  implements HttpMetadataTask.Callback
{
  final Audio515848 activity;
  final AudioItem item;

  Audio515848MetadataCallback(Audio515848 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoReceived(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    // keep the response text for these two error codes
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
