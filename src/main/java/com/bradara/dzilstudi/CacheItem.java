package com.bradara.dzilstudi;

/**
 * An item of an {@link AudioCacheMap}, kept there under the URL it is downloaded from.
 */
public class CacheItem {

    /** The item's state; AudioCacheService broadcasts it by name. */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The number a client gives the item through setItemField. */
    public int type;
    /**
     * READY is the default; mergeFrom takes it, and a type of 0, as unknown.
     */
    public Status status = Status.READY;
    /** True while the downloaded file is held in the cache directory. */
    public boolean downloaded;
    /** The partial file a download writes before it is moved into place; empty until set. */
    public String tempPath = "";

    /** A new item that knows nothing yet: READY, not downloaded. */
    public static CacheItem empty() {
        // Always a new object, so changing one returned by getItem changes no map.
        return new CacheItem();
    }
}
