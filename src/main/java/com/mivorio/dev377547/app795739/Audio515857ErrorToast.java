/*
 * Closes dialog 3 on the owning activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class Audio515857ErrorToast implements Runnable {
	final Audio515857 owner;

	Audio515857ErrorToast(Audio515857 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		// The progress dialog is removed before the toast, so the failure is not hidden behind it.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
