/*
 * Keeps one in-memory AudioCacheMap as the current map and starts FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater to fill, read and write maps. It turns
 * their local broadcasts back into item state changes and into its own broadcasts. A static
 * registry maps cache file names to maps, so a save, a switch or a merge can find a map by name.
 * Callers choose a map with setCurrentFile and then start downloads. Each download that reaches
 * the network raises activeDownloads and puts the service in the foreground, and a matching result
 * lowers the count; at zero the current map is saved if it changed and the foreground notification
 * is removed.
 */
package com.bradara.dzilstudi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that holds the current {@link AudioCacheMap}, downloads audio files into it through
 * {@link FileDownloader} and loads and saves cache maps through {@link AudioCacheLoader} and
 * {@link AudioCacheSaver}. Results are reported as local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheListener{

    /** Broadcast actions and extras sent by this service. */
    private static final String ACTION_STATUS_CHANGE =
            "com.bradara.dzilstudi.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ACTION_DOWNLOADED =
            "com.bradara.dzilstudi.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ACTION_DOWNLOADING =
            "com.bradara.dzilstudi.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_ACTION_DELETED =
            "com.bradara.dzilstudi.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ACTION_ALREADY_IN_CACHE =
            "com.bradara.dzilstudi.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_ACTION_SAVED =
            "com.bradara.dzilstudi.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_ACTION_ERROR =
            "com.bradara.dzilstudi.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_ACTION_LOADED =
            "com.bradara.dzilstudi.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_ACTION_CANCELLED =
            "com.bradara.dzilstudi.AudioCache.broadcast.CANCELLED";
    /**
     * In STATUS_CHANGE and ERROR broadcasts EXTRA_FILE holds the item key, and broadcastError
     * sends it empty.
     */
    private static final String EXTRA_FILE = "com.bradara.dzilstudi.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.bradara.dzilstudi.extra.ERROR_MESSAGE";
    /**
     * EXTRA_FROM_URI is the item key, which is the download source, in outgoing broadcasts and
     * downloader intents. EXTRA_TO_PATH is the target file path.
     */
    private static final String EXTRA_FROM_URI = "com.bradara.dzilstudi.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.bradara.dzilstudi.extra.TO_PATH";
    /**
     * EXTRA_STATUS holds CacheItem.Status.name(), so a receiver can turn it back with
     * Status.valueOf.
     */
    private static final String EXTRA_STATUS = "com.bradara.dzilstudi.extra.STATUS";
    /**
     * EXTRA_FILENAME names a cache map file in loader and saver intents and in the LOADED, SAVED
     * and CANCELLED broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.bradara.dzilstudi.extra.FILENAME";
    /**
     * Every AudioCacheMap this service creates gets this value as its first constructor argument,
     * and getCacheSize exposes it.
     */
    private static final int CACHE_SIZE =1024;

    /**
     * Preferences file that holds the boolean "notfound_" + name flags. markNotFound writes them
     * and preloadFile reads them.
     */
    private static final String CACHESERVICE_PREFS_NAME = "AudioCacheService";
    /**
     * Stays empty until the first setCurrentFile. Downloads are stamped with it as
     * AUDIO_CACHE_FILENAME, so a later result can be matched to the map it was started for, even
     * after a switch.
     */
    private String currentCacheName = "";

    /**
     * Both hold System.currentTimeMillis values. lastSaveTime comes from the saver's TIMESTAMP
     * extra, which is the time the save was requested. hasChangedSinceSave compares the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /** Number of foreground requests not yet matched by a finished, cancelled or failed download. */
    private int activeDownloads;
    /**
     * Built once on first use and then reused, so each progress update only replaces the text and
     * the progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Created first in onCreate. All broadcasts this service sends and all four receivers go
     * through this local manager.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static and created lazily by registerCache, so it is shared by every instance and outlives
     * onDestroy. An entry stays until it is overwritten or removed by name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;
    /**
     * When not null, it gets each status change after STATUS_CHANGE has been broadcast.
     */
    private AudioCacheListener.StatusListener listener;
    /**
     * Keys of downloads that were started here or reported as DOWNLOADING. It is set back to null
     * whenever a removal empties it, which is why isPending checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * A name left here is loaded by the saver receiver once a save ends. loadCache clears it when
     * it starts that same name.
     */
    private String pendingFileName = "";
    /**
     * loadingFileName and savingFileName hold the file being loaded or saved, or "" when none.
     * They stop a second identical request, and the receivers clear them when a matching result
     * arrives.
     */
    private String loadingFileName;
    private String savingFileName;

    static int getCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Each call must be matched by exactly one decrement in a receiver's result path. The
     * notification id stays the same, so several calls keep one notification while the counter
     * records how many results are still due.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * A null or empty name is ignored. A null cache removes the entry instead of putting it, since
     * ConcurrentHashMap rejects null values. After the lazy creation the inner null check always
     * passes.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if(null!=fileName&&fileName.length()>0){
            if(cacheRegistry==null){
                cacheRegistry= new ConcurrentHashMap<>();
            }
            if(cacheRegistry!=null){
                if(cache!=null) {
                    cacheRegistry.put(fileName, cache);
                }else {
                    cacheRegistry.remove(fileName);
                }
            }

        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name that was never
     * registered or was removed.
     */
    public static AudioCacheMap getCache(String fileName){
        if(null!=fileName&&fileName.length()>0) {
            if(cacheRegistry!=null) {
                return cacheRegistry.get(fileName);
            }
        }
        return null;
    }


    /**
     * apply() writes the flag asynchronously. preloadFile then skips the name, and nothing in this
     * class clears the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if(null!=fileName&&fileName.length()>0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(CACHESERVICE_PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Called by the map for its own deletions. On failure the path is formatted into
     * R.string.unable_to_delete_file and sent as an ERROR broadcast keyed by the item.
     */
    private AudioCacheMap.DeleteListener deleteListener=new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if(success){
                broadcastDeleted(key,path);
            }else {
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * This starting map gets its statusListener in onCreate. It stays current until setCurrentFile
     * switches maps, and onCreate replaces it only if it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deleteListener);

    /** Records the change time and broadcasts every item status change. */
    private AudioCacheListener.StatusListener statusListener= new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping the change time here makes hasChangedSinceSave true after any item change,
            // which arms the saves in saveCurrentCache.
            lastChangeTime =System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(broadcastIntent);
            if(listener!=null){
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The saver intent carries only the name and a timestamp, so the map is registered under that
     * name before the saver starts. A request for the name already being saved is dropped until a
     * saver result clears savingFileName. Requests for other names go through.
     */
    private void startSaving(String fileName, AudioCacheMap map){
        if(null!=fileName&&fileName.length()>0&&null!=map) {
            if(!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, map);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra("com.bradara.dzilstudi.extra.TIMESTAMP", System.currentTimeMillis());
                // Set before the service starts, so a second request for the same name, arriving
                // at once, is already refused.
                savingFileName = fileName;
                // On Android 8 and later the platform requires a service started this way to call
                // startForeground soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Switches to the named cache map. A map that is not in memory is loaded from file; until then a
     * new map stands in, or with mergeWithPrevious the previous map, which the loaded one takes in.
     * @param mergeWithPrevious merge the previous map into an existing map before switching
     */
    private void switchCache(String fileName, boolean mergeWithPrevious) {
        // Check if selected cache exist in memory else create new.
        AudioCacheMap nextMap = getCache(fileName);
        // Example: switching to "b" when nothing is registered under it. Without merge, a fresh
        // map replaces the current one. With merge, the current map object is also registered
        // under "b", so both names point to it. In both cases the loader is then started, and its
        // LOADED result for the current name runs switchCache again with merge.
        if(nextMap==null) {
            if(!mergeWithPrevious) {
                cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
            }
            // A fresh map has no status listener, and the merged map keeps receiving item changes
            // through this assignment.
            cache.statusListener = statusListener;
            registerCache(fileName, cache);
            loadCache(fileName);
        }else{
            // Listeners are attached again because a registered map may have had them nulled by
            // onDestroy, or may not have them at all.
            nextMap.deleteListener = deleteListener;
            nextMap.statusListener = statusListener;
            if(mergeWithPrevious) {
                // Skipping the case where both are the same object keeps a map from being merged
                // into itself.
                if (cache != null && cache != nextMap) {
                    nextMap.mergeFrom(cache);
                }
            }
            cache = nextMap;
        }
        // Set in both branches only after the map is chosen, so loadCache above still runs while
        // the old name is current.
        currentCacheName = fileName;
    }
    /**
     * Saves only when a status change is newer than the last save request. With an empty
     * currentCacheName, startSaving ignores the call.
     */
    private void saveCurrentCache(){
        if(hasChangedSinceSave()) {
            saveCache(currentCacheName);
        }
    }

    /**
     * Sent instead of starting a download when the item is flagged downloaded and its file exists.
     * EXTRA_TO_PATH holds that existing file.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * The timestamps come from System.currentTimeMillis, so a save counts only when it started
     * after the last status change. With both still zero nothing is saved.
     */
    private boolean hasChangedSinceSave(){
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Each bind gets a new LocalBinder around this instance. onUnbind returns true, so the system
     * calls onRebind on later binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. Ongoing and only-alert-once keep
     * repeated progress updates from alerting again or being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(
                    AudioCacheService.this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current cache map under the given file name.
     *
     * @param fileName name of the cache file
     */
    private void saveCache(String fileName) {
        // Always saves the current map object under the given name, whichever map that name points
        // to in the registry.
        startSaving(fileName, cache);
    }

    /**
     * Set semantics make the repeated add from the DOWNLOADING broadcast harmless.
     */
    private void addPendingDownload(String fromUri){
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Starts {@link AudioCacheLoader} to read the named cache file, unless it is already being loaded.
     */
    final void loadCache(String fileName) {
        // A repeat request for the file already loading is dropped. Any loader result for that
        // file clears loadingFileName: LOADED for the current name or for the loading name,
        // CANCELLED, FILE_NOT_FOUND or ERROR.
        if(null!=fileName&&fileName.length()>0) {
            if(!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(intent);
                // Clearing a matching pendingFileName stops the saver receiver from starting this
                // same load a second time.
                if(fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /** Forwards to the current cache map. */
    public final void setItemField(String key, int type) {
        // These forwarding methods do nothing when no map is set, for example after onDestroy.
        if(cache!=null) {
            cache.setItemField(key, type);
        }
    }

    /** Forwards to the current cache map. */
    public final void setItemField(String key, int type, CacheItem.Status status) {
        if(cache!=null){
            cache.setItemField(key, type, status);
        }
    }

    /** Set the state of the {@link CacheItem} for the key in the current cache map. */
    public final void setItemState(String key, CacheItem.Status status) {
        if(cache!=null) {
            cache.setItemState(key, status);
        }
    }

    /**
     * The fileName must not be null. The same name does nothing. With a current name set, the old
     * map is registered under its name, saved without a change check, and replaced without merge.
     * With no current name yet, the switch merges, so items set before the first file are kept.
     * Example: current "a", then setCurrentFile("b") registers and saves "a", then runs
     * switchCache("b", false).
     */
    public final void setCurrentFile(String fileName) {
        if(fileName.length()>0) {
            if (cache != null) {
                if(!fileName.equals(currentCacheName)) {
                    if (currentCacheName != null&&currentCacheName.length()>0) {
                        registerCache(currentCacheName, cache);
                        saveCache(currentCacheName);
                    }else{
                        switchCache(fileName, true);
                        return;
                    }
                    switchCache(fileName, false);
                }
            }else{
                switchCache(fileName, false);
            }
        }
    }

    /**
     * Sent after a finished download from both the downloader and the updater receivers, with the
     * final file path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if(cache!=null) {
            cache.setItemFlag(key, flag);
        }
    }

    /**
     * Returns true when the key is already pending, when its file is already cached, or when a
     * download was started. Returns false for no map, a null or empty key, or no network. The
     * pending check comes first, so a repeated call never raises activeDownloads twice for one
     * key.
     */
    public final boolean startDownload(String fromUri,boolean overwrite,boolean playIfReady,PendingIntent doOnComplete) {
        boolean result = false;
        if(isPending(fromUri)){
            return true;
        }
        if (cache != null && fromUri!=null&&fromUri.length()>0) {
            // If the item is flagged downloaded but its file is gone, this falls through and
            // downloads it again.
            if(!overwrite && cache.isDownloaded(fromUri)) {
                final String filePath = cache.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    cache.setItemState(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            // Without a connection nothing is changed and false is returned.
            if(NetworkUtils.isConnected()) {
                // The counter rises here, before the downloader starts. The content text is
                // cleared so the previous download's file name does not stay visible.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // QUEUED is the state that cancelDownload accepts, so a download can be cancelled
                // from this point on.
                cache.setItemState(fromUri, CacheItem.Status.QUEUED);
                // The mkdirs result is not checked, and an existing directory is left as it is.
                new File(cache.getCacheDirectory()).mkdirs();
                // The temp path is computed and stored on the item. The downloader itself gets the
                // final path through EXTRA_TO_PATH.
                String tempPath = cache.getTempPath(fromUri);
                cache.setTempPath(fromUri,tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                intent.putExtra("com.bradara.dzilstudi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bradara.dzilstudi.extra.AUTOPLAY", playIfReady);
                // This stamp lets FileDownloaderReceiver decide later whether the result belongs
                // to the then-current map or must go to AudioCacheUpdater.
                intent.putExtra("com.bradara.dzilstudi.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                intent.putExtra("com.bradara.dzilstudi.extra.TIMESTAMP", System.currentTimeMillis());
                // The PendingIntent goes with the request and is sent by a receiver after
                // DOWNLOADED when AUTOPLAY is true.
                if(doOnComplete!=null) {
                    intent.putExtra("com.bradara.dzilstudi.extra.AUTOPLAY_INTENT", doOnComplete);
                }
                intent.putExtra("com.bradara.dzilstudi.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.bradara.dzilstudi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Recorded only after startService, so this key reports as pending only once a
                // download was actually requested.
                addPendingDownload(fromUri);
                result = true;
            }
        }
        return result;
    }
    /**
     * Returns the directory that is currently in use to store cached items.
     * @return The current cache directory path.
     */
    public final String getCacheDirectory() {
        // An empty string means no map is set.
        if(cache !=null){
            return cache.getCacheDirectory();
        }
        return "";
    }
    /**
     * Also sent by both delete paths, with the deleted file path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * A generic error carries an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * fileName here is the item key, not a cache file name.
     */
    final void broadcastErrorMessage(String fileName,String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * fileName must not be null. It asks the loader to read another cache file so its map can be
     * merged into the current one. Names flagged as not found and the current name are skipped.
     */
    public final void preloadFile(String fileName) {
        if(fileName.length()>0) {
            boolean skip = false;
            if(fileName.length()>0) {
                SharedPreferences sharedPreferences = getSharedPreferences(CACHESERVICE_PREFS_NAME, MODE_PRIVATE);
                if(sharedPreferences!=null){
                    skip= sharedPreferences.getBoolean("notfound_"+fileName,false);
                }
            }
            if(!skip&&!fileName.equals(currentCacheName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                // The loader receiver reads this same flag from the loader's results to tell
                // preload merges from plain loads.
                intent.putExtra("com.bradara.dzilstudi.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    /**
     * Both a null key and an empty or null set give false.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri);
    }

    /**
     * A plain download with no overwrite, no autoplay and no completion intent.
     */
    public final boolean download(String fromUri){
        return startDownload(fromUri,false,false,null);
    }
    /**
     * Only QUEUED or DOWNLOADING items get a cancel request, and other states are ignored. The
     * counter and the pending set change later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri){
        if (cache != null && fromUri != null&&fromUri.length()>0) {
            CacheItem.Status state = cache.getState(fromUri);
            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.bradara.dzilstudi.FileDownloader.action.CANCEL",null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra("com.bradara.dzilstudi.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.bradara.dzilstudi.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(cancelIntent);
            }
        }
    }


    /**
     * Delete a cached file that is downloaded already. The cache entry is reset to READY and no longer
     * flagged as downloaded.
     * @param key the URL the file was downloaded from
     * @return true if the key is downloaded in the current cache, false otherwise or without network.
     */
    public final boolean deleteCachedFile(final String key) {
        // The return value only says a deletion was handled. The file deletion itself runs
        // asynchronously, and its outcome arrives as a DELETED or ERROR broadcast.
        if(cache!=null&&key!=null&&key.length()>0&&NetworkUtils.isConnected()) {
            if(cache.isDownloaded(key)){
                final String filePath = cache.getFilePath(key);
                // A flagged item with an empty path still returns true, and nothing is changed.
                if(filePath!=null&&filePath.length()>0) {
                    if (new File(filePath).exists()) {
                        // The callback runs once the task finishes and reads the cache field then.
                        // The reset and the broadcast happen only on success.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteComplete(boolean success) {
                                if(success) {
                                    cache.setItemFlag(key, false);
                                    cache.setItemState(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, filePath);
                                }else{
                                    broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,filePath));
                                }
                            }}).execute(filePath);
                    } else {
                        // A file that is already gone is reset at once, and no DELETED broadcast
                        // is sent.
                        cache.setItemFlag(key, false);
                        cache.setItemState(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }}
        return false;
    }

    /**
     * With no map this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String key){
        if(cache!=null){
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * These lookups give neutral values, false or "", when no map is set.
     */
    public final boolean containsItem(String key){
        if(cache!=null){
            return cache.contains(key);
        }
        return false;
    }
    public final boolean isDownloaded(String key){
        if(cache!=null){
            return cache.isDownloaded(key);
        }
        return false;
    }

    public final String getFilePath(String key){
        if(cache!=null){
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getFileNameFor(String fromUrl){
        if(cache!=null){
            return cache.getFileNameFor(fromUrl);
        }
        return "";
    }

    /**
     * Sent after a plain load for the current name and after a successful preload merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Used for cancelled saves and cancelled loads. EXTRA_FILENAME tells which file it was.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * The broadcast manager is created first because the status listener and every receiver use
     * it. The notification channel exists before any startForeground call can need it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Low-importance channel for the download progress notification
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            // The channel id must match the id used by getNotificationBuilder. Before Android 8
            // channels do not exist and the builder ignores the id.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a map that is missing or equal to the shared EMPTY map, so the listeners are
        // never attached to EMPTY.
        if(cache == null||cache==AudioCacheMap.EMPTY){
            cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered once per instance, guarded by its field being null.
        // onDestroy unregisters it and sets the field back to null.
        if(downloaderReceiver==null) {
            // FileDownloader start/progress/completion events
            IntentFilter intentFilter = new IntentFilter(
                    "com.bradara.dzilstudi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bradara.dzilstudi.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bradara.dzilstudi.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bradara.dzilstudi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bradara.dzilstudi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver!=null){
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver==null) {
            // Saver completion/cancel/error events
            IntentFilter intentFilter = new IntentFilter(
                    "com.bradara.dzilstudi.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bradara.dzilstudi.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bradara.dzilstudi.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver!=null){
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in progress, so the first startSaving call is not refused.
                savingFileName="";
            }
        }
        if(loaderReceiver==null) {
            // Loader results, including missing cache files
            IntentFilter intentFilter = new IntentFilter(
                    "com.bradara.dzilstudi.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bradara.dzilstudi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bradara.dzilstudi.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bradara.dzilstudi.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null){
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise starts with no load in progress, so the first loadCache call goes
                // through.
                loadingFileName="";
            }
        }
        // Listens for AudioCacheUpdater results for downloads that FileDownloaderReceiver handed
        // to the updater.
        if(updaterReceiver==null) {
            // AudioCacheUpdater results
            IntentFilter filter = new IntentFilter("com.bradara.dzilstudi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bradara.dzilstudi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bradara.dzilstudi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null){
                broadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }

    }

    /**
     * Receivers are unregistered before the final save, so no results arrive while the service is
     * torn down. Listeners are detached because the map may stay reachable through the static
     * registry after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver!=null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver!=null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver= null;
            savingFileName="";
        }
        if(loaderReceiver!=null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver= null;
            loadingFileName="";
        }
        if(updaterReceiver!=null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save only if an item changed after the last save request.
        saveCurrentCache();
        if(cache!=null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Adds nothing to the default handling.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * intent must not be null and must carry an action. START only starts the service and does
     * nothing more, and SET_ITEM is accepted but does nothing. START_NOT_STICKY means the system
     * does not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if(!action.equals("com.bradara.dzilstudi.AudioCache.action.START")) {
            if (action.equals("com.bradara.dzilstudi.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty file name falls back to the current cache name.
                if ((null == fileName || fileName.length() == 0)
                        && null != currentCacheName && currentCacheName.length() > 0) {
                    fileName = currentCacheName;
                }
                // With ONLY_IF_CHANGED the save runs only if hasChangedSinceSave is true. Without
                // it the save always runs.
                if (!intent.getBooleanExtra("com.bradara.dzilstudi.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                    saveCache(fileName);
                }
            } else if (action.equals("com.bradara.dzilstudi.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((null == fileName || fileName.length() == 0)
                        && null != currentCacheName && currentCacheName.length() > 0) {
                    fileName = currentCacheName;
                }
                // The same fallback applies to loads, and loadCache ignores an empty result.
                loadCache(fileName);
            } else if (action.equals("com.bradara.dzilstudi.AudioCache.action.SET_ITEM")) {

            } else if (action.equals("com.bradara.dzilstudi.AudioCache.action.DOWNLOAD")) {
                // The extras mirror those startDownload writes to the downloader intent.
                final PendingIntent autoplayIntent=
                        intent.getParcelableExtra("com.bradara.dzilstudi.extra.AUTOPLAY_INTENT");
                startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                        intent.getBooleanExtra("com.bradara.dzilstudi.extra.OVERWRITE",false),
                        intent.getBooleanExtra("com.bradara.dzilstudi.extra.AUTOPLAY",false),
                        autoplayIntent);
            } else if (action.equals("com.bradara.dzilstudi.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
            }
        }
        // The service stays running until stopped, even after the intent is handled.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes later binds go through onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each handler acts on a result when its AUDIO_CACHE_FILENAME equals the current name, or when
     * the current map already holds the key. A download started for another file therefore still
     * updates the current map if the key is there.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra(
                    "com.bradara.dzilstudi.extra.AUDIO_CACHE_FILENAME");
            // A missing stamp counts as not active, so only the contains check can accept such a
            // result.
            boolean activeCache=audioCacheFilename!=null&&audioCacheFilename.equals(currentCacheName);

            // This branch does not return. The later action checks do not match, so falling
            // through has no effect.
            if("com.bradara.dzilstudi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri!=null&&fromUri.length()>0&&(activeCache||cache.contains(fromUri))) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setItemState(fromUri,CacheItem.Status.DOWNLOADING);
                    // Also records downloads this instance did not start itself, so later results
                    // find them pending.
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // The order is flag, state, autoplay, pending cleanup, broadcast and then the counter.
            // The foreground stop comes last, after the broadcast has gone out.
            if("com.bradara.dzilstudi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(null!=fromUri&& fromUri.length()>0) {
                    if(activeCache||cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Setting the flag before DOWNLOADED means any listener reacting to the
                        // status already sees the item as downloaded.
                        cache.setItemFlag(fromUri, true);
                        cache.setItemState(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires only here or, for results the current map did not take,
                        // in the updater receiver. REPORTED keeps it from firing in both.
                        if (intent.getBooleanExtra("com.bradara.dzilstudi.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent=
                                    intent.getParcelableExtra(
                                            "com.bradara.dzilstudi.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent!=null) {
                                try {
                                    // A cancelled PendingIntent is skipped without any report.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Computed before the removal below, because isPending reads the set that
                        // the removal empties. Example: two downloads put the count at 2. The
                        // first DOWNLOADED leaves 1 and the notification stays. The second brings
                        // it to 0, saves if changed and removes the notification.
                        boolean clearNotification = activeCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (clearNotification) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result stamped for another cache file is also written into that file by
                    // AudioCacheUpdater. This happens even when the current map took it above.
                    if(!activeCache) {
                        // The download belongs to another cache file; let AudioCacheUpdater record it there
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if(null!=audioCacheFilename&&
                                !audioCacheFilename.isEmpty()&&
                                null!=fromUri&&!fromUri.isEmpty()&& null!=path&&!path.isEmpty()) {
                            // The explicit component and action address the updater, and it is
                            // started in the foreground as startSaving does with the saver.
                            Intent updaterIntent = new Intent(
                                    "com.bradara.dzilstudi.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if(intent!=null){
                                // Copying all the downloader extras passes AUTOPLAY and
                                // AUTOPLAY_INTENT along, which the updater receiver reads again.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // Autoplay and DOWNLOADED were done above when the current map holds the key.
                            updaterIntent.putExtra("com.bradara.dzilstudi.extra.REPORTED", cache.contains(fromUri));
                            // KEY and PATH are the names the updater receiver reads back from the
                            // result.
                            updaterIntent.putExtra("com.bradara.dzilstudi.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.bradara.dzilstudi.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.bradara.dzilstudi.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                        }
                    }
                }
                return;
            }

            // Only updates the notification and does not touch the counter or the item state.
            if("com.bradara.dzilstudi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(null!=fromUri&&fromUri.length()>0) {
                    if(activeCache||cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra(
                                "com.bradara.dzilstudi.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.bradara.dzilstudi.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Show only the file name of the target path
                        if (toPath == null) {
                            toPath = "";
                        } else {
                            // Keeps only the part after the last separator. Example:
                            // "/data/audio/song.mp3" shows as "song.mp3", and a path with no
                            // separator is shown whole.
                            int slashIndex = toPath.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = toPath.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                toPath = toPath.substring(slashIndex + 1);
                            }
                        }
                        // Both byte counts are cast to int for setProgress. A total of 0 with
                        // determinate progress removes the progress bar.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reuses the foreground notification id, so the update replaces the
                        // notification that startForeground shows.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
                return;
            }

            // Unlike DOWNLOADED, this removes the pending key only when it also lowers the
            // counter.
            if("com.bradara.dzilstudi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(null!=fromUri&& fromUri.length()>0) {
                    if(activeCache||cache.contains(fromUri)) {
                        cache.setItemState(fromUri, CacheItem.Status.CANCELLED);
                        // The same release rule as DOWNLOADED: the result must be for the current
                        // file, or the key must still be pending here.
                        boolean clearNotification = activeCache || isPending(fromUri);
                        if (clearNotification) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // Marks the item ERROR and reports the downloader's message if it has one, otherwise a
            // generic error. It then releases the counter under the same rule.
            if("com.bradara.dzilstudi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null&& fromUri.length()>0) {
                    if(activeCache||cache.contains(fromUri)) {
                        cache.setItemState(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // An empty message counts as no message.
                        if(null!=errorMessage&&errorMessage.length()>0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }else {
                            broadcastError();
                        }
                        boolean clearNotification = activeCache || isPending(fromUri);
                        if(clearNotification){
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads =0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles {@link AudioCacheSaver} results and starts a pending cache load once the save is over.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only a result for the name in savingFileName counts. Results for other names are dropped
         * and leave the in-progress guard as it is.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.bradara.dzilstudi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (null != fileName && fileName.equals(savingFileName)) {
                    // Taking the request time, not the arrival time, keeps changes made during the
                    // save counted as unsaved. Example: save requested at 100, item changed at
                    // 105, SAVED arrives at 110. lastSaveTime is 100, which is below 105, so the
                    // next saveCurrentCache saves again.
                    lastSaveTime=intent.getLongExtra("com.bradara.dzilstudi.extra.TIMESTAMP", System.currentTimeMillis());
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName="";
                    // A load waiting in pendingFileName is started only after the save has ended,
                    // whether it saved, was cancelled or failed.
                    if(pendingFileName!=null&&pendingFileName.length()>0){
                        loadCache(pendingFileName);
                        pendingFileName="";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime as it is, so the map still counts as changed.
            if("com.bradara.dzilstudi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (null != fileName && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            // A failed save sends a generic error without the file name and, like a cancel, leaves
            // lastSaveTime as it is.
            if("com.bradara.dzilstudi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (null != fileName&&fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName="";
                    if(pendingFileName!=null&&pendingFileName.length()>0){
                        loadCache(pendingFileName);
                        pendingFileName="";
                    }
                }
            }
        }
    }
    /**
     * Handles {@link AudioCacheLoader} results: switches to or merges the loaded map, broadcasts LOADED,
     * and marks missing cache files in the preferences so later preloads skip them.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Preload merges and plain loads are told apart by the MERGE_AND_DELETE extra that the
         * loader sends back.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            // A LOADED without a file name is ignored.
            if("com.bradara.dzilstudi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName=intent.getStringExtra(EXTRA_FILENAME);
                if(null!=fileName&&fileName.length()>0){
                    // A merge happens only when getCache finds a map under a name other than the
                    // current one. That map takes in the current map, becomes current and is
                    // registered under the current name. Its own name is then removed, its file
                    // deleted and the name flagged not found.
                    if(intent.getBooleanExtra("com.bradara.dzilstudi.extra.MERGE_AND_DELETE",false)){
                        // Merge the loaded map into the current one, then delete its file
                        boolean merged= false;
                        if(null!=fileName&&fileName.length()>0) {
                            if(!fileName.equals(currentCacheName)) {
                                // Only a map found in the registry under the loaded name is
                                // merged. If there is none, nothing changes and no LOADED is sent.
                                final AudioCacheMap mapMemory = AudioCacheService.getCache(fileName);
                                if (null != mapMemory) {
                                    if (mapMemory != null) {
                                        mapMemory.deleteListener = deleteListener;
                                        mapMemory.statusListener = statusListener;
                                        // The current map is merged into the loaded one, not the
                                        // other way round, and the loaded object becomes current.
                                        if (mapMemory != cache && cache != null) {
                                            mapMemory.mergeFrom(cache);
                                        }
                                        // Registering under currentCacheName makes later saves and
                                        // switches find the merged map by the current name.
                                        cache = mapMemory;
                                        AudioCacheService.registerCache(currentCacheName, cache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The deletion runs asynchronously and its
                                    // outcome is ignored.
                                    final File file = AudioCacheService.this.getFileStreamPath(fileName);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleteComplete(boolean success) {}
                                        }).execute(path);
                                    }
                                    // The flag makes preloadFile skip this name from now on, since
                                    // its contents now live in the current map.
                                    markNotFound(AudioCacheService.this, fileName);
                                    merged=true;
                                    // Removing the old name keeps the merged map reachable only
                                    // under the current name.
                                    if(fileName!=null&&fileName.length()>0&&cacheRegistry!=null){
                                        cacheRegistry.remove(fileName);
                                    }
                                }
                            }
                        }
                        // Stamping a change makes the next saveCurrentCache write the merged map
                        // under the current name.
                        if(merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    } else {
                        // A plain load result counts only while its file is still current; a load
                        // that finishes after the user has switched away only ends the loading.
                        if (fileName.equals(currentCacheName)) {
                            // The merge keeps any items added to the current map while the load
                            // ran.
                            switchCache(fileName, true);
                            if(fileName.equals(pendingFileName)){
                                pendingFileName="";
                            }
                            lastChangeTime =System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            // The load for a name that is no longer current only releases the
                            // loading guard. No switch and no broadcast happen.
                            loadingFileName = "";
                        }
                    }
                }
                return;

            }
            // Only the load in progress counts. Its guard is cleared so the same name can be
            // loaded again.
            if("com.bradara.dzilstudi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName=intent.getStringExtra(EXTRA_FILENAME);
                if(null!=fileName&&fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName="";
                }
                return;
            }

            // For a preload the missing file is flagged so preloadFile skips it later. For a plain
            // load of the loading name, a generic error is sent and the name is not flagged.
            if("com.bradara.dzilstudi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Missing preload files are only flagged, and no error broadcast is sent.
                if(intent.getBooleanExtra("com.bradara.dzilstudi.extra.MERGE_AND_DELETE",false)){
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // A plain load that was not found is not flagged, so loading it again is still
                // allowed.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            // Preload errors are ignored and leave no flag, so a later preload of the same name
            // tries again.
            if("com.bradara.dzilstudi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(intent.getBooleanExtra("com.bradara.dzilstudi.extra.MERGE_AND_DELETE",false)){
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }

                return;
            }
        }
    }

    /**
     * Handles {@link AudioCacheUpdater} results for downloads that were recorded in another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * The updater reports saves of downloads into another cache file. Each result releases the
         * counter only when the key is still pending here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // The key and path come from the KEY and PATH extras that FileDownloaderReceiver put
            // on the updater intent.
            if("com.bradara.dzilstudi.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String fromUri=intent.getStringExtra("com.bradara.dzilstudi.extra.KEY");
                if(fromUri!=null&& fromUri.length()>0) {
                    final String toPath = intent.getStringExtra("com.bradara.dzilstudi.extra.PATH");
                    // REPORTED is true when the current map already held the key and
                    // FileDownloaderReceiver already did autoplay and DOWNLOADED.
                    final boolean reported = intent.getBooleanExtra("com.bradara.dzilstudi.extra.REPORTED", false);

                    // Fires the completion intent only if the downloader receiver did not, so
                    // playback starts once per download.
                    if (!reported && intent.getBooleanExtra("com.bradara.dzilstudi.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.bradara.dzilstudi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e){}
                        }
                    }
                    // Example: a pending key that was not reported drops from the set, DOWNLOADED
                    // is broadcast and the count falls by one. A reported key that is no longer
                    // pending changes nothing.
                    boolean clearNotification = false;
                    // isPending has already checked that pendingDownloads is not null, so the
                    // removal needs no null check.
                    if (isPending(fromUri)) {
                        clearNotification = true;
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        // Both branches broadcast DOWNLOADED, unless the downloader receiver did;
                        // only the pending case also releases the notification count.
                        broadcastDownloaded(fromUri, toPath);
                    }else if (!reported) {
                        // An unreported key that is no longer pending is still broadcast, but it
                        // does not lower the counter.
                        broadcastDownloaded(fromUri, toPath);
                    }
                    // The same zero rule as the downloader receiver: save if changed, then leave
                    // the foreground.
                    if (clearNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // A cancelled update only releases a pending key and its count. It sends no broadcast
            // and does not change the item state.
            if("com.bradara.dzilstudi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String fromUri=intent.getStringExtra("com.bradara.dzilstudi.extra.KEY");
                if(fromUri!=null&& fromUri.length()>0) {
                    boolean clearNotification = false;
                    // A key that is not pending here leaves the counter as it is.
                    if (isPending(fromUri)) {
                        clearNotification = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    // When the count reaches zero the service saves if changed and removes the
                    // notification.
                    if (clearNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // A failed update is handled like a cancel: no error broadcast is sent, and a pending
            // key is only released.
            if("com.bradara.dzilstudi.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String fromUri=intent.getStringExtra("com.bradara.dzilstudi.extra.KEY");
                if(fromUri!=null&& fromUri.length()>0) {
                    boolean clearNotification = false;
                    if(isPending(fromUri)){
                        clearNotification = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    // The lower bound of zero keeps an extra release from driving the counter
                    // negative.
                    if(clearNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads =0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
}
