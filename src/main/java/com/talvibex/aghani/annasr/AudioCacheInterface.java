/*
 * Declares the operations a download cache exposes to players and screens: reading and changing a
 * track's record, starting or running a download, and deleting the stored file.
 */
package com.talvibex.aghani.annasr;

import android.app.PendingIntent;

/** What the download cache offers its clients, keyed by a track's uri. */
public interface AudioCacheInterface {
    void setStatus(String key, CacheItem.Status status);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String key);

    CacheItem getCacheItem(String key);

    boolean isCached(String key);

    boolean hasEntry(String key);

    String getCachePath(String key);

    boolean deleteCached(String key);

    void setRetained(String key, boolean state);

    void setProgress(String key, int progress);
}
