/*
 * The player screen lists the tracks of the playlist the playlist manager loads. A tapped track
 * plays from the audio cache, or the bound AudioCacheService is asked to download it. A
 * long-pressed track gets a share dialog. On creation it listens for the manager's playlist
 * broadcasts, binds the cache service and asks for PLAYLIST_FILE; a PLAYLIST_NOT_LOADED answer
 * makes it expand the default playlist from resources instead. Sharing reads the track's tags on a
 * worker thread, then on the UI thread fills the share fields, starts a download of the track's
 * text file and shows the dialog, which shareText builds from those fields.
 */
package com.bradara.dzilstudi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: shows the tracks of the playlist in play, plays a tapped track from the audio cache
 * (downloading it first when it is not cached) and shares a long-pressed one.
 */
public class Audioplayer_1581217120_cbde22928b extends Activity implements ServiceConnection {
    /**
     * Preferences file that holds KEY_CONTENT_SERVER, read when the default playlist is built.
     */
    static final String PREFS_NAME = "player";
    /** Setting that holds the content server's address; its default is R.string.default_content_server. */
    static final String KEY_CONTENT_SERVER = "content_server";
    /**
     * Asked for at every start; the default playlist is expanded into it when it does not load.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Action of the PendingIntent given to startDownload; onNewIntent plays the cached file of the
     * URL in EXTRA_URL.
     */
    private static final String ACTION_PLAY = "com.bradara.dzilstudi.Audioplayer.action.PLAY";
    private static final String EXTRA_URL = "com.bradara.dzilstudi.extra.URL";
    /**
     * Ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog refreshes
     * the share text every time the dialog is shown again.
     */
    private static final int DIALOG_SHARE = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Share fields are written on the UI thread by the share runnables and the verse download, and
     * joined by shareText; empty ones are left out.
     */
    String shareMessage = "";
    String shareTitle = "";
    String shareArtist = "";
    String shareAlbum = "";
    String shareGenre = "";
    String shareComment = "";
    String shareFileName = "";
    /**
     * Set when the share dialog is shown and cleared when Send is pressed.
     */
    boolean shareRequested;

    /**
     * Null until onServiceConnected and again after a disconnect; every use checks it.
     */
    private AudioCacheService cacheService;
    /**
     * Kept in step with titles, index for index, so a list position picks its track.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> titles;
    /**
     * Created on the first play, reused for later tracks and released in onDestroy.
     */
    MediaPlayer player;
    /**
     * Held so a verse that arrives while the dialog is open can update its message.
     */
    private AlertDialog shareDialog;
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        final ListView list = findViewById(R.id.tracks);
        titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(titles);
        list.setOnItemClickListener((parent, view, position, id) -> play(tracks.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            share(tracks.get(position));
            return true;
        });
        // The three answers the playlist manager broadcasts under its action prefix, all with the
        // DEFAULT category.
        final String prefix = Audioplayer_1581217120_cbde22928b_PlaylistManager.getActionPrefix();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // followPlaylist needs both the service and a playlist, so it runs from onServiceConnected
        // and from showTracks; whichever of the two comes last sets the cache file.
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
        startService(Audioplayer_1581217120_cbde22928b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is taken as a LocalBinder of AudioCacheService, which hands back the service
        // object itself.
        cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
        followPlaylist();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cacheService = null;
    }

    /** The audio cache file is named by the playlist in play. */
    private void followPlaylist() {
        final Playlist playing = AudioService.getPlaylist();
        if (cacheService != null && playing != null) {
            // A playlist with id "default" gives the file "audio_cache_default"; an expanded
            // playlist keeps its id, so the cache file does not change.
            cacheService.setCurrentFile("audio_cache_" + playing.id);
        }
    }

