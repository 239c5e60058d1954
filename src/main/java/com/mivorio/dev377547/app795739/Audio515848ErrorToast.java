/*
 * Closes the progress dialog with id 3 on the activity, then reports in a long toast that track
 * info could not be fetched.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class Audio515848ErrorToast
  implements Runnable
{
  final Audio515848 activity;

  Audio515848ErrorToast(Audio515848 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Removes dialog 3 and shows a long toast in place of the track info dialog.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
