/*
 * Drives the launcher Activity Audioplayer_1581217120_cbde22928b end to end against a local
 * ContentServer that holds track1.wav and track1.txt. setUp points the app's content-server
 * setting at that server, fakes media info, clears the static loaded playlist and hands
 * bindService a created AudioCacheService. start then launches the Activity and lets ServiceRunner
 * run the services it starts until the list shows two titles. The tests cover saving and reloading
 * the default playlist, downloading then playing a track on a tap, and building share text on a
 * long press, or showing a toast when reading metadata fails. tearDown releases the Activity, the
 * services, the server and static state so that tests do not leak into each other.
 */
package com.bradara.dzilstudi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The player started from the launcher, with the services it starts run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One runner per test: each service class the app starts gets a single instance for the whole
     * test, and all of them are destroyed in tearDown.
     */
    private final ServiceRunner services = new ServiceRunner();
    private ContentServer server;
    private ServiceController<AudioCacheService> cacheService;
    private ActivityController<Audioplayer_1581217120_cbde22928b> controller;
    private Audioplayer_1581217120_cbde22928b player;

    @Before
    public void setUp() throws Exception {
        // Points the JVM temp directory at the app's cache directory, so temp files made during
        // the test land there.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        File www = folder.newFolder();
        // 1000 zero bytes, not a playable WAV; playback in the shadow player rests on the
        // MediaInfo provider set below, not on these bytes.
        Files.write(new File(www, "track1.wav").toPath(), new byte[1000]);
        Files.write(new File(www, "track1.txt").toPath(), "The first verse".getBytes());
        server = new ContentServer(www);
        app.getSharedPreferences(Audioplayer_1581217120_cbde22928b.PREFS_NAME, 0).edit()
                .putString(Audioplayer_1581217120_cbde22928b.KEY_CONTENT_SERVER, server.getBaseUrl()).commit();
        // Every data source gets a 1000 ms duration and no preparation delay, so ShadowMediaPlayer
        // can prepare and play any cached file at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The loaded playlist is static and would survive from an earlier test; clearing it makes
        // the Activity load or build one itself.
        Audioplayer_1581217120_cbde22928b_PlaylistManager.setLoadedPlaylist(null);
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        // Robolectric does not create bound services by itself. The app's bindService gets the
        // binder of this already-created instance, so the Activity and the test work with the same
        // cache service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.get().onBind(null));
        start();
    }

    @After
    public void tearDown() {
        // Destroys the Activity before the services it uses and before the server stops.
        // cacheRegistry, a static field of AudioCacheService, is reset by reflection so the next
        // test does not see it.
        controller.destroy();
        cacheService.destroy();
        services.destroy();
        server.stop();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1581217120_cbde22928b.class).setup();
        player = controller.get();
        // Robolectric lists the bind to AudioCacheService among the started services.
        assertEquals(new ComponentName(app, AudioCacheService.class), shadowOf(app).getNextStartedService().getComponent());
        // The default playlist has two titles; waiting for both means the playlist service has run
        // and the list adapter is filled.
        services.await(() -> titles().size() == 2);
    }

    private ListView list() {
        return player.findViewById(R.id.tracks);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            titles.add((String) list().getItemAtPosition(i));
        }
        return titles;
    }

    /**
     * Maps a track index to the local file AudioCacheService keeps for that track's URL, the
     * server base URL plus its fileName. For example, index 0 is the file for base + track1.wav,
     * as the last test also uses.
     */
    private String cachedPath(int track) {
        Playlist playlist = Audioplayer_1581217120_cbde22928b_PlaylistManager.getLoadedPlaylist();
        return cacheService.get().getFilePath(server.getBaseUrl() + playlist.tracks.get(track).fileName);
    }

    /**
     * Calls the long-click listener directly, then runs the looper and the services until an
     * AlertDialog is the newest dialog.
     */
    private AlertDialog longPress(int track) throws Exception {
        list().getOnItemLongClickListener().onItemLongClick(list(), null, track, track);
        services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstStartShowsTheDefaultPlaylistAndSavesItAndTheNextStartLoadsIt() throws Exception {
        assertEquals(List.of("Track 1", "Track 2"), titles());
        assertTrue(app.getFileStreamPath(Audioplayer_1581217120_cbde22928b.PLAYLIST_FILE).exists());
        // After the first start, the cache service works with the default playlist's cache.
        assertEquals("audio_cache_default", ReflectionHelpers.getField(cacheService.get(), "currentCacheName"));
        controller.destroy();
        // A second start with the static playlist cleared, so only the file saved above can supply
        // the titles; the stored status then reads FRESH.
        Audioplayer_1581217120_cbde22928b_PlaylistManager.setLoadedPlaylist(null);
        start();
        assertEquals(List.of("Track 1", "Track 2"), titles());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1581217120_cbde22928b_PlaylistManager.readStatus(app));
    }

    @Test
    public void aTapDownloadsThenPlaysATrack() throws Exception {
        // The first tap finds no cached file, so the app starts a download service. The download
        // ends by starting the Activity again with an intent, which the test delivers by hand
        // through newIntent; only then does playback begin.
        list().performItemClick(null, 0, 0);
        services.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(new File(cachedPath(0)).exists());
        assertNull(player.player);
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(player.player.isPlaying());
        assertEquals(DataSource.toDataSource(cachedPath(0)), shadowOf(player.player).getDataSource());
        // Once cached, a tap plays it at once.
        player.player.stop();
        list().performItemClick(null, 0, 0);
        assertTrue(player.player.isPlaying());
        // No service was started by the second tap, so the cached file was played without a new
        // download.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aLongPressSharesTheTrackInfoAndTheDownloadedText() throws Exception {
        list().performItemClick(null, 0, 0);
        services.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Drops the Activity intent from the download so that it is not mistaken for the chooser
        // later.
        shadowOf(app).getNextStartedActivity();
        // Metadata is keyed by the cached path, so the download above must finish first. The
        // message joins title, artist, genre and the downloaded text with newlines.
        ShadowMediaMetadataRetriever.addMetadata(cachedPath(0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(cachedPath(0), MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        AlertDialog dialog = longPress(0);
        // shareMessage fills asynchronously; the dialog text is checked only once it is non-empty.
        services.await(() -> player.shareMessage.length() > 0);
        assertEquals("Track 1\nAn artist\nSpeech\nThe first verse", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button posts its work to the main looper; idling it lets the chooser
        // Activity start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Track 1\nAn artist\nSpeech\nThe first verse", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackWithoutACachedFileSharesWithoutInfoAndAFailureShowsAToast() throws Exception {
        AlertDialog dialog = longPress(1);
        services.await(() -> player.shareMessage.length() > 0);
        // track2.txt is not on the server: the message tells so.
        assertEquals("Track 2", player.shareTitle);
        // Track 2 was never downloaded, so no metadata is read and the artist stays empty.
        assertEquals("", player.shareArtist);
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Track 2\nNot found: "));

        // Fakes a cached copy of track 1: it writes a file at its cache path, flags it in the
        // cache service and makes metadata reading of that file throw IllegalArgumentException.
        File file = new File(cachedPath(0));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);
        cacheService.get().setItemFlag(server.getBaseUrl() + "track1.wav", true);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()), new IllegalArgumentException());
        // Calls the listener directly rather than through longPress, because no dialog is expected
        // this time.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        services.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getDialogById(3));
    }
}
