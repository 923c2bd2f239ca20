/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, and reports each outcome by local broadcast. Callers build intents
 * (createLoadIntent for loads) and start the service. onHandleIntent dispatches on the action,
 * while ACTION_CANCEL is caught earlier in onStartCommand on the main thread so it can interrupt
 * work already running. The current playlist sits in a static field read through the static
 * accessors, and every status change is also written to private SharedPreferences so other
 * components can poll it through readStatus and the is... helpers.
 */
package com.bradara.dzilstudi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class for loading, expanding or saving Playlists asynchronously
 * (on a background service thread).
 */
public class Audioplayer_1581217120_cbde22928b_PlaylistManager extends IntentService
{
//IntentService Actions (Input):
static private final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
static private final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
static private final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
static private final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

//PlaylistManager Extras (Input/Output):
static private final String EXTRA_FILENAME = "com.bradara.dzilstudi.PlaylistManager.extra.FILENAME";
static private final String EXTRA_MAX_AGE_MILLISECS = "com.bradara.dzilstudi.PlaylistManager.extra.MAX_AGE_MILLISECS";
static private final String EXTRA_TITLES_RES_ID = "com.bradara.dzilstudi.PlaylistManager.extra.TITLES_RES_ID";
static private final String EXTRA_FILES_RES_ID = "com.bradara.dzilstudi.PlaylistManager.extra.FILES_RES_ID";
static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradara.dzilstudi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
static private final String EXTRA_TRACK_TYPES_RES_ID = "com.bradara.dzilstudi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradara.dzilstudi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

//Broadcast Actions (Output):
//Recipients may listen for these broadcast Actions:
static private final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
static private final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
static private final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
static private final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
static private final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

//Playlist Manager broadcast intents also have extras:
static private final String EXTRA_STATUS = "com.bradara.dzilstudi.PlaylistManager.extra.STATUS"; //STRING
static private final String EXTRA_PLAYLIST_ID = "com.bradara.dzilstudi.PlaylistManager.extra.PLAYLIST_ID"; //STRING

/**
 * Every action and broadcast action name above is built from this prefix, so receivers must match
 * the full prefixed string; the static field initializers call it while the class loads.
 */
static public String getActionPrefix() {return "com.bradara.dzilstudi.Audioplayer_1581217120_cbde22928b.PlaylistManager.";}

/**
 * Name of the private preferences file that holds the persisted status; readStatus and saveStatus
 * both open it by this name, so they must stay in step.
 */
static private final String SP = "com.bradara.dzilstudi.Audioplayer_1581217120_cbde22928b.PlaylistManager";
static private final String KEY_STATUS = "STATUS"; //not part of public API.

/**
 * These are volatile because onStartCommand and onDestroy read them on the main thread while
 * onHandleIntent assigns them on the worker thread.
 */
private volatile Playlist.PlaylistFile fileLoader;
private volatile Playlist.PlaylistExpander expander;
private LocalBroadcastManager broadcastManager;
private volatile boolean cancelled;
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/**
 * Static so it outlives each service instance, since an IntentService stops itself once its queue
 * is empty, and so getLoadedPlaylist can return it without a bound service.
 */
private static Playlist loadedPlaylist; //working/playing playlist

public Audioplayer_1581217120_cbde22928b_PlaylistManager()
    {super("Audioplayer_1581217120_cbde22928b_PlaylistManager");} //superclass constructor is required to name the worker thread.

/**
 * The max-age extra of 0 accepts a file of any age, unlike the one-day default that onHandleIntent
 * uses when the extra is absent.
 */
static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581217120_cbde22928b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //0 disables the age limit
        return intent;
    }

/**
 * Returns the status last persisted by setStatus, so it still holds after the service has stopped,
 * and UNKNOWN when nothing is stored; the stored string must be a PlaylistStatus constant name,
 * because valueOf throws IllegalArgumentException otherwise.
 */
static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences p = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
    if (p != null && p.contains(KEY_STATUS)) {
        status = PlaylistStatus.valueOf(p.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
}

static void setLoadedPlaylist(Playlist pl)
    {loadedPlaylist = pl;}

/**
 * Each helper rereads the preferences, so two calls can disagree while the worker is running.
 */
static boolean isExpanding(ContextWrapper context)
    {return (readStatus(context) == PlaylistStatus.EXPANDING);}
static boolean isLoadingOrExpanding(ContextWrapper context)
    {PlaylistStatus s = readStatus(context); return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);}
static boolean isSavingOrExpanding(ContextWrapper context)
    {PlaylistStatus s = readStatus(context); return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);}
static Playlist getLoadedPlaylist()
    {return loadedPlaylist;}

