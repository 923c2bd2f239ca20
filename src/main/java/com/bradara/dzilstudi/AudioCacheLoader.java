package com.bradara.dzilstudi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the cache file FILENAME of the app's files into a new {@link AudioCacheMap}, registers it
 * with {@link AudioCacheService#registerCache} and broadcasts LOADED; FILE_NOT_FOUND when there is
 * no such file, ERROR when it does not read. MERGE_AND_DELETE is echoed on each.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.bradara.dzilstudi.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.bradara.dzilstudi.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the named cache file of the app's files (getFileStreamPath) into a new map. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName)))) {
            // Sized to the cache size, so a file with more lines keeps only its last ones. A
            // dropped item that was downloaded has its file deleted, and with no delete listener
            // no one is told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            map.readFrom(in);
            return map;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // Registered only when the whole file reads; after a failure no map is registered.
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.bradara.dzilstudi.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