    private void showTracks(Playlist playlist) {
        // Both lists are cleared first, so a null playlist leaves the screen empty.
        tracks.clear();
        titles.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            for (AudioItem item : playlist.tracks) {
                titles.add(item.title);
            }
        }
        followPlaylist();
    }

    /** First start: the default playlist, expanded from the resources and saved to the playlist file. */
    private void expandDefaultPlaylist() {
        final Playlist playlist = new Playlist("default", getString(R.string.default_playlist_title));
        // The content server from the preferences becomes the prefix of every track URL that urlOf
        // builds.
        playlist.pathPrefix = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(KEY_CONTENT_SERVER, getString(R.string.default_content_server));
        playlist.fileDirectory = "";
        // Stored as the manager's loaded playlist before the EXPAND request, because urlOf and
        // showTracks read it from there.
        Audioplayer_1581217120_cbde22928b_PlaylistManager.setLoadedPlaylist(playlist);
        final Intent intent = new Intent(Audioplayer_1581217120_cbde22928b_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1581217120_cbde22928b_PlaylistManager.class);
        // Four parallel array resources, one per AudioItem field, are passed by id.
        intent.putExtra("com.bradara.dzilstudi.PlaylistManager.extra.FILES_RES_ID", R.array.default_playlist_files);
        intent.putExtra("com.bradara.dzilstudi.PlaylistManager.extra.TITLES_RES_ID", R.array.default_playlist_titles);
        intent.putExtra("com.bradara.dzilstudi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.default_playlist_descriptions);
        intent.putExtra("com.bradara.dzilstudi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.default_playlist_track_types);
        intent.putExtra("com.bradara.dzilstudi.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.bradara.dzilstudi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private String urlOf(String fileName) {
        final Playlist playlist = Audioplayer_1581217120_cbde22928b_PlaylistManager.getLoadedPlaylist();
        // Plain concatenation with no separator added: prefix "P/", directory "" and name "t.mp3"
        // give "P/t.mp3". The manager must already hold a loaded playlist.
        return playlist.pathPrefix + playlist.fileDirectory + fileName;
    }

    /** The cached file of a track, or null while it is not cached. */
    private String cachedPath(AudioItem item) {
        final String url = urlOf(item.fileName);
        // A track counts as cached only when the map marks it downloaded and its file still
        // exists; a deleted file returns null, so play downloads it again.
        if (cacheService != null && cacheService.isDownloaded(url)) {
            final String path = cacheService.getFilePath(url);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void play(AudioItem item) {
        final String path = cachedPath(item);
        if (path != null) {
            play(path);
        } else if (cacheService != null) {
            final String url = urlOf(item.fileName);
            final Intent playIntent = new Intent(ACTION_PLAY, null, this, getClass()).putExtra(EXTRA_URL, url);
            // The URL's hash is the request code, so each URL gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists with that code.
            cacheService.startDownload(url, false, true, PendingIntent.getActivity(this, url.hashCode(), playIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    private void play(String path) {
        if (player == null) {
            player = new MediaPlayer();
        }
        try {
            // reset brings the player back to idle from any state, so setDataSource accepts the
            // new path. prepare is synchronous and blocks the UI thread until the file is ready.
            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A download started with playIfReady ends here, through its autoplay PendingIntent. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The path comes from the cache service, so a PLAY intent that arrives while it is unbound
        // is dropped.
        if (ACTION_PLAY.equals(intent.getAction()) && cacheService != null) {
            play(cacheService.getFilePath(intent.getStringExtra(EXTRA_URL)));
        }
    }

    /** Reads the track's info off the main thread, then goes on to the share dialog on it. */
    private void share(final AudioItem item) {
        // The progress dialog stays up until one of the three follow-up runnables removes it.
        showDialog(DIALOG_PROGRESS);
        final String path = cachedPath(item);
        // The worker picks the next step: share without tags when the track is not cached, share
        // with tags when they read, and the error toast otherwise. The step runs on the UI thread
        // because it touches dialogs.
        new Thread(() -> {
            Runnable next;
            if (path == null) {
                next = new ShareWithoutTrackInfo(this, item);
            } else {
                try {
                    final TrackInfo info = TrackInfo.read(path);
                    next = () -> new ShareWithTrackInfo(this, item).onTrackInfo(info);
                } catch (IOException | RuntimeException e) {
                    next = new TrackInfoError(this);
                }
            }
            runOnUiThread(next);
        }).start();
    }

    void downloadShareMessage() {
        // Cleared so the previous track's verse is not shown while the new one downloads.
        shareMessage = "";
        // Only the last extension is replaced: "a.b.mp3" gives "a.b.txt", and "song" with no dot
        // gives "song.txt".
        final String textFile = shareFileName.replaceFirst("\\.[^.]*$", "") + ".txt";
        // The listener holds the item that was current when the request started, so a late result
        // can be matched against the share in progress.
        new DownloadTask(new ShareVerseListener(this, currentItem()))
                .execute(new ShareVerseDownloader(urlOf(textFile)));
    }

    private AudioItem currentItem() {
        // Returns null when no listed track has that file name, for instance after the playlist
        // was reloaded; the verse result is then ignored.
        for (AudioItem item : tracks) {
            if (item.fileName.equals(shareFileName)) {
                return item;
            }
        }
        return null;
    }

    void onShareVerseDownloaded(AudioItem item, ShareVerseDownloader shareVerseDownloader) {
        // A result for an earlier share no longer matches shareFileName and is dropped. Empty text
        // keeps whatever message onMessage may have stored.
        if (item != null && item.fileName.equals(shareFileName)) {
            if (shareVerseDownloader.text.length() > 0) {
                shareMessage = shareVerseDownloader.text;
            }
            if (shareDialog != null) {
                shareDialog.setMessage(shareText());
            }
        }
    }

    void onStopIfPlaying() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    void onReturnFromFullScreenActivity() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private String shareText() {
        final StringBuilder text = new StringBuilder();
        for (String part : new String[] {shareTitle, shareArtist, shareAlbum, shareGenre, shareComment, shareMessage}) {
            if (part != null && part.length() > 0) {
                // Parts are joined in a fixed order with newlines: title "T", empty artist and
                // album "A" give "T\nA".
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_PROGRESS) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == DIALOG_SHARE) {
            shareDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.share)
                    .setMessage("")
                    .setPositiveButton(R.string.send, (dialog, which) -> {
                        // The subject carries only the title, while the text carries every
                        // non-empty part.
                        shareRequested = false;
                        final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, shareTitle)
                                .putExtra(Intent.EXTRA_TEXT, shareText());
                        startActivity(Intent.createChooser(send, getString(R.string.share)));
                    })
                    .create();
            return shareDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHARE) {
            ((AlertDialog) dialog).setMessage(shareText());
        }
    }

    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both show the manager's loaded playlist; only NOT_LOADED falls
            // back to the default.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandDefaultPlaylist();
            } else {
                showTracks(Audioplayer_1581217120_cbde22928b_PlaylistManager.getLoadedPlaylist());
            }
        }
    }

    private static final class ShareVerseListener implements DownloadTask.Listener {
        final Audioplayer_1581217120_cbde22928b outer;
        final AudioItem item;

        ShareVerseListener(final Audioplayer_1581217120_cbde22928b outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onDownloaded(final ShareVerseDownloader shareVerseDownloader) {
            outer.onShareVerseDownloaded(item, shareVerseDownloader);
        }

        @Override
        public final void onMessage(final String result, final int itemCount) {
            // Only the NOT_FOUND and FAILED item counts store the message; other counts are dropped.
            if (itemCount == DownloadTask.NOT_FOUND || itemCount == DownloadTask.FAILED) {
                // The stored message is not pushed to an open dialog here; it shows on the next
                // verse update or the next time the dialog is prepared.
                outer.shareMessage = result;
            }
        }
    }

    private static final class ShareWithTrackInfo implements TrackInfoListener {
        final Audioplayer_1581217120_cbde22928b outer;
        final AudioItem item;

        ShareWithTrackInfo(final Audioplayer_1581217120_cbde22928b outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            outer.removeDialog(DIALOG_PROGRESS);
            outer.onStopIfPlaying();
            outer.shareTitle = item.title;
            // Without tags the fields are cleared, so values from an earlier share do not carry
            // over.
            if (trackInfo != null) {
                outer.shareArtist = trackInfo.artist;
                outer.shareAlbum = trackInfo.album;
                outer.shareGenre = trackInfo.genre;
            }
            else {
                outer.shareArtist = "";
                outer.shareAlbum = "";
                outer.shareGenre = "";
            }
            outer.shareComment = "";
            outer.shareFileName = item.fileName;
            // Share fields are filled first because the download and the share dialog read them.
            outer.downloadShareMessage();
            outer.shareRequested = true;
            outer.onReturnFromFullScreenActivity();
            outer.showDialog(DIALOG_SHARE);
        }
    }

    /**
     * Same steps as ShareWithTrackInfo for a track that is not cached, so only its title is known.
     */
    private static final class ShareWithoutTrackInfo implements Runnable {
        final Audioplayer_1581217120_cbde22928b outer;
        final AudioItem item;

        ShareWithoutTrackInfo(final Audioplayer_1581217120_cbde22928b outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_PROGRESS);
            outer.onStopIfPlaying();
            outer.onReturnFromFullScreenActivity();
            outer.shareTitle = item.title;
            outer.shareArtist = "";
            outer.shareAlbum = "";
            outer.shareGenre = "";
            outer.shareComment = "";
            outer.shareFileName = item.fileName;
            outer.downloadShareMessage();
            outer.shareRequested = true;
            outer.showDialog(DIALOG_SHARE);
        }
    }

    /**
     * Ends a share whose tags could not be read: the progress dialog goes and a toast reports it,
     * with no share dialog.
     */
    private static final class TrackInfoError implements Runnable {
        final Audioplayer_1581217120_cbde22928b outer;

        TrackInfoError(final Audioplayer_1581217120_cbde22928b outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
