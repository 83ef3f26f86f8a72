/*
 * On the file service's worker thread, serialises the map AudioCacheService has registered under
 * the requested file name and overwrites that file.
 */
package com.talvibex.aghani.annasr;

import android.content.Intent;

/** Writes the cache map registered under FILENAME to that file; replies SAVED or ERROR. */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("com.talvibex.aghani.annasr.AudioCacheSaver");
    }

    @Override
    void handle(Intent intent) {
        String filename = intent.getStringExtra("com.talvibex.aghani.annasr.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            if (map == null) {
                // An unregistered name goes through the catch so that it reports ERROR, like an IO
                // or JSON failure.
                throw new IllegalStateException("No cache map registered for " + filename);
            }
            writeCacheFile(filename, map);
            reply("SAVED", intent);
        } catch (Exception e) {
            e.printStackTrace();
            reply("ERROR", intent);
        }
    }
}
