/*
 * When run, shows a long toast on the held Audio515914, kept in the outer field declared last,
 * that track info could not be fetched.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class Audio515914ErrorToast implements Runnable {

    Audio515914ErrorToast(Audio515914 audio) {
		outer = audio;
    }

    @Override
    public final void run() {
		// Dialog 3 must close even on failure, before the toast appears.
		outer.removeDialog(3);

		Toast.makeText(
		  outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
		).show();
    }
    private final Audio515914 outer;
}
