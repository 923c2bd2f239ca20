/*
 * Exercises AudioCacheService under Robolectric through started intents, direct calls and its
 * binder. setUp serves a temporary folder holding a 100,000-byte track and an HTML page over a
 * local ContentServer, creates the service, and registers a LocalBroadcastManager receiver that
 * records each AudioCache broadcast in events and snapshots the download notification on each
 * FileDownloader PROGRESS. Tests wait on the services runner until a broadcast or state appears,
 * then assert on the recorded events, the files written and item statuses. tearDown undoes the
 * global changes, the static cache registry and java.io.tmpdir, so tests do not leak into one
 * another.
 */
package com.bradara.dzilstudi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bradara.dzilstudi.CacheItem.Status;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioCacheService through its intents and its binder, each service it starts run as Android
 * would run it, downloading from the content-server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the service and its downloader use here.
     */
    private static final String P = "com.bradara.dzilstudi.";
    private static final String ERROR_MESSAGE = P + "extra.ERROR_MESSAGE", FILENAME = P + "extra.FILENAME";
    private static final String FROM_URI = P + "extra.FROM_URI", TO_PATH = P + "extra.TO_PATH";
    /**
     * Saved before setUp points java.io.tmpdir at the app's cache, so tearDown can restore it.
     */
    private static final String TMPDIR = System.getProperty("java.io.tmpdir");

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Each received broadcast except PROGRESS, in arrival order; event() returns the first match,
     * so tests clear the list before waiting for a second event of an action already seen.
     */
    private final List<Intent> events = new ArrayList<>();
    private final ServiceRunner services = new ServiceRunner();
    private int startId;
    /**
     * Overwritten on each PROGRESS broadcast, so it holds the latest notification.
     */
    private Notification progress;
    private Application app;
    private ContentServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PROGRESS comes straight from FileDownloader; every other registered action is an
            // AudioCache one.
            if (intent.getAction().endsWith("PROGRESS")) {
                // Runs right after the service's receiver has posted the progress notification.
                progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            } else {
                events.add(intent);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // As on Android, java.io.tmpdir is the app's cache directory.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        File www = folder.newFolder();
        // 100,000 zero bytes, the size downloadsATrack checks on the downloaded copy; page.html is
        // there to be served as text/html and refused.
        Files.write(new File(www, "a.mp3").toPath(), new byte[100_000]);
        Files.write(new File(www, "page.html").toPath(), "<html></html>".getBytes());
        server = new ContentServer(www);
        // create() runs onCreate; tests then call the service's methods directly or reach
        // onStartCommand through send().
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED ERROR CANCELLED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A filter must contain each category of an intent it matches, and FileDownloader's
        // broadcasts carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        services.destroy();
        server.stop();
        // The registry is static and would otherwise carry this test's caches into the next one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        System.setProperty("java.io.tmpdir", TMPDIR);
    }

    private String url(String name) {
        return server.getBaseUrl() + name;
    }

    private Intent event(String action) {
        for (Intent intent : events) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Waits through the services runner until a broadcast of that action is recorded, then returns
     * the first one.
     */
    private Intent await(String action) throws Exception {
        services.await(() -> event(action) != null);
        return event(action);
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : events) {
            // Keeps only STATUS_CHANGE events for this key, so the list is one item's status
            // sequence in order.
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    /** Puts a downloaded file for the URL in the cache. */
    private File cached(String url) throws IOException {
        File file = new File(service.getFilePath(url));
        file.getParentFile().mkdirs();
        // Ten bytes, unlike the server's 100,000, written where the service looks for the file and
        // then flagged as downloaded.
        Files.write(file.toPath(), new byte[10]);
        service.setItemFlag(url, true);
        return file;
    }

    private File cacheFile(String name, String text) throws IOException {
        return Files.write(app.getFileStreamPath(name).toPath(), text.getBytes()).toFile();
    }

    private String content(String name) throws IOException {
        return new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()));
    }

    @Test
    public void downloadsATrack() throws Exception {
        String url = url("a.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(url, false, true, play));
        // Checked before any waiting, so the item is still QUEUED.
        assertEquals(Status.QUEUED, service.getItem(url).status);
        assertEquals(service.getFilePath(url), await("DOWNLOADED").getStringExtra(TO_PATH));
        assertEquals(url, event("DOWNLOADING").getStringExtra(FROM_URI));
        // The progress notification's text is the cached file's name.
        assertEquals(service.getFileNameFor(url), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(100_000, new File(service.getFilePath(url)).length());
        assertEquals(Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isDownloaded(url));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "PLAY".equals(i.getAction())));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void findsATrackInTheCache() throws Exception {
        String url = url("a.mp3");
        cached(url);
        assertTrue(service.download(url));
        // A cache hit is answered without starting any service.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(service.getFilePath(url), await("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertEquals(Status.READY, service.getItem(url).status);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void reportsFailedDownloads() throws Exception {
        assertTrue(service.download(url("gone.mp3")));
        // The server answers 404 for a missing file, and the error message carries that status.
        assertTrue(await("ERROR").getStringExtra(ERROR_MESSAGE).contains("404"));
        assertEquals(Status.ERROR, service.getItem(url("gone.mp3")).status);
        events.clear();
        assertTrue(service.download(url("page.html")));
        // The HTML page is refused by its content type, so nothing is kept at its cache path.
        assertTrue(await("ERROR").getStringExtra(ERROR_MESSAGE).contains("text/html"));
        assertFalse(service.isDownloaded(url("page.html")));
        assertFalse(new File(service.getFilePath(url("page.html"))).exists());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, download returns false and starts no service.
        assertFalse(service.download(url("a.mp3")));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void cancelsADownload() throws Exception {
        String url = url("a.mp3");
        service.download(url);
        // Takes the queued download intent off the started list, so the cancel's intent, started
        // next, can be run first.
        Intent download = shadowOf(app).getNextStartedService();
        // Starting the cancel runs FileDownloader's onStartCommand, which records the cancel time
        // at once; the waiting download then falls under that cancel.
        service.cancelDownload(url);
        // The cancel reaches the downloader while the download waits in its queue.
        services.start(shadowOf(app).getNextStartedService());
        // Handled after the cancel, it ends CANCELLED without ever reaching DOWNLOADING, which is
        // why statuses holds only QUEUED and CANCELLED.
        services.start(download);
        services.await(() -> service.getItem(url).status == Status.CANCELLED);
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String url = url("a.mp3");
        File file = cached(url);
        send(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, url));
        assertEquals(file.getPath(), await("DELETED").getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        assertEquals(Status.READY, service.getItem(url).status);
        // A second delete finds nothing cached and returns false.
        assertFalse(service.deleteCachedFile(url));
    }

    @Test
    public void savesTheCacheMap() throws Exception {
        service.setItemField("k", 7);
        send(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "c6"));
        assertEquals("c6", await("SAVED").getStringExtra(FILENAME));
        // Saved lines are tab-separated: key, type, status and downloaded flag, then further
        // fields.
        assertTrue(content("c6").startsWith("k\t7\tREADY\tfalse\t"));
        send(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "c6")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // With ONLY_IF_CHANGED and no change since the last save, no service is started.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void loadsACacheMap() throws Exception {
        service.setItemField("k", 1);
        service.setCurrentFile("c7");
        // Switching to a file that is not written yet ends in an ERROR broadcast, awaited here
        // before the file is created.
        await("ERROR");
        // One entry: type 3, status DOWNLOADED, downloaded flag true.
        cacheFile("c7", "http://h/a.mp3\t3\tDOWNLOADED\ttrue\t\n");
        send(new Intent(P + "AudioCache.action.LOAD_CACHE"));
        assertEquals("c7", await("LOADED").getStringExtra(FILENAME));
        assertEquals(3, service.getItem("http://h/a.mp3").type);
        assertTrue(service.isDownloaded("http://h/a.mp3"));
        // Loading merges into the current items instead of replacing them.
        assertTrue(service.containsItem("k"));
        events.clear();
        cacheFile("c7", "not a cache file\n");
        send(new Intent(P + "AudioCache.action.LOAD_CACHE"));
        await("ERROR");
        assertNull(event("LOADED"));
    }

    @Test
    public void switchesTheCurrentFile() throws Exception {
        service.setCurrentFile("s1");
        await("ERROR");
        service.setItemField("k", 1);
        service.setCurrentFile("s2");
        // Switching away saves the current items under the old name and clears them; switching
        // back reads them again.
        assertEquals("s1", await("SAVED").getStringExtra(FILENAME));
        assertTrue(content("s1").startsWith("k\t1\t"));
        assertFalse(service.containsItem("k"));
        service.setCurrentFile("s1");
        assertTrue(service.containsItem("k"));
    }

    @Test
    public void mergesAnOldFileOnce() throws Exception {
        File old = cacheFile("old", "http://h/old.mp3\t2\tREADY\tfalse\t\n");
        service.setItemField("k", 1);
        // Merges "old" into the current items and then deletes the file, so the second preload has
        // nothing to start.
        service.preloadFile("old");
        assertEquals("old", await("LOADED").getStringExtra(FILENAME));
        assertEquals(2, service.getItem("http://h/old.mp3").type);
        assertTrue(service.containsItem("k"));
        services.await(() -> !old.exists());
        service.preloadFile("old");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void recordsADownloadInItsOwnFile() throws Exception {
        String url = url("a.mp3");
        service.setCurrentFile("other");
        await("ERROR");
        service.download(url);
        // The download began while "other" was current, so its result is recorded and saved there,
        // not in "x".
        service.setCurrentFile("x");
        services.await(() -> event("DOWNLOADED") != null && event("SAVED") != null);
        assertEquals(url, event("DOWNLOADED").getStringExtra(FROM_URI));
        assertFalse(service.containsItem(url));
        assertTrue(AudioCacheService.getCache("other").isDownloaded(url));
        assertTrue(content("other").startsWith(url + "\t0\tDOWNLOADED\ttrue\t"));
    }

    @Test
    public void dropsTheLeastRecentlyUsedPastCapacity() throws Exception {
        String url = url("a.mp3");
        File file = cached(url);
        // Adding getCacheSize items on top of the cached one exceeds capacity by one; the cached
        // URL, used least recently, is dropped and its file deleted.
        for (int i = 0; i < AudioCacheService.getCacheSize(); i++) {
            service.setItemState("k" + i, Status.READY);
        }
        assertFalse(service.containsItem(url));
        assertEquals(url, await("DELETED").getStringExtra(FROM_URI));
        assertFalse(file.exists());
        assertTrue(service.containsItem("k0"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readsAndSetsItemsThroughTheBinder() throws Exception {
        // onBind returns a LocalBinder whose service is this same instance.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertSame(service, bound);
        String key = "http://h/dir/t.mp3?v=1";
        assertFalse(bound.containsItem(key));
        // An unknown key still reads, as an item with READY status.
        assertEquals(Status.READY, bound.getItem(key).status);
        bound.setItemField(key, 4);
        bound.setItemField(key, 5, Status.QUEUED);
        bound.setItemState(key, Status.ERROR);
        bound.setItemFlag(key, true);
        // LocalBroadcastManager delivers on the main looper, so it is idled before the status
        // events are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each setter reports a status, even setItemFlag, which leaves ERROR unchanged.
        assertEquals(Arrays.asList("READY", "QUEUED", "ERROR", "ERROR"), statuses(key));
        assertEquals(5, bound.getItem(key).type);
        assertTrue(bound.containsItem(key) && bound.isDownloaded(key));
        // The file name ends with the URL's last path segment after an underscore, without the
        // query.
        assertTrue(bound.getFileNameFor(key).endsWith("_t.mp3"));
        assertEquals(new File(app.getCacheDir(), "audio_cache").getPath(), bound.getCacheDirectory());
        assertEquals(new File(bound.getCacheDirectory(), bound.getFileNameFor(key)).getPath(), bound.getFilePath(key));
    }
}
