package com.bradara.dzilstudi;

/**
 * Where a playlist manager's last load, expansion or save stands; the managers keep it in their
 * SharedPreferences by name.
 */
public enum PlaylistStatus {
    /**
     * Kept by name, so renaming a constant changes the stored value it matches.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
