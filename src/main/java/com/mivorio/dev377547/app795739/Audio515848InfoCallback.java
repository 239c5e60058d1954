/*
 * Turns a finished track info lookup for one item into the activity's info dialog. Dialog 3 is
 * closed first. The activity's shared track fields are then overwritten in full: title and
 * description always come from the item, artist, album and year come from the result, and the
 * stream text is emptied. Only after every field is set does the code call updateTrackInfo, raise
 * showingTrackInfo, call buildTrackInfoContent and open dialog 2, in that order.
 */
package com.mivorio.dev377547.app795739;

final class Audio515848InfoCallback
  implements InfoCallback
{
  final Audio515848 activity;
  final AudioItem item;

  Audio515848InfoCallback(Audio515848 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The dialog with id 3 is removed before dialog 2 is shown with the new info.
    this.activity.removeDialog(3);
    this.activity.dismissTrackInfo();
    // The title never comes from the lookup result, so a result with its own title does not change
    // what the dialog shows.
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, using blank artist, album and year fields.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Shoutcast text is cleared so details from an earlier stream do not carry over.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.buildTrackInfoContent();
    this.activity.showDialog(2);
  }
}
