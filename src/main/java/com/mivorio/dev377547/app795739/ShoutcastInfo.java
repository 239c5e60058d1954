/*
 * Holds the numbers and song title of a stream server's status line. parse builds one from a
 * fetched page, and empty returns one shared all-zero instance for when there is no status.
 */
package com.mivorio.dev377547.app795739;

/**
 * The status of a live stream's server, from its /7.html page, whose body is one line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 */
final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    /** The stream status; non-zero means a source is on air. */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /** In kbit/s. */
    int bitrate;
    private String songTitle = "";

    /** The shared instance that stands for "no server status"; callers compare it by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses a status page. Fields missing from the end of the line stay 0 (the song title "");
     * a count that is not a number means the page is no status page, and null is returned.
     */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped first, and the split limit of 7 keeps commas inside the title. For
        // example, <body>3,1,10,100,5,128,Song, Title</body> gives counts 3,1,10,100,5,128 and the
        // title "Song, Title".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        ShoutcastInfo info = new ShoutcastInfo();
        int[] counts = new int[6];
        for (int i = 0; i < fields.length && i < counts.length; i++) {
            try {
                counts[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                // An empty page also lands here, since "" splits into one empty field that
                // parseInt rejects.
                return null;
            }
        }
        info.currentListeners = counts[0];
        info.online = counts[1];
        info.peakListeners = counts[2];
        info.maxListeners = counts[3];
        info.uniqueListeners = counts[4];
        info.bitrate = counts[5];
        if (fields.length == 7) {
            // The title is kept untrimmed, unlike the counts.
            info.songTitle = fields[6];
        }
        return info;
    }

    /** The title now playing; never null, "" when the server sends none. */
    String getSongTitle() {
        return songTitle;
    }
}
