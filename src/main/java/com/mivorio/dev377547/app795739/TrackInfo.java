/*
 * Holds the title, artist, album and year tags read from a MediaMetadataRetriever. The private
 * constructor leaves read as the only way to make one.
 */
package com.mivorio.dev377547.app795739;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one file. A tag the file does not have is null.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the retriever's data source; null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null only when all four tags are missing. A file with just a year tag still yields a
        // TrackInfo with three null fields.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(title, artist, album, year);
    }
}
