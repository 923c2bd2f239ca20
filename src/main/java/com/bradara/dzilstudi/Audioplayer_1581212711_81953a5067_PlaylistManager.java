/*
 * Runs playlist load, expand, save and cancel requests in the background and reports each outcome
 * to the app through local broadcasts. Load, expand and save intents are handled one at a time on
 * the IntentService worker thread, while cancel is acted on at once in onStartCommand on the main
 * thread. Load and expand store their result in a static currentPlaylist, and expand and save read
 * from it, so expand and save depend on an earlier load or setCurrentPlaylist. Every step records
 * a PlaylistStatus both in a field and in shared preferences, so the static helpers can query
 * progress without a service instance.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audioplayer_1581212711_81953a5067_PlaylistManager extends IntentService {
  
  /**
   * Prefixes every action, broadcast and the preferences file name; getActionPrefix returns it
   * plus "PlaylistManager." so a receiver can match all of this service's actions and broadcasts
   * by prefix.
   */
  private static final String ACTION_BASE = "com.bradara.dzilstudi.Audioplayer_1581212711_81953a5067.";
  private static final String PACKAGE_NAME = "com.bradara.dzilstudi.";
  
  private static final String ACTION_LOAD = ACTION_BASE + "PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = ACTION_BASE + "PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_BASE + "PlaylistManager.action.CANCEL";
  private static final String ACTION_SAVE = ACTION_BASE + "PlaylistManager.action.SAVE";
  
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = ACTION_BASE + "PlaylistManager.broadcast.ERROR";
  
  private static final String EXTRA_FILENAME = PACKAGE_NAME + "PlaylistManager.extra.FILENAME";  // as input, this is a filename to load. As output, this is a filename that expanded list should be saved to.
  private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is absent,
   * the 24-hour default applies.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = PACKAGE_NAME + "PlaylistManager.extra.STATUS";
  
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;  // 24 hours
  
  /*package*/ static final String PLAYLIST_MANAGER_PREFERENCES_FILENAME = ACTION_BASE + "PlaylistManager";
  /**
   * Key in the preferences file whose value is a PlaylistStatus name, written only through
   * setStatus.
   */
  private static final String STATUS_KEY = "STATUS";
  
  /**
   * Creates an intent that makes this service load the given playlist file.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581212711_81953a5067_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A zero max age skips the age test in loadPlaylist, so the file is loaded whatever its
    // timestamp.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // always reload with this intent
    
    return intent;
  }
  
  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static so the playlist outlives a single service instance; a successful load or expand
   * replaces it.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Set only by a cancel intent, and tested by the load and expand branches.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  
  /**
   * In-memory copy of the last status; error and not-loaded broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1581212711_81953a5067_PlaylistManager() {
    super("Audioplayer_1581212711_81953a5067_PlaylistManager");
  }
  
  /*package*/ static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Reads the persisted value rather than the field, so this reflects the last setStatus of any
    // instance; it returns UNKNOWN when no status has been stored.
    SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, MODE_PRIVATE);
    if (preferences != null && preferences.contains(STATUS_KEY)) {
      status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }
  
  public static String getActionPrefix() {
    return ACTION_BASE + "PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename writes nothing, and ends as ERROR_SAVING with an
    // error broadcast.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the shared loader so a cancel intent or onDestroy acts on this save; onDestroy
    // leaves it running while the status is SAVING.
    this.playlistLoader = new Playlist.PlaylistFile(playlist);
    if (playlistLoader == null) {
      return;
    }
    try {
      this.playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * The field is set first so a broadcastError sent next carries this status; the preferences
   * write makes it visible to getStatus.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    
    localBroadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus value) {
    // Get a reference to our shared preferences
    SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the status is stored before the broadcast that usually
        // follows, and a receiver calling getStatus sees it.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    // Uses the status field, so callers set the failure status before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    
    localBroadcastManager.sendBroadcast(intent);
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // A new loader for each load; onStartCommand or onDestroy may mark it for cancellation while
    // it reads.
    playlistLoader = new Playlist.PlaylistFile();
    
    Playlist playlist = null;
    if (playlistLoader != null) {
      try {
        long now = System.currentTimeMillis();
        playlistLoader.readTimestamp(this, filename);
        if (playlistLoader.isCancelled() || playlistLoader.isCancelling()) {  // cancelled
          // playlist stays null
        } else {
          // Example: with maxAgeMillis 86,400,000 and a timestamp 3,600,000 ms old, the playlist
          // loads as FRESH; a timestamp in the future gives a negative age and counts as STALE.
          long age = now - playlistLoader.timestamp;
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
            // The tracks are not read, so null is returned and onHandleIntent sends
            // PLAYLIST_NOT_LOADED with status STALE.
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.load(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent stores it and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // A missing file ends as NOT_FOUND rather than as an error, and returns null.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    // Set here because onCreate runs before any intent reaches onHandleIntent, and every broadcast
    // method uses it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      // A running save is left to finish; other playlist file operations are cancelled.
      if (playlistLoader != null) {
        if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
          playlistLoader.cancellation = Playlist.PlaylistFile.Cancellation.REQUESTED;
        }
      }
    }
    // Unlike the loader, the expander is cancelled whatever the current status.
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isExpanding()) {
        playlistExpander.cancel();
      }
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Stored first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // Cancellation outranks a loaded playlist. Expander cancellation counts too, because a
        // cancel intent cancels both objects.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          // Broadcast the fact that we successfully loaded a playlist.
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Save the loaded playlist to a static field
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {  // if (playlist == null)
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          
          // Tells receivers why nothing loaded, using the status loadPlaylist left, such as STALE,
          // NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Expansion works on the playlist kept by a previous load or setCurrentPlaylist, and fails
        // with ERROR_EXPANDING if there is none.
        final Playlist playlist = Audioplayer_1581212711_81953a5067_PlaylistManager.currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off. A null filename with the flag set still leads to
        // savePlaylist, which then reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else {
          Resources resources = getResources();
          if (resources != null) {
            // Seeded with the source id and title; the metadata copied below gives the expanded
            // playlist the same description, author, category and image.
            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (playlistExpander != null) {
              // The four arrays come from resources whose ids the intent supplies, and are passed
              // together to addTracks.
              final String[] filenames = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              
              playlistExpander.description = playlist.description;
              playlistExpander.author = playlist.author;
              playlistExpander.category = playlist.category;
              playlistExpander.imageName = playlist.imageName;
              expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
            }
          }
        }
        
        // An expander cancelled during addTracks or build counts as cancelled even if a playlist
        // was built.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before the broadcast and before currentPlaylist is replaced.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          // Broadcast the fact that we successfully expanded the playlist.
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Save the expanded playlist to a static field
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
          // If asked to, save the expanded playlist to the given filename.
          if (saveAfterExpanding) {
            // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and then to
            // SAVED or ERROR_SAVING.
            savePlaylist(expandedPlaylist, filename);
          }
        } else {  // if (expandedPlaylist == null)
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlist.id);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds, either the loaded or the expanded playlist.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here because onStartCommand runs at once on the main thread, while
      // onHandleIntent would queue it behind the running work.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.cancellation = Playlist.PlaylistFile.Cancellation.REQUESTED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Stopping the service leads to onDestroy, which repeats the cancellation checks for any
        // loader or expander still at work.
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued, and it does nothing when onHandleIntent
    // reaches it.
    return super.onStartCommand(intent, flags, startId);
  }
}
