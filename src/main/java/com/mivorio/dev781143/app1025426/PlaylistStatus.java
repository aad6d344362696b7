/*
 * Names the stages and outcomes of loading, expanding and saving a playlist; loading and expanding
 * also have cancelled forms.
 */
package com.mivorio.dev781143.app1025426;

/**
 * The state of a playlist manager's last job, kept in its preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, SAVED, ERROR_SAVING,
    CANCELLED_LOADING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING
}
