/*
 * Keeps per-track cache records in a concurrent map. A record is created on the first write, and a
 * read that misses returns CacheItem.empty(), so readers never get null. Writing a new path
 * through setPath or mergeFrom deletes the file the old record pointed to on a background
 * FileDeleter and reports the outcome to deleteListener. Status changes go to statusListener, and
 * toJson and fromJson convert the records to and from the single JSON object stored in a cache
 * file.
 */
package com.talvibex.aghani.annasr;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's records by track uri: status, the downloaded file's full path, whether the file is
 * kept (retained) and the resume position. Its files live in getDirectory().
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** A map that stands for no cache; AudioCacheService never attaches listeners to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String DIRECTORY = "Android/data/com.talvibex.aghani.annasr/files/audio_cache";

    /**
     * Both listeners are package-visible and may be null; every callback site checks before
     * calling.
     */
    DeleteListener deleteListener;
    StatusListener statusListener;
    /**
     * ConcurrentHashMap lets toJson and mergeFrom iterate while other threads add records, without
     * a ConcurrentModificationException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores an empty record on first use, so every setter works on a key never seen
     * before. Reads go through getItem instead and never add records.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /** The key has a kept download: retained, with a path. */
    public boolean exists(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // cached is the retained flag. A record that is not retained, or that has no path yet, is
        // not reported as existing.
        return item != null && item.cached && item.filePath.length() > 0;
    }

    public String getPath(String key) {
        // An unknown key reads from CacheItem.empty(), so no record is created.
        return getItem(key).filePath;
    }

    /** A file the map recorded before and that this path replaces is deleted. */
    public void setPath(String key, String path) {
        CacheItem item = entry(key);
        // Runs before the assignment so that it still sees the old path. Setting the same path
        // again deletes nothing.
        deleteReplaced(key, item.filePath, path);
        item.filePath = path;
    }

    /** A fresh file in getDirectory() for the key, keeping the uri's extension. */
    public String newPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Only letters, digits and dots are kept in the extension, so "?x=1" in ".mp3?x=1" reduces
        // it to ".mp3x1".
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        // A random name means two downloads of the same key never share a file.
        return new File(getDirectory(), UUID.randomUUID() + extension).getAbsolutePath();
    }

    public String getDirectory() {
        // The external storage root plus a fixed relative path. It is recomputed on each call.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.Status status) {
        entry(key).state = status;
        if (statusListener != null) {
            // The listener runs synchronously on the caller's thread, after the new status is
            // stored.
            statusListener.onStatusChanged(key, status);
        }
    }

    public CacheItem.Status getState(String key) {
        return getItem(key).state;
    }

    public void setRetained(String key, boolean retained) {
        entry(key).cached = retained;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** The key's record, CacheItem.empty() when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** Takes over the other map's records, which are the newer; files they replace are deleted. */
    public void mergeFrom(AudioCacheMap other) {
        // Records from the other map win over existing ones with the same key; keys found only in
        // this map are kept.
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem old = items.get(e.getKey());
            if (old != null) {
                deleteReplaced(e.getKey(), old.filePath, e.getValue().filePath);
            }
            // The incoming record object itself is stored, so both maps share it afterwards.
            items.put(e.getKey(), e.getValue());
        }
    }

    private void deleteReplaced(final String key, final String oldPath, String newPath) {
        // Nothing is deleted for an empty old path, an unchanged path or a file that is already
        // gone, so deleteListener only hears about files that existed.
        if (oldPath.length() > 0 && !oldPath.equals(newPath) && new File(oldPath).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean ok) {
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(key, oldPath, ok);
                    }
                }
            }).execute(oldPath);
        }
    }

    /** The records as the cache files hold them. */
    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // Each record becomes an object with status, path, retained and progress. Status is
            // stored by enum name, so renaming a CacheItem.Status constant makes older files fail
            // to load.
            json.put(e.getKey(), new JSONObject().put("status", item.state.name()).put("path", item.filePath)
                    .put("retained", item.cached).put("progress", item.progress));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        // The parsed map has no listeners; a caller that needs them must set them afterwards.
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = map.entry(key);
            // valueOf throws IllegalArgumentException for an unknown name, and a missing field
            // throws JSONException, so one bad record fails the whole file.
            item.state = CacheItem.Status.valueOf(record.getString("status"));
            item.filePath = record.getString("path");
            item.cached = record.getBoolean("retained");
            item.progress = record.getInt("progress");
        }
        return map;
    }
}
