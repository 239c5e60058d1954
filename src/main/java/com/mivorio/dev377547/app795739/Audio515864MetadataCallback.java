/*
 * Callback for the HTTP metadata lookup started for one item. It holds that item and the
 * Audio515864 activity, and writes both success and error results back into the activity.
 */
package com.mivorio.dev377547.app795739;

final class Audio515864MetadataCallback implements HttpMetadataTask.Callback {
	
	final Audio515864 outer;
	final AudioItem item;

	Audio515864MetadataCallback(Audio515864 audio515864, AudioItem audioitem) {
		outer = audio515864;
		item = audioitem;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastinfo) {
		// The item captured at construction is passed, so the result is tied to the track that
		// started the lookup and not to whatever is selected now.
		outer.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 remember the URL, which is then not looked up again.
		if (errorCode == -3 || errorCode == -1)
			outer.lastBadHtml = message;
	}
}
