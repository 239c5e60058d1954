/*
 * Opens the track info dialog for one item when no looked-up data is available, replacing progress
 * dialog 3 with dialog 2. The activity's shared track fields are filled from the item alone.
 * showingTrackInfo is raised just before showDialog(2), so the flag is already set when dialog 2
 * opens.
 */
package com.mivorio.dev377547.app795739;

final class Audio515848TrackInfoFallback
  implements Runnable
{
  final Audio515848 activity;
  final AudioItem item;

  Audio515848TrackInfoFallback(Audio515848 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.dismissTrackInfo();
    // Here content is built before the fields are set, unlike $17 which builds after
    // updateTrackInfo().
    this.activity.buildTrackInfoContent();
    this.activity.trackInfoTitle = this.item.title;
    // Fallback with no track data: only the item's title and description are shown.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
