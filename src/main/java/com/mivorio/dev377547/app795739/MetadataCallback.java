/*
 * Relays metadata results for one audio item to the Audio515854 activity, forwarding Shoutcast
 * info and keeping some error messages.
 */
package com.mivorio.dev377547.app795739;

final class MetadataCallback implements HttpMetadataTask.Callback {
    final Audio515854 outer;
    final AudioItem item;

    MetadataCallback(Audio515854 activity, AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }
@Override
public final void onInfoReceived(ShoutcastInfo shoutcastinfo) {
     outer.handleShoutcastInfo(item, shoutcastinfo);
}

@Override
public final void onError(String s, int i) {
    // Only error codes -3 and -1 store their message; other codes are dropped.
    if(i== -3 || i == -1)
        outer.metadataMessage = s;
}
}
