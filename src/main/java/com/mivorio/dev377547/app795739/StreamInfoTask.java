/*
 * Runs TrackInfo.read on a background thread for the first uri passed to execute. It hands the
 * result to the callback on the main thread; the result is null when the source fails or has no
 * tags.
 */
package com.mivorio.dev377547.app795739;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file that is not an asset: a local path or a remote file's URL.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoCallback callback;

    StreamInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL with a scheme goes to the media framework as is; a plain path is opened as a file.
            if (uri.contains("://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            // read returns null when none of the four tags is present, so the callback cannot tell
            // that case from a failure.
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A file the decoder cannot open has no tags to show.
            return null;
        } finally {
            try {
                // Runs on every path, including after a failure, so the retriever's resources are
                // always freed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
