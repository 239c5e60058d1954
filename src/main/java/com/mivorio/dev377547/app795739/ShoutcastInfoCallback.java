package com.mivorio.dev377547.app795739;

/**
 * Forwards stream info for one audio item to its owner screen.
 */
final class ShoutcastInfoCallback implements HttpMetadataTask.Callback
{
    ShoutcastInfoCallback(Audio515851 audio515851, AudioItem audioitem)
    {
        owner = audio515851;
        item = audioitem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the failing URL; any other code is ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    final Audio515851 owner;
    final AudioItem item;
}
