/*
 * Marks a finished download in a cache file. It uses the map AudioCacheService has registered for
 * that file, otherwise reads the file from disk, or starts from an empty map when the file does
 * not exist yet. It then records the path, the retained flag and the DOWNLOADED status, and saves
 * the whole map.
 */
package com.talvibex.aghani.annasr;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: records KEY at PATH as a kept download in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one, and saves that file; replies SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("com.talvibex.aghani.annasr.AudioCacheUpdater");
    }

    @Override
    void handle(Intent intent) {
        String filename = intent.getStringExtra("com.talvibex.aghani.annasr.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.talvibex.aghani.annasr.extra.KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = readCacheFile(filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // setPath also deletes the file previously recorded for this key when it differs from
            // the new path.
            map.setPath(key, intent.getStringExtra("com.talvibex.aghani.annasr.extra.PATH"));
            map.setRetained(key, true);
            // Status is set last, so a statusListener on a registered map finds the record already
            // complete.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            writeCacheFile(filename, map);
            reply("SAVED", intent);
        } catch (Exception e) {
            e.printStackTrace();
            reply("ERROR", intent);
        }
    }
}
