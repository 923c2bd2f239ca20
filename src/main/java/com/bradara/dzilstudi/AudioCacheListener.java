package com.bradara.dzilstudi;

/**
 * Implemented by AudioCacheService: sets the downloaded flag of a cache item.
 */
public interface AudioCacheListener {

    /**
     * Marks the item under the key as downloaded or not.
     */
    void setItemFlag(String key, boolean flag);

    /** Told of every change of a cache item, with the item's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
