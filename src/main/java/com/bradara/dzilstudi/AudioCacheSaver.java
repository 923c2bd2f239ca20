package com.bradara.dzilstudi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the map registered as {@link AudioCacheService#getCache}(FILENAME) to that file of the
 * app's files, in the foreground, and broadcasts SAVED; ERROR when it cannot be written, CANCELLED
 * when no map is registered under the name, so there is nothing to save.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    /** Started with startForegroundService, so it goes to the foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        // startForegroundService requires the service to call startForeground soon after it
        // starts; onCreate does it before any intent is handled.
        startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setShowWhen(false)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bradara.dzilstudi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // CANCELLED leaves any existing file untouched.
        broadcastResult(map == null ? "CANCELLED" : save(fileName, map) ? "SAVED" : "ERROR", intent);
    }

    /**
     * Writes the map to the named file of the app's files; false when that fails. Savers and
     * updaters run on threads of their own, so one file is written by one at a time.
     */
    final boolean save(String fileName, AudioCacheMap map) {
        // The lock is the class, not the file name, so saves of different files also wait for each
        // other.
        synchronized (AudioCacheSaver.class) {
            // MODE_PRIVATE replaces the file's content rather than appending to it.
            try (Writer out = new BufferedWriter(new OutputStreamWriter(openFileOutput(fileName, MODE_PRIVATE)))) {
                map.writeTo(out);
                return true;
            } catch (IOException | IllegalArgumentException e) {
                return false;
            }
        }
    }

    /** Broadcasts this class's result action with the request's extras. */
    final void broadcastResult(String result, Intent request) {
        // getClass() gives an AudioCacheUpdater its own action names.
        Intent broadcastIntent = new Intent(getClass().getName() + ".broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras go back, so receivers can match the result to the file name
        // sent.
        broadcastIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
