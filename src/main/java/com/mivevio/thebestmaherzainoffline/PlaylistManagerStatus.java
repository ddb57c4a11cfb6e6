package com.mivevio.thebestmaherzainoffline;

/**
 * Status of Audio350080_PlaylistManager. It is stored by name in the manager's shared
 * preferences, so a constant must not be renamed or removed.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
