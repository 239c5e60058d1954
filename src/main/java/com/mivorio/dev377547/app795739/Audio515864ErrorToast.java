/*
 * Runnable bound to one Audio515864 activity for the error path of a track-info lookup. The
 * activity serves as both the dialog owner and the toast context.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class Audio515864ErrorToast implements Runnable {
	
	final Audio515864 outer;

	Audio515864ErrorToast(Audio515864 audio515864) {
		outer = audio515864;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the info dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
