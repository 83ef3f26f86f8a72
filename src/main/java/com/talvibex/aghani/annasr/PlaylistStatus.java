/*
 * Lists the steps a playlist passes through while it is loaded, expanded and saved, each step with
 * its own error outcome and, for loading and expanding, a cancelled outcome.
 */
package com.talvibex.aghani.annasr;

/** The playlist manager's latest status, kept in its preferences under the constant's name. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
