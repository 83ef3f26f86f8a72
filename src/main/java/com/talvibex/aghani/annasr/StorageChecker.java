/*
 * Answers whether external storage is mounted for writing; the read-only and unmounted states both
 * return false.
 */
package com.talvibex.aghani.annasr;

import android.os.Environment;

public final class StorageChecker {
    private StorageChecker() {
    }

    /** The cache lives on external storage, which must be mounted for writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
