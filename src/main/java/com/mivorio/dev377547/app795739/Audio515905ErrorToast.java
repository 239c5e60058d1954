/*
 * Runnable holding an Audio515905 activity; each run reports on that activity that the track info
 * lookup failed, using a long toast.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class Audio515905ErrorToast implements Runnable {
	final Audio515905 owner;

	Audio515905ErrorToast(Audio515905 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before showing a toast that the track info could not be fetched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
