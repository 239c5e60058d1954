package com.mivorio.dev377547.app795739;

/**
 * Shows the track dialog using only the item's title and description, with the other fields blank.
 */
final class BlankTrackInfoRunnable implements Runnable
{
    BlankTrackInfoRunnable(Audio515851 audio515851, AudioItem audioitem)
    {
        owner = audio515851;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // The dialog is prepared before the fields are set here, unlike in
        // Audio515851TrackInfoCallback, where it is prepared after refreshTrackInfo.
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio515851 owner;
    final AudioItem item;
}
