/*
 * Runs on AudioCacheFileService's worker thread: it parses the named file, then publishes the map
 * through AudioCacheService's registry so other services can find it by file name.
 */
package com.talvibex.aghani.annasr;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME and registers its map under that name; replies LOADED,
 * FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("com.talvibex.aghani.annasr.AudioCacheLoader");
    }

    @Override
    void handle(Intent intent) {
        String filename = intent.getStringExtra("com.talvibex.aghani.annasr.extra.FILENAME");
        try {
            AudioCacheMap map = readCacheFile(filename);
            // A CANCEL that arrived while the file was being read stops the map from being
            // registered.
            if (cancelled) {
                reply("CANCELLED", intent);
                return;
            }
            AudioCacheService.registerCacheMap(filename, map);
            reply("LOADED", intent);
        } catch (FileNotFoundException e) {
            reply("FILE_NOT_FOUND", intent);
        } catch (Exception e) {
            e.printStackTrace();
            reply("ERROR", intent);
        }
    }
}
