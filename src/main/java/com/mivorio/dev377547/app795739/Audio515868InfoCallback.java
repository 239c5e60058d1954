/*
 * Turns a TrackInfo result for one captured item into the Audio515868 info fields, then prepares
 * and shows the track info dialog. Title and description always come from the item. Artist, album
 * and year come from the result when there is one.
 */
package com.mivorio.dev377547.app795739;

final class Audio515868InfoCallback
    implements InfoCallback
{

    final Audio515868 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2, the track info dialog, is shown.
        this$0.removeDialog(3);
        this$0.clearShoutcastInfo();
        this$0.infoTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year left empty instead of
        // holding old values.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        // ensureTrackInfoDialog runs after every field is assigned and before trackInfoShowing is
        // set and showDialog is called, so it works with this item's values.
        this$0.ensureTrackInfoDialog();
        this$0.trackInfoShowing = true;
        this$0.disableMediaButton();
        this$0.showDialog(2);
    }

    Audio515868InfoCallback(Audio515868 audio515868, AudioItem item)
    {
        this$0 = audio515868;
        val$item = item;
    }
}
