/*
 * Names each stage of a playlist manager's load, expand and save requests, with UNKNOWN when none
 * is recorded.
 */
package com.Welvotec.myapp;

/**
 * The state of a playlist manager's last request, persisted by name in its preferences and sent
 * with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
