/*
 * Dismisses the owner's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    TrackInfoErrorRunnable(Audio515851 audio515851)
    {
        owner = audio515851;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio515851 owner;
}
