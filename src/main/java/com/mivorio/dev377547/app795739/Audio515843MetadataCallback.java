/*
 * Routes the outcome of an HTTP metadata lookup for one item back to an Audio515843. A result goes
 * to showTrackInfo together with the item. The error path only writes lastBadHtml and neither
 * closes nor opens a dialog.
 */
package com.mivorio.dev377547.app795739;

final class Audio515843MetadataCallback implements HttpMetadataTask.Callback {
	final Audio515843 activity;
	final AudioItem item;

	Audio515843MetadataCallback(Audio515843 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);				
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML; other errors are ignored and show nothing.
		if ((code == -3) ||
				(code == -1)) {
			activity.lastBadHtml = html;
		}	
	}
}
