package com.talvibex.aghani.annasr;

/**
 * Held by the screen for the life of its cache-service connection and dropped with it; the
 * screen keeps no tracking state in it.
 */
public class CacheStatusTracker {
}
