/*
 * Callback that an HttpMetadataTask reports to for Audio515905. It carries the AudioItem the
 * request was made for and changes no owner state itself except lastBadHtml.
 */
package com.mivorio.dev377547.app795739;

final class Audio515905MetadataCallback implements HttpMetadataTask.Callback {
	final Audio515905 owner;
	final AudioItem item;

	Audio515905MetadataCallback(Audio515905 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		// Passes the received info, with the item it was requested for, back to the owning
		// activity.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML; other errors leave lastBadHtml as it
		// was.
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
