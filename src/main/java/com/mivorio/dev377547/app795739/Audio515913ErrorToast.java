/*
 * When run, closes dialog 3 on the held Audio515913, then shows the unable_to_get_track_info
 * message as a toast; duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class Audio515913ErrorToast implements Runnable {
    final Audio515913 this$0;

    Audio515913ErrorToast(Audio515913 audio515913) {
        this.this$0 = audio515913;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
