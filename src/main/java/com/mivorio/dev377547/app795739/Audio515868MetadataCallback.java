/*
 * Callback for the HTTP metadata lookup started for one item. It holds that item and the
 * Audio515868 activity, and hands both success and error results back to the activity.
 */
package com.mivorio.dev377547.app795739;

final class Audio515868MetadataCallback
    implements HttpMetadataTask.Callback
{

    final Audio515868 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text; other errors leave the last stored
        // value as it is.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
    {
        // Displays stream info for the item that started the metadata request.
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    /**
     * The item is fixed at construction, so a late result is still shown for the track that
     * requested it.
     */
    Audio515868MetadataCallback(Audio515868 audio515868, AudioItem item)
    {
        this$0 = audio515868;
        val$item = item;
    }
}
