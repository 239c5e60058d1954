/*
 * Closes dialog 3 on the held Audio515899 activity and shows a long toast that the track info
 * could not be fetched, each time it is run.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class Audio515899ErrorToast implements Runnable {
  final Audio515899 this$0;

  Audio515899ErrorToast(Audio515899 activity) {
    this$0 = activity;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not hidden behind it.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
