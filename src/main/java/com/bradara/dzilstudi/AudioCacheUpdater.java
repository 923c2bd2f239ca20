package com.bradara.dzilstudi;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one (action SET_DOWNLOADED): marks
 * KEY downloaded in AUDIO_CACHE_FILENAME (the registered map, else the file), saves that file and
 * broadcasts SAVED with the intent's extras; ERROR when it cannot be read or saved, CANCELLED when
 * the file at PATH is gone. Like {@link AudioCacheSaver}, it runs in the foreground.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends with no broadcast.
        if (!"com.bradara.dzilstudi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.bradara.dzilstudi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bradara.dzilstudi.extra.KEY");
        String result = "CANCELLED";
        // PATH must be set: a null path makes new File throw.
        if (new File(intent.getStringExtra("com.bradara.dzilstudi.extra.PATH")).exists()) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    // An unregistered map is read fresh from the file and saved, but not
                    // registered. A missing file ends in ERROR.
                    map = AudioCacheLoader.read(this, fileName);
                }
                map.setItemFlag(key, true);
                // Each setter reports on its own; the last report is DOWNLOADED, after the flag is
                // already set.
                map.setItemState(key, CacheItem.Status.DOWNLOADED);
                result = save(fileName, map) ? "SAVED" : "ERROR";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        broadcastResult(result, intent);
    }
}