@Override public void onCreate()
{
    super.onCreate();
    // Every broadcast below goes through this local manager, so receivers must register with
    // LocalBroadcastManager in the same process.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override public void onDestroy()
{
    if (this.status != PlaylistStatus.SAVING) //a save in progress is not interrupted
    {
        if(this.fileLoader != null && (this.fileLoader.isRunning() || this.fileLoader.isQueued()))
            {this.fileLoader.cancellation = Playlist.PlaylistFile.Cancellation.REQUESTED;}
    }
    // An active or queued expander is cancelled whatever the current status is.
    if (this.expander != null)
    {
        if (this.expander.isRunning() || this.expander.isQueued())
            {this.expander.cancel();}
    }
    super.onDestroy();
}

//Cancel requests are handled here, before they reach the worker thread's queue.
@Override public int onStartCommand(Intent intent, int flags, int startId)
{
    if (intent != null)
    {
        String action = intent.getAction();
        if (ACTION_CANCEL.equals(action))
        {
            // The load and expand branches check this flag after their slow step; the loader and
            // expander are also told directly so they can stop partway.
            cancelled = true;
            if (fileLoader != null)
                {this.fileLoader.cancellation = Playlist.PlaylistFile.Cancellation.REQUESTED;}
            if (this.expander != null)
                {this.expander.cancel();}
            // stopSelf leads to onDestroy, which repeats the cancellation requests.
            this.stopSelf();
        }
    }
    // The cancel intent is still handed on and queued, and onHandleIntent's final branch does
    // nothing with it.
    return super.onStartCommand(intent, flags, startId);
}

//This is where a worker thread does the actual work.
@Override protected void onHandleIntent(Intent intent)
{
    if (intent != null)
    {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); //one day
            // A null or empty filename fails at once with ERROR_LOADING, before any loader is
            // created.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist pl = loadPlaylist(filename, max_age_millisecs); //may take a few moments, so do it in a background thread.
            // Cancellation seen here overrides any result: even a playlist that was already built
            // is dropped and reported as CANCELLED_LOADING through the error broadcast.
            if (cancelled || (this.fileLoader != null && this.fileLoader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (pl != null)
            {
                if (pl != null)
                {
                    final Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes the shared working playlist before the broadcast goes
                    // out, so receivers already get it from getLoadedPlaylist.
                    setLoadedPlaylist(pl);
                    result.putExtra(EXTRA_FILENAME, filename); //for reference
                    result.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(result);
                }
            }
            else
            {
                // A null playlist here means stale, not found or a load error; loadPlaylist set
                // the matching status, and it is sent in EXTRA_STATUS so receivers can tell these
                // cases apart.
                final Intent failedMessage = new Intent();
                failedMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                failedMessage.addCategory(Intent.CATEGORY_DEFAULT);
                failedMessage.putExtra(EXTRA_STATUS, this.status.name());
                failedMessage.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(failedMessage);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) //expand loaded playlist
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = getLoadedPlaylist();
            String filename = null;
            Playlist p = null; //the expanded playlist
            String playlist_id = null; //for return to caller
            // Expansion works on the shared loaded playlist; when there is none it fails with
            // ERROR_EXPANDING and carries no id.
            if (pl != null) {playlist_id = pl.id;}
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(filename, playlist_id);
                return;
            }
            // Each resource id defaults to 0 when its extra is absent, and datasets is then reused
            // to hold the files array id.
            int datasets = 0; //resources collection resid
            int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, datasets);
            int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, datasets);
            int tracktypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, datasets);
            datasets = intent.getIntExtra(EXTRA_FILES_RES_ID, datasets); //0 by default
            boolean save = false; //by default, do not save expanded playlist at this time
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename also passes this test, so the flag is read; savePlaylist later
            // rejects the null name with ERROR_SAVING.
            if (!"".equals(filename))
                {save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, save);}
            // A cancel that arrived before expansion starts ends here with CANCELLED_EXPANDING.
            if (this.cancelled){p = null; this.setStatus(PlaylistStatus.CANCELLED_EXPANDING); this.broadcastError(null, playlist_id); return;}
            else if (pl != null)
            {
                Resources r = getResources();
                if (r != null)
                {
                    // A new expander is made for each intent and gets the source playlist's id,
                    // name and directory settings.
                    expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                    if (expander != null)
                    {
                        // The four arrays are read from the app resources by the ids in the intent
                        // and are passed to expand in the order files, titles, descriptions, track
                        // types.
                        String[] files = r.getStringArray(datasets);
                        String[] titles = r.getStringArray(titles_res_id);
                        String[] descriptions = r.getStringArray(descriptions_res_id);
                        String[] tracktypes = r.getStringArray(tracktypes_res_id);
                        expander.pathPrefix = pl.pathPrefix;
                        expander.fileDirectory = pl.fileDirectory;
                        expander.playlistDirectory = pl.playlistDirectory;
                        expander.mediaFileSetDirectory = pl.mediaFileSetDirectory;
                        p = expander.expand(files, titles, descriptions, tracktypes).build();
                    }
                }
            }

            // Checked after expand returns, so a cancel that arrived during expansion throws away
            // the result even when a playlist was built.
            if (expander != null && expander.isCancelled()) {setStatus(PlaylistStatus.CANCELLED_EXPANDING);broadcastError(null, playlist_id);return;}
            if (p != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expanded playlist before the broadcast, and the
                // expanded playlist then replaces the loaded one as the shared working playlist.
                AudioService.onPlaylistExpanded(p);
                if (p != null)
                {
                    final Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(p);
                    result.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(result);
                }
                // The save runs on this same worker thread after the broadcast, so the status goes
                // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                if (save)
                {
                    savePlaylist(p, filename);
                    return;
                }
            }
            else //couldn't expand
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            return;
        }

        if (ACTION_SAVE.equals(action))
        {
            // Saves the shared working playlist, not one carried in the intent; a null playlist or
            // a missing filename is reported by savePlaylist as ERROR_SAVING.
            Playlist pl = loadedPlaylist;
            String filename;
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(pl, filename);
            return;
        }

        if (ACTION_CANCEL.equals(action))
        {
            //cancellation is handled in onStartCommand()
        }
    }
}

