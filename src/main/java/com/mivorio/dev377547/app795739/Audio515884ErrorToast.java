/*
 * Runnable that closes dialog 3 of the held activity and reports a failed track-info request with
 * a long toast using the unable_to_get_track_info string.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class Audio515884ErrorToast implements Runnable {
	final Audio515884 outer;

	Audio515884ErrorToast( Audio515884 audio515884 ) {
		outer = audio515884;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and reports the failure with a long toast instead of showing any track
		// info.
		outer.removeDialog( 3 );
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
