/*
 * The states a playlist manager reports while loading, expanding and saving a playlist: in
 * progress, finished, failed and, except for saving, cancelled.
 */
package com.privomex.Wisin;

/**
 * Status of a playlist manager's last operation. The managers store it by name() in their
 * preferences and send it in the STATUS extra, and read it back with valueOf, so a constant must
 * not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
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
