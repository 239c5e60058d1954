/*
 * Routes an HttpMetadataTask's replies to Audio515914: info goes to showTrackInfo with the item
 * captured at construction, and onError may store its string in lastBadHtml. Both final fields are
 * declared after the methods.
 */
package com.mivorio.dev377547.app795739;

final class Audio515914MetadataCallback implements HttpMetadataTask.Callback {

    Audio515914MetadataCallback(Audio515914 audio, AudioItem item) {
		outer = audio;
		this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String badUrl, int attempts) {
        // Only codes -3 and -1 record the URL; other negative or positive attempt counts are
        // ignored.
        if (attempts == -3 || attempts == -1) {
			outer.lastBadHtml = badUrl;
        }
    }
    private final Audio515914 outer;
    private final AudioItem item;
}
