/*
 * Receives the result of a track info lookup for one item and turns it into the owner's info
 * dialog. Every call overwrites the owner's track fields, so nothing from an earlier item
 * survives. Title and description always come from the item, artist, album and year come from the
 * result, and the stream text is emptied. The owner's refresh and prepare calls run only after
 * every field is written, and showingTrackInfo is raised before dialog 2 is shown.
 */
package com.mivorio.dev377547.app795739;

/**
 * Fills the owner's track fields from the looked-up info and shows dialog 2 after closing dialog
 * 3.
 */
final class Audio515851TrackInfoCallback implements InfoCallback
{
    Audio515851TrackInfoCallback(Audio515851 audio515851, AudioItem audioitem)
    {
        owner = audio515851;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        // Null info still opens the dialog, showing blank artist, album and year instead of
        // leftover values.
        if(trackinfo != null)
        {
            owner.trackArtist = ((TrackInfo) (trackinfo)).artist;
            owner.trackAlbum = ((TrackInfo) (trackinfo)).album;
            owner.trackYear = ((TrackInfo) (trackinfo)).year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Stream statistics never come from this kind of lookup, so any left from an earlier
        // stream are cleared.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    /**
     * Both references are fixed at construction; the item supplies the title and description
     * whatever the lookup returns.
     */
    final Audio515851 owner;
    final AudioItem item;
}
