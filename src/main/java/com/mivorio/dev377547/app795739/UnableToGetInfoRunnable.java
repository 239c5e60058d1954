/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
final Audio515854 outer;

UnableToGetInfoRunnable(Audio515854 activity) {
    super();
    this.outer = activity;
}

@Override
public final void run() {
	outer.removeDialog(3);
	Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
}
}
