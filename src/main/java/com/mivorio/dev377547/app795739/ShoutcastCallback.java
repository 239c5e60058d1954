/*
 * Passes the HTTP metadata results for one audio item back to the owning activity, which shows any
 * Shoutcast info it receives for that item.
 */
package com.mivorio.dev377547.app795739;

final class ShoutcastCallback implements HttpMetadataTask.Callback {

	final AudioItem item;
	final Audio515846 outer;

	ShoutcastCallback(Audio515846 audio515846, AudioItem audioitem) {
		outer = audio515846;
		item = audioitem;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastinfo) {
		outer.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are
		// ignored.
		if (i == -3 || i == -1) {
			outer.lastBadHtml = s;
		}
	}
}
