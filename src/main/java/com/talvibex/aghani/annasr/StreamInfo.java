/*
 * Holds either the parsed SHOUTcast counters and title, or only a title. The info tasks build it
 * through withSongTitle or parseShoutcastStatus, and the one shared empty instance stands for a
 * failed or fruitless fetch.
 */
package com.talvibex.aghani.annasr;

/** What is known of a track or stream: a stream's SHOUTcast status, or just a song title. */
public class StreamInfo {
    /**
     * Its title is "" and all of its counters are 0.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners;
    /** 1 while the stream is up, 0 when it is down. */
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /** In kbit/s. */
    int bitrate;
    private String songTitle = "";

    /** Nothing known; callers compare against it by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    static StreamInfo withSongTitle(String songTitle) {
        StreamInfo info = new StreamInfo();
        info.songTitle = songTitle;
        return info;
    }

    /**
     * A SHOUTcast 7.html status line: current listeners, stream status, peak listeners, max
     * listeners, unique listeners, bitrate, song title (which may itself hold commas), inside
     * HTML tags.
     */
    static StreamInfo parseShoutcastStatus(String page) {
        // Tags are stripped first, and then the text is split into at most seven parts, so commas
        // in the title stay in the last part. For example, "<body>5,1,9,100,7,128,A, B</body>"
        // gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, or a non-number in any of the first six, throws
        // NumberFormatException, which callers catch.
        if (fields.length < 7) {
            throw new NumberFormatException("Not a SHOUTcast status line: " + page);
        }
        StreamInfo info = withSongTitle(fields[6].trim());
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.streamStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        return info;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
