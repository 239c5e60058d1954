/*
 * Runnable that reports a failed track-info lookup on an Audio515843: it removes dialog 3, then
 * shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class Audio515843ErrorToast implements Runnable {
	final Audio515843 activity;

	Audio515843ErrorToast(Audio515843 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure message so the two are not shown together.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
