/*
 * Runnable that ends a track-info lookup for one captured item on the Audio515868 activity when no
 * metadata is available. It differs from the null-result path of Audio515868InfoCallback only in
 * calling disableMediaButton before the fields are set rather than just before showDialog.
 */
package com.mivorio.dev377547.app795739;

final class Audio515868TrackInfoFallback
    implements Runnable
{

    final Audio515868 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Opens the track info dialog with only the item's title and description, leaving every
        // other field empty.
        this$0.removeDialog(3);
        this$0.clearShoutcastInfo();
        this$0.disableMediaButton();
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        this$0.ensureTrackInfoDialog();
        this$0.trackInfoShowing = true;
        // Fields are set before showDialog so the dialog displays this item's values.
        this$0.showDialog(2);
    }

    Audio515868TrackInfoFallback(Audio515868 audio515868, AudioItem item)
    {
        this$0 = audio515868;
        val$item = item;
    }
}
