/*
 * Runnable bound to one Audio515861 activity, used when fetching track info fails; its dialog and
 * toast calls belong on the activity's main thread.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class Audio515861ErrorToast implements Runnable {
    final Audio515861 outer;

    Audio515861ErrorToast(Audio515861 activity) {
        outer = activity;
    }

    /**
     * Dismisses the progress dialog 3 and reports the failure with a toast instead of showing the
     * info dialog.
     */
    public final void run() {
        outer.removeDialog(3);

        Toast
            .makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
