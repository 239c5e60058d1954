package com.mivorio.dev377547.app795739;

final class Audio515848MetadataCallback
  implements HttpMetadataTask.Callback
{
  final Audio515848 activity;
  final AudioItem item;

  Audio515848MetadataCallback(Audio515848 paramAudio515848, AudioItem paramAudioItem)
  {
    this.activity = paramAudio515848;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfoReceived(ShoutcastInfo paramShoutcastInfo)
  {
    this.activity.showTrackInfo(this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // keep the response text for these two error codes
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
