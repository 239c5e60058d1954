/*
 * Runnable that, when run, fills Audio515905's info fields from the captured item alone and opens
 * dialog 2, first closing dialog 3, the progress dialog and any child dialogs so none stays over
 * it.
 */
package com.mivorio.dev377547.app795739;

final class Audio515905TrackInfoFallback implements Runnable {
	final Audio515905 owner;
	final AudioItem item;

	Audio515905TrackInfoFallback(Audio515905 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that shows dialog 2 with only the item's title and description, blanking every
		// other field.
		owner.removeDialog(3);
		owner.dismissProgressDialog();
		owner.dismissChildDialogs();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.dismissOptionsMenu();
		owner.showingTrackInfo = true;
		// showingTrackInfo is set before showDialog, so the owner knows the info dialog is up when
		// it is built.
		owner.showDialog(2);
	}
}
