/*
 * Two callbacks route an HttpMetadataTask's outcome to Audio515913: onInfoReceived forwards to
 * showTrackInfo and onError may keep the response text.
 */
package com.mivorio.dev377547.app795739;

/**
 * Reports Shoutcast metadata for the item captured when the request was made.
 */
final class Audio515913MetadataCallback implements HttpMetadataTask.Callback {
    final AudioItem val$item;
    final Audio515913 this$0;

    Audio515913MetadataCallback(Audio515913 audio515913, AudioItem audioItem) {
        this.this$0 = audio515913;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        // The item captured at construction is passed, not whatever item the activity holds when
        // the reply arrives.
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onError(String str, int result) {
        // The response text is kept only for results -3 and -1; other errors are ignored.
        if (result == -3 || result == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
