/*
 * A single callback, given the entry's key and the status just set.
 */
package com.talvibex.aghani.annasr;

/** Told of every status a cache map sets for one of its entries. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status newStatus);
}
