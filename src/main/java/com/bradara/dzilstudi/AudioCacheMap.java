package com.bradara.dzilstudi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by the URL each is downloaded from. It holds at most its
 * capacity: past it the least recently used item is dropped, and a dropped item's downloaded file
 * is deleted. Every change of an item is reported to {@link #statusListener}.
 * <p>
 * The methods are synchronized because the worker services read and write maps on their own
 * threads.
 */
public class AudioCacheMap {

    /** Told whether the file of a dropped item was deleted. */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** A map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Android points java.io.tmpdir at the app's cache directory, so the map needs no Context.
     */
    private final String cacheDirectory =
            new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: every read or write of an item makes it the most recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after inserts only: reads reorder items but never drop one. With capacity
                // 3, adding a fourth item drops the least recently used.
                if (size() <= capacity) {
                    return false;
                }
                // Only the file at getFilePath is deleted; the item's temp path is left.
                if (eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey());
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key) {
        final String path = getFilePath(key);
        // Nothing is started or reported when the file is already gone.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteComplete(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /** The item for the key, added when it is not there yet. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            // Adding can drop the least recently used item, so any setter may delete another
            // item's file.
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        // Called inside this map's lock, so the listener runs holding it, on the caller's thread.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.status);
        }
    }

    public synchronized void setItemField(String key, int type) {
        CacheItem item = item(key);
        item.type = type;
        changed(key, item);
    }

    public synchronized void setItemField(String key, int type, CacheItem.Status status) {
        CacheItem item = item(key);
        item.type = type;
        item.status = status;
        changed(key, item);
    }

    public synchronized void setItemState(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        item.status = status;
        changed(key, item);
    }

    /** Sets the downloaded flag. */
    public synchronized void setItemFlag(String key, boolean downloaded) {
        CacheItem item = item(key);
        item.downloaded = downloaded;
        changed(key, item);
    }

    /** The item for the key, or an empty item (not added) when there is none. */
    public synchronized CacheItem getItem(String key) {
        // get counts as a use in access order, so reading an item keeps it longer.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getState(String key) {
        return getItem(key).status;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /** Where the file downloaded from the key is kept. */
    public String getFilePath(String key) {
        return new File(cacheDirectory, getFileNameFor(key)).getPath();
    }

    /**
     * The last segment of the URL's path, after the URL's hash so that URLs ending alike keep
     * apart.
     */
    public String getFileNameFor(String url) {
        String path = url.replaceFirst("[?#].*", "");
        return Integer.toHexString(url.hashCode()) + "_" + path.substring(path.lastIndexOf('/') + 1);
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /** The partial file FileDownloader writes: the item's temp path, else the file path + ".part". */
    public synchronized String getTempPath(String key) {
        String tempPath = getItem(key).tempPath;
        return tempPath.length() > 0 ? tempPath : getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        // Unlike the other setters, this is not reported to the status listener.
        item(key).tempPath = tempPath;
    }

    /**
     * Takes in the other map's items. For an item in both, what the other map knows wins: its
     * type when set, its state when not READY, its temp path when set; downloaded in either stays
     * downloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // Copied under the other map's lock, which is released before this one is taken, so two
        // maps merging into each other do not deadlock.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem from = entry.getValue();
                // New keys are added in the other map's order and can drop this map's least
                // recently used items.
                CacheItem item = item(entry.getKey());
                if (from.type != 0) {
                    item.type = from.type;
                }
                // READY is the default, so it counts as unknown and never overwrites a state.
                if (from.status != CacheItem.Status.READY) {
                    item.status = from.status;
                }
                if (from.tempPath.length() > 0) {
                    item.tempPath = from.tempPath;
                }
                item.downloaded |= from.downloaded;
                changed(entry.getKey(), item);
            }
        }
    }

    /**
     * Writes the cache file: a line an item, least recently used first, its fields
     * tab-separated: key, type, state, downloaded, temp path.
     */
    synchronized void writeTo(Writer out) throws IOException {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // A key or temp path holding a tab or newline would not read back as one line of five
            // fields.
            out.write(entry.getKey() + '\t' + item.type + '\t' + item.status.name() + '\t'
                    + item.downloaded + '\t' + item.tempPath + '\n');
        }
    }

    /** Reads what writeTo wrote; a line that does not parse throws. */
    synchronized void readFrom(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            // Limit -1 keeps trailing empty fields, so an empty temp path still gives five.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Bad cache line: " + line);
            }
            // A repeated key updates the same item. Later lines become more recently used,
            // matching the order writeTo wrote.
            CacheItem item = item(fields[0]);
            item.type = Integer.parseInt(fields[1]);
            item.status = CacheItem.Status.valueOf(fields[2]);
            // Anything but "true", in any case, reads as false without throwing.
            item.downloaded = Boolean.parseBoolean(fields[3]);
            item.tempPath = fields[4];
        }
    }
}
