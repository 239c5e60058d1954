/*
 * Runnable that holds only the Audio515868 activity. It uses it both to remove the progress dialog
 * and as the context for the error toast, so it needs no item and writes no info fields.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class Audio515868ErrorToast
    implements Runnable
{

    final Audio515868 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast saying the track info could not be fetched.
        Toast.makeText(this$0, com.mivorio.dev377547.app795739.R.string.unable_to_get_track_info, 1).show();
    }

    Audio515868ErrorToast(Audio515868 audio515868)
    {
        this$0 = audio515868;
    }
}
