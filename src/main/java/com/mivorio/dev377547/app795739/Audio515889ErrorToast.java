/*
 * Runnable that handles a failed track-info request by dismissing dialog 3 of the held activity
 * and showing a toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class Audio515889ErrorToast implements Runnable {
	final Audio515889 outer;

	Audio515889ErrorToast(Audio515889 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast is shown. Duration 1 is Toast.LENGTH_LONG.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