/**
 * Returns a playlist only when the file loaded, was not cancelled and passed the age check. Every
 * other path returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or with the status left
 * unchanged on cancellation so the caller can set CANCELLED_LOADING.
 */
private Playlist loadPlaylist(String filename, long max_age_millisecs)
{
    long now;
    Playlist pl = null;

        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null)
        {
            // FileNotFoundException must be caught before its superclass IOException, and this
            // gives a missing file its own NOT_FOUND status.
            try
            {
                    // The time is taken before loading, so a slow load does not count against the
                    // file's age.
                    now = System.currentTimeMillis();
                    fileLoader.load(this, filename);
                    if (fileLoader.isCancelled())
                        {return pl;} //return null = cancelled
                    if (fileLoader.hasFailed())
                        {setStatus(PlaylistStatus.ERROR_LOADING); return pl;} //return null = error

                    //note: if max_age_millisecs is <= 0, no age limit is applied
                    if (max_age_millisecs > 0 && (now - fileLoader.timestamp < 0 || now - fileLoader.timestamp > max_age_millisecs))
                    {
                        // With a max age of 86400000 and a timestamp 90000000 ms before now, the
                        // age is over the limit and the file is STALE; a timestamp later than now
                        // also counts as stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        pl = fileLoader.createPlaylist(this); //this is slow for a long playlist
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
            }
            catch (FileNotFoundException e)
                {setStatus(PlaylistStatus.NOT_FOUND);}
            catch (IOException e)
                {e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);}
        }
    return pl;
}

/**
 * Keeps the in-memory status, which the broadcast helpers read, and the persisted copy, which
 * readStatus reads, equal; every status change goes through here.
 */
private void setStatus(PlaylistStatus s)
    {this.status = s; this.saveStatus(KEY_STATUS, s);}

/**
 * Each outcome is broadcast: PLAYLIST_SAVED with the filename on success, and otherwise the error
 * broadcast with status ERROR_SAVING.
 */
private void savePlaylist(Playlist pl, String filename)
{
    if (pl == null || filename == null || "".equals(filename))
    {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }
    setStatus(PlaylistStatus.SAVING);
    fileLoader = new Playlist.PlaylistFile(pl);
    if (fileLoader != null)
    {
        // Only a normal return from save reaches SAVED; an IOException falls through to the error
        // report below.
        try
            {fileLoader.save(this, filename); setStatus(PlaylistStatus.SAVED); broadcastPlaylistSaved(filename); return;}
        catch (IOException e)
            {e.printStackTrace();}
    }
    //error
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
}

private void broadcastPlaylistSaved(String filename)
{
    final Intent result = new Intent();
    result.setAction(BROADCAST_PLAYLIST_SAVED);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_FILENAME, filename); //for reference
    broadcastManager.sendBroadcast(result);
}

/**
 * commit writes synchronously on the worker thread, so the status is stored before the next step
 * runs.
 */
private void saveStatus(String key, PlaylistStatus status)
{
    final SharedPreferences p = getSharedPreferences(SP, MODE_PRIVATE);
    if (p != null)
    {
        final SharedPreferences.Editor ed = p.edit();
        if (ed != null)
        {
            ed.putString(key, status.name());
            ed.commit();
        }
    }
}

/**
 * Used for every failure and cancellation, which receivers tell apart by the status name in
 * EXTRA_STATUS; the filename and id are added only when they are non-null.
 */
private void broadcastError(String filename, String playlist_id)
{
    final Intent message = new Intent();
    message.setAction(BROADCAST_ERROR);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    message.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
        {message.putExtra(EXTRA_FILENAME, filename);}
    if (playlist_id != null)
        {message.putExtra(EXTRA_PLAYLIST_ID, playlist_id);}
    broadcastManager.sendBroadcast(message);
}
}
