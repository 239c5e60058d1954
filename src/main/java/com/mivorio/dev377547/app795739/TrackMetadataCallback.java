/*
 * Passes one audio item's metadata results to the activity: received info goes to showTrackInfo,
 * error codes -3 and -1 store the message in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev377547.app795739;

final class TrackMetadataCallback implements HttpMetadataTask.Callback {
    
    final Audio515874 activity;
    final AudioItem item;
    
    TrackMetadataCallback(Audio515874 activity, AudioItem item) {
        
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        
        activity.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(String message, int code) {
        
        switch(code) {
            
                case -3:
                case -1:
                    {
                        activity.lastBadHtml = message;
                        break;
                    }
            }
    }
}
