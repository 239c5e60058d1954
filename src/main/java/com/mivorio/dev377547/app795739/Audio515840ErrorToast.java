/*
 * Closes dialog id 3 on the given Audio515840 and shows a long toast saying track info could not
 * be fetched, using that object as the toast's context.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class Audio515840ErrorToast implements Runnable {

  final Audio515840 audio;

  Audio515840ErrorToast(Audio515840 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
