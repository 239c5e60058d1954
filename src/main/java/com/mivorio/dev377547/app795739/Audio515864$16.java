package com.mivorio.dev377547.app795739;

final class Audio515864$16 implements ShoutcastInfoFetcher.DownloadListener2 {
	
	final Audio515864 outer;
	final AudioItem item;

	Audio515864$16(Audio515864 audio515864, AudioItem audioitem) {
		outer = audio515864;
		item = audioitem;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastinfo) {
		Audio515864.access$3300(outer, item, shoutcastinfo);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 store the message for display; other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
			outer.streamErrorMessage = message;
	}
}
