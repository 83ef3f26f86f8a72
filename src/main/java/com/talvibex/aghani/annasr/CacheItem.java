/*
 * Holds one track's cache record: its download and playback state, the downloaded file's path,
 * whether that file is kept, and where playback resumes.
 */
package com.talvibex.aghani.annasr;

/** The cache's record of one track. */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * This single shared instance is what every call to empty() returns, so a change to its fields
     * would be seen by all callers.
     */
    private static final CacheItem EMPTY = new CacheItem();

    Status state = Status.NONE;
    /** The downloaded file's full path, "" before a download. */
    String filePath = "";
    /** The downloaded file is kept in the cache. */
    boolean cached;
    /** The position to resume playing from, in milliseconds. */
    int progress;

    /** The record of a track the cache has no entry for. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
