/*
 * Removes dialog 3 from the owning activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Audio515846 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	TrackInfoErrorToast(Audio515846 audio515846) {
		outer = audio515846;
	}
}
