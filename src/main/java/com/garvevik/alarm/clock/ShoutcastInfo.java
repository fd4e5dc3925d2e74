/*
 * Turns a Shoutcast status page into numbers and a song title, with one shared empty instance for
 * anything that cannot be parsed.
 */
package com.garvevik.alarm.clock;

/**
 * A Shoutcast server's status line (its 7.html page): current listeners, stream status, peak
 * listeners, listener limit, unique listeners, bitrate and song title, comma separated.
 */
final class ShoutcastInfo {

    /**
     * Every failed parse returns this same object, so its fields must not be changed.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    int online;
    int peakListeners;
    int listenerLimit;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for no information.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the page's text; a page that is not a status line gives empty().
     */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 keeps commas inside the title, so
        // "<body>5,1,9,100,4,128,Song, Part 2</body>" gives the title "Song, Part 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.listenerLimit = Integer.parseInt(fields[3].trim());
            // fields[4] is never read, and maxListeners copies the limit instead.
            info.maxListeners = info.listenerLimit;
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    String getSongTitle() {
        return songTitle;
    }
}
