/*
 * Sends the result of an HTTP metadata lookup for one audio item back to the activity. Success
 * goes to showTrackInfo along with that item, and a -3 or -1 error stores the reported string in
 * lastTrackInfoUrl.
 */
package com.mivorio.dev377547.app795739;

final class Audio515889MetadataCallback implements HttpMetadataTask.Callback {
	final Audio515889 outer;
	final AudioItem item;

	Audio515889MetadataCallback(Audio515889 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		// Metadata handling is left to the outer activity, for the item this callback was made
		// for.
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String string, int i) {
		// Only error codes -3 and -1 record the URL. All other codes are ignored.
		if (i == -3 || i == -1) {
			outer.lastTrackInfoUrl = string;
		}
	}
}
