/*
 * Passes the outcome of a server-status request back to an Audio515857 activity. A result goes to
 * showTrackInfo together with the item it was made for. Some failures store their URL in
 * lastFailedUrl.
 */
package com.mivorio.dev377547.app795739;

final class Audio515857MetadataCallback implements HttpMetadataTask.Callback {
    final Audio515857 owner;
    final AudioItem item;
	
    Audio515857MetadataCallback(Audio515857 audio, AudioItem item) {
		owner = audio;
        this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 record the URL; other codes are ignored.
		boolean isRetryableHttpError = (errorCode == -3) || (errorCode == -1);
		if(isRetryableHttpError) {
			owner.lastFailedUrl = url;
		}
	}
}
