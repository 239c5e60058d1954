/*
 * Callback for an HttpMetadataTask on one AudioItem. Received ShoutcastInfo goes with that item to
 * outer.showTrackInfo, and errors can only record a URL.
 */
package com.mivorio.dev377547.app795739;

final class Audio515861MetadataCallback implements HttpMetadataTask.Callback {
    final Audio515861 outer;
    final AudioItem item;

    Audio515861MetadataCallback(Audio515861 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    public final void onInfoReceived(ShoutcastInfo info) {
        outer.showTrackInfo(item,
            info);
    }

    /**
     * Error codes -1 and -3 record the failing URL, and other codes are ignored.
     */
    public final void onError(String url, int errorCode) {
        // Any other code, 0 included, leaves lastFailedUrl unchanged, and nothing is shown to the
        // user here.
        if (errorCode != -3) {
            if (errorCode == -1) {

                outer.lastFailedUrl = url;

            }
        } else {

            outer.lastFailedUrl = url;

        }
    }
}
