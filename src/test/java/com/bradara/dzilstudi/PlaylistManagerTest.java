/*
 * Runs one scenario against two IntentService playlist managers, a newer and an older one, whose
 * methods differ in name but are passed to a generic check as method references. check registers a
 * local broadcast receiver for the five manager broadcasts and feeds intents straight to
 * onHandleIntent. It then idles the main looper and compares the broadcasts received plus the kept
 * status as one string. The steps save, load, expand and cancel playlists and must run in order,
 * since later steps reuse the files and the loaded playlist that earlier ones left.
 */
package com.bradara.dzilstudi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Each manager runs its intents as Android runs an IntentService; both must give the same results. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both managers share this extra prefix, while the actions use each manager's own prefix.
     */
    private static final String EXTRA = "com.bradara.dzilstudi.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Records each broadcast as the last dot-separated part of its action, then its STATUS and
     * PLAYLIST_ID extras when present, in that order. For example, a broadcast ending in
     * PLAYLIST_LOADED with PLAYLIST_ID pl-1 becomes "PLAYLIST_LOADED pl-1".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String s = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            for (String extra : new String[] {"STATUS", "PLAYLIST_ID"}) {
                if (intent.hasExtra(EXTRA + extra)) s += " " + intent.getStringExtra(EXTRA + extra);
            }
            broadcasts.add(s);
        }
    };

    /**
     * check registers the same receiver on each run, so it is unregistered after every test.
     */
    @After public void unregister() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test public void newerManagerLoadsExpandsSavesAndCancels() throws Exception {
        check(Audioplayer_1581217120_cbde22928b_PlaylistManager.class,
                Audioplayer_1581217120_cbde22928b_PlaylistManager::onHandleIntent,
                Audioplayer_1581217120_cbde22928b_PlaylistManager.getActionPrefix(),
                Audioplayer_1581217120_cbde22928b_PlaylistManager::createLoadIntent,
                Audioplayer_1581217120_cbde22928b_PlaylistManager::readStatus,
                Audioplayer_1581217120_cbde22928b_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1581217120_cbde22928b_PlaylistManager::setLoadedPlaylist);
    }

    @Test public void olderManagerLoadsExpandsSavesAndCancels() throws Exception {
        check(Audioplayer_1581212711_81953a5067_PlaylistManager.class,
                Audioplayer_1581212711_81953a5067_PlaylistManager::onHandleIntent,
                Audioplayer_1581212711_81953a5067_PlaylistManager.getActionPrefix(),
                Audioplayer_1581212711_81953a5067_PlaylistManager::createLoadIntent,
                Audioplayer_1581212711_81953a5067_PlaylistManager::getStatus,
                Audioplayer_1581212711_81953a5067_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1581212711_81953a5067_PlaylistManager::setCurrentPlaylist);
    }

    /**
     * Generic over the manager class; the functions supply each manager's own way to handle an
     * intent, build a load intent, read the status, and get and set the loaded playlist.
     */
    private <T extends IntentService> void check(Class<T> type, BiConsumer<T, Intent> handle, String prefix,
            BiFunction<Context, String, Intent> loadIntent, Function<ContextWrapper, PlaylistStatus> status,
            Supplier<Playlist> loaded, Consumer<Playlist> setLoaded) throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // A filter must list every category an intent carries, so broadcasts sent with
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Runs one intent on the manager; gives the broadcasts it sent, then the status it kept.
        BiFunction<T, Intent, String> run = (manager, intent) -> {
            broadcasts.clear();
            // The handler runs on the test thread. Idling the main looper then delivers the local
            // broadcasts it sent, giving for example "[PLAYLIST_SAVED] SAVED".
            handle.accept(manager, intent);
            shadowOf(Looper.getMainLooper()).idle();
            return broadcasts + " " + status.apply(app);
        };
        // Only created: intents go straight to onHandleIntent instead of through onStartCommand.
        T manager = Robolectric.buildIntentService(type).create().get();

        // SAVE, then LOAD: fresh, stale (older than the max age), missing, no name
        Playlist source = new Playlist("pl-1", "First");
        source.pathPrefix = "http://127.0.0.1/";
        // SAVE writes the playlist that is currently loaded, so it is set first.
        setLoaded.accept(source);
        assertEquals("[PLAYLIST_SAVED] SAVED", run.apply(manager, intent(prefix, "SAVE", "pl.json")));
        assertEquals("[PLAYLIST_LOADED pl-1] FRESH", run.apply(manager, loadIntent.apply(app, "pl.json")));
        assertEquals("http://127.0.0.1/", loaded.get().pathPrefix);
        assertEquals("First", loaded.get().name);
        // Lets the saved file grow older than the 1 ms maximum age given next, so that load
        // reports STALE.
        Thread.sleep(5);
        Intent stale = loadIntent.apply(app, "pl.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals("[PLAYLIST_NOT_LOADED STALE] STALE", run.apply(manager, stale));
        // A missing file gives NOT_FOUND, while a null filename counts as a load error.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND] NOT_FOUND", run.apply(manager, loadIntent.apply(app, "none.json")));
        assertEquals("[ERROR ERROR_LOADING] ERROR_LOADING", run.apply(manager, loadIntent.apply(app, null)));

        // EXPAND the loaded playlist with the default arrays and save it; it loads back with the tracks
        Intent expand = intent(prefix, "EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.default_playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.default_playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.default_playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.default_playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // EXPAND fills the loaded pl-1 from the four default resource arrays, reports that, then
        // saves because SAVE_AFTER_EXPANDING is set, so two broadcasts arrive in that order.
        assertEquals("[PLAYLIST_EXPANDED pl-1, PLAYLIST_SAVED] SAVED", run.apply(manager, expand));
        // After expanding, AudioService also reports the playlist.
        assertEquals("pl-1", AudioService.getPlaylist().id);
        assertEquals(2, AudioService.getPlaylist().tracks.size());
        // Clearing the loaded playlist makes the next load read expanded.json from storage, so the
        // track checks test what was saved.
        setLoaded.accept(null);
        assertEquals("[PLAYLIST_LOADED pl-1] FRESH", run.apply(manager, loadIntent.apply(app, "expanded.json")));
        List<AudioItem> tracks = loaded.get().tracks;
        assertEquals(2, tracks.size());
        assertEquals("track2.wav", tracks.get(1).fileName);
        assertEquals("Track 2", tracks.get(1).title);
        assertEquals("audio/x-wav", tracks.get(1).trackType);
        setLoaded.accept(null);
        // With nothing loaded, EXPAND fails with ERROR_EXPANDING and does not save.
        assertEquals("[ERROR ERROR_EXPANDING] ERROR_EXPANDING", run.apply(manager, expand));

        // CANCEL holds for the later intents of that instance; a requested cancellation stops a read
        T cancelled = Robolectric.buildIntentService(type).create().get();
        // CANCEL goes through onStartCommand on a fresh instance, not through the handler. The
        // test expects the later load and expand on that instance to report cancellation, the
        // expand together with the playlist id.
        cancelled.onStartCommand(intent(prefix, "CANCEL", null), 0, 1);
        assertEquals("[ERROR CANCELLED_LOADING] CANCELLED_LOADING", run.apply(cancelled, loadIntent.apply(app, "pl.json")));
        setLoaded.accept(source);
        assertEquals("[ERROR CANCELLED_EXPANDING pl-1] CANCELLED_EXPANDING", run.apply(cancelled, expand));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.cancellation = Playlist.PlaylistFile.Cancellation.REQUESTED;
        // Drives PlaylistFile directly: with cancellation already REQUESTED before load, the read
        // ends as cancelled.
        file.load(app, "expanded.json");
        assertTrue(file.isCancelled());
    }

    /**
     * Builds the action as prefix + "action." + action with a FILENAME extra, which may be null,
     * as with CANCEL.
     */
    private static Intent intent(String prefix, String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }
}
