/*
 * Passes the outcome of an HTTP metadata lookup for one audio item to the activity, either as a
 * result for showTrackInfo or as error text.
 */
package com.mivorio.dev377547.app795739;

// Callback for the results of a metadata lookup
final class Audio515884MetadataCallback implements HttpMetadataTask.Callback {
	/**
	 * The track the lookup was started for, passed along with the resolved result.
	 */
	final AudioItem item;
	final Audio515884 outer;

	Audio515884MetadataCallback( Audio515884 activity, AudioItem audioItem ) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onInfoReceived( ShoutcastInfo result ) {
		outer.showTrackInfo( item, result );
	}

	@Override
	public final void onError( String html, int status ) {
		// Keep the text reported with these error statuses
		if ( ( status == -3 ) || ( status == -1 ) ) {
			// Other statuses leave lastBadHtml untouched, so it keeps the text from the latest -3
			// or -1 error.
			outer.lastBadHtml = html;
		}
	}
}
