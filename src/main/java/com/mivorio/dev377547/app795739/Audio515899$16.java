package com.mivorio.dev377547.app795739;

final class Audio515899$16 implements HttpMetadataTask.Callback {
  final Audio515899 this$0;
  final AudioItem val$a;

  Audio515899$16(Audio515899 activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onStatus(String message, int code) {
    // Only codes -3 and -1 record the message. Every other code is ignored.
    if ((code == -3) || (code == -1))
      this$0.metadataError = message;
  }

  @Override
  public final void onMetadata(ShoutcastInfo info) {
    Audio515899.access$3300(this$0, val$a, info);
  }
}
