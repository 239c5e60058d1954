/*
 * Runnable that holds only the Audio515874 activity, used as the dialog owner and the toast
 * context. Unlike the other track-info runnables, it needs no item and writes no info fields.
 */
package com.mivorio.dev377547.app795739;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio515874UnableToGetInfoRunnable implements Runnable {
    
    final Audio515874 activity;
    
    Audio515874UnableToGetInfoRunnable(Audio515874 activity) {
        
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
