package com.ralvezo.thechainsmokersmusicoffline.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands, and saves playlists in a non-UI thread.
 *
 * Broadcasts changes in status, such as completed load/expand/save operations, and errors.
 *
 * Maintains the current Playlist in memory.
 */
public class Audio566659_PlaylistManager extends IntentService {
  //--------------------------------------------------------------------------------------------------
  // Static definitions.
  //--------------------------------------------------------------------------------------------------
  // The intent actions which a client can send to this service.
  private static final String ACTION_LOAD_PLAYLIST =
      getPrefix() + "action.LOAD";
  static final String ACTION_EXPAND_PLAYLIST =
      getPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST =
      getPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL =
      getPrefix() + "action.CANCEL";

  // The intent actions which the service broadcasts back to the client.
  static final String BROADCAST_PLAYLIST_LOADED =
      getPrefix() + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED =
      getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      getPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      getPrefix() + "broadcast.ERROR";

  // Name of the SharedPreferences file holding the last status.
  private static final String PREFERENCES_NAME =
      "com.ralvezo.thechainsmokersmusicoffline.app.Audio566659.PlaylistManager";

  /**
   * The default maximum age of a saved playlist, used when a load intent gives none.
   */
  public static final long PLAYLIST_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;

  /**
   * Extras are data which can be passed along with intent. Some extras are sent to this service,
   * others are sent back to the client when broadcasting results.
   */
  public static final String EXTRA_FILENAME =
      "com.ralvezo.thechainsmokersmusicoffline.app.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID =
      "com.ralvezo.thechainsmokersmusicoffline.app.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID =
      "com.ralvezo.thechainsmokersmusicoffline.app.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.ralvezo.thechainsmokersmusicoffline.app.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.ralvezo.thechainsmokersmusicoffline.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.ralvezo.thechainsmokersmusicoffline.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.ralvezo.thechainsmokersmusicoffline.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.ralvezo.thechainsmokersmusicoffline.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS =
      "com.ralvezo.thechainsmokersmusicoffline.app.PlaylistManager.extra.STATUS";

  /**
   * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
   * hence volatile.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Set in onCreate, which runs before any call to onHandleIntent.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * The current playlist, or null if there is none.
   */
  private static Playlist currentPlaylist;

  //--------------------------------------------------------------------------------------------------
  // Public static methods. These are intended as the public API for PlaylistManger.
  //--------------------------------------------------------------------------------------------------
  /**
   * @return The prefix of this service's action and broadcast names.
   */
  public static String getPrefix() { return "com.ralvezo.thechainsmokersmusicoffline.app.Audio566659.PlaylistManager."; }

  /**
   * Creates a new intent for loading a playlist.
   *
   * @param context   Context of the activity or service which is sending the intent.
   * @param filename  Filename of the playlist to load.
   *
   * @return The intent.
   */
  static Intent createLoadIntent (Context context, /* OPTIONAL */ String filename) {
    Intent intent = new Intent (ACTION_LOAD_PLAYLIST, null, context, Audio566659_PlaylistManager.class);
    intent.putExtra (EXTRA_FILENAME, filename);
    // Overrides the 24 hour default, so loads started from this intent never expire.
    intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L); 		// 0 means don't expire.
    return intent;
  }

  /**
   * @return The last known status code of the service, according to the contents of the
   * SharedPreferences file. If the file hasn't been created yet, then the status will be
   * unknown.
   */
  static PlaylistManagerStatus readStatus (ContextWrapper context) {
    PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences (
        PREFERENCES_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains ("STATUS")) {
      String stringStatus = prefs.getString ("STATUS", PlaylistManagerStatus.UNKNOWN.name());
      // The stored string must name a PlaylistManagerStatus constant. valueOf throws
      // IllegalArgumentException for any other value, so renaming a constant breaks statuses
      // already on disk.
      result = PlaylistManagerStatus.valueOf (stringStatus);
    }
    return result;
  }

  /**
   * Static, so the playlist outlives a service instance and is shared with every caller in the
   * process. Access to it is not synchronized.
   */
  static void setCurrentPlaylist (Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * @return The current Playlist, or null if there isn't one.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * @return Whether the service is in the process of expanding the current playlist.
   */
  static boolean isExpanding (ContextWrapper context) {
    // Reads the persisted status, so it works even while no service instance is running.
    return readStatus (context) == PlaylistManagerStatus.EXPANDING;
  }

  /**
   * @return Whether the service is in the process of loading or expanding the current
   * playlist.
   */
  static boolean isLoading (ContextWrapper context) {
    // EXPANDING counts as loading here and also as saving in isSaving.
    PlaylistManagerStatus status = readStatus (context);
    return
        (status == PlaylistManagerStatus.LOADING) ||
        (status == PlaylistManagerStatus.EXPANDING);
  }

  /**
   * @return Whether the service is in the process of saving or expanding the current
   * playlist.
   */
  static boolean isSaving (ContextWrapper context) {
    PlaylistManagerStatus status = readStatus (context);
    return
        (status == PlaylistManagerStatus.SAVING) ||
        (status == PlaylistManagerStatus.EXPANDING);
  }

  //--------------------------------------------------------------------------------------------------
  // Service callbacks and private methods for implementing all actions.
  //--------------------------------------------------------------------------------------------------
  public Audio566659_PlaylistManager() {
    // Names the worker thread that runs onHandleIntent.
    super ("Audio566659_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance (this);
  }

  @Override
  public void onDestroy() {
    // A pending or running load is marked cancelled. This is skipped while saving, so a save in
    // progress keeps its file state.
    if ((status != PlaylistManagerStatus.SAVING) && (playlistFile != null)) {
      if (
          (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING) ||
		      (playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
        playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
    }
    if (expander != null) {
	    if (
	        (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
	        (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
	      expander.cancel();
	    }
    }
    super.onDestroy();
  }

  /**
   * A cancel intent stops the running operation and the service.
   */
  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    // Cancel is handled here on the main thread because onHandleIntent runs one intent at a time
    // and would only see it after the current operation ends. The flags set here are what the
    // worker checks.
    if ((intent != null) &&
        ACTION_CANCEL.equals (intent.getAction())) {
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf() without a start id stops the service even if more intents are queued. cancelled
      // stays set for the rest of this instance.
      stopSelf();
    }
    // The cancel intent is still queued; onHandleIntent ignores it.
    return super.onStartCommand (intent, flags, startId);
  }

  @Override
  protected void onHandleIntent (Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals (action)) {
        setStatus (PlaylistManagerStatus.LOADING);
        String filename = intent.getStringExtra (EXTRA_FILENAME);
        // Without the extra, a saved playlist older than 24 hours (86,400,000 ms) is stale. A
        // value of 0 disables the check.
        long maxAgeMilliseconds = intent.getLongExtra (
            EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECONDS);
        // A null or empty filename fails at once, without touching any file.
        if ((filename == null) || "".equals (filename)) {
          setStatus (PlaylistManagerStatus.ERROR_LOADING);
          broadcastError (filename, null);
        } else {
          Playlist playlist = loadPlaylist (filename, maxAgeMilliseconds);
          // && binds tighter than ||, so each field is null-checked before its isCancelled call.
          // Cancellation is tested before the null result, so a cancelled load is reported as
          // CANCELLED_LOADING.
          if (
              cancelled ||
              (playlistFile != null) && playlistFile.isCancelled() ||
              (expander != null) && expander.isCancelled()) {
            setStatus (PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError (filename, null);
          } else if (playlist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra (EXTRA_STATUS, status.name());
            broadcastIntent.putExtra (EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast (broadcastIntent);
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction (BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced only on a successful load.
            setCurrentPlaylist (playlist);
            broadcastIntent.putExtra (EXTRA_FILENAME, filename);
            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast (broadcastIntent);
          }
        }

      } else if (ACTION_EXPAND_PLAYLIST.equals (action)) {
        setStatus (PlaylistManagerStatus.EXPANDING);
        Playlist current = getCurrentPlaylist();
        if (current == null) {
          setStatus (PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError (null, null);
        } else {
          String id = current.id;
          // Missing ids default to 0, which is not a valid resource id, and getStringArray throws
          // Resources.NotFoundException for it. All four extras must therefore be supplied.
          int filesArrayResourceId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
          int titlesArrayResourceId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
          int descriptionsArrayResourceId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesArrayResourceId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
          String destinationFileName = intent.getStringExtra (EXTRA_FILENAME);
          boolean saveAfterExpanding = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
          // An empty destination turns saving off. A null destination is left for savePlaylist to
          // report as ERROR_SAVING.
          if ("".equals (destinationFileName)) {
            saveAfterExpanding = false;
          }

          Playlist playlist;
          // A cancel that arrived before this point skips the expansion.
          if (cancelled) {
            playlist = null;
          } else {
            playlist = expandPlaylist (current,
                filesArrayResourceId,
                titlesArrayResourceId,
                descriptionsArrayResourceId,
                trackTypesArrayResourceId);
          }
          // This is checked before the result, so a cancelled expansion is reported as cancelled
          // even when it returned a playlist.
          if (cancelled || (expander != null) && expander.isCancelled()) {
            setStatus (
                PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError (null, id);
          } else if (playlist == null) {
            setStatus (PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError (null, id);
          } else {
            setStatus (PlaylistManagerStatus.EXPANDED);
            // AudioService gets the playlist that was expanded, before the result replaces the
            // current playlist.
            AudioService.playlistExpanded (current);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist (playlist);
            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast (broadcastIntent);

            // Saving runs after the EXPANDED broadcast on the same worker thread. The status then
            // moves on to SAVING, and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist (playlist, destinationFileName);
            }
          }
        }

      } else if (ACTION_SAVE_PLAYLIST.equals (action)) {
        setStatus (PlaylistManagerStatus.SAVING);
        // With no current playlist, savePlaylist reports ERROR_SAVING.
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra (EXTRA_FILENAME);
        savePlaylist (playlist, filename);
      } else if (ACTION_CANCEL.equals (action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Sets the current state of the service, and records it in the SharedPreferences file.
   *
   * @param status The new status to record.
   */
  private void setStatus (PlaylistManagerStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences (
        PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString ("STATUS", status.name());
        // commit writes synchronously, so the status is stored before the broadcast that usually
        // follows, and readStatus sees the same value.
        editor.commit();
      }
    }
  }

  /**
   * @return The playlist which was loaded from a file, or null if it could not be loaded,
   * was cancelled, or was too old.
   */
  private Playlist loadPlaylist (String filename, long maxAgeMilliseconds) {
    Playlist result = null;
    // Kept in a field so that a cancel on the main thread can reach the running load.
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        // Taken before loading, so the time spent reading the file does not count towards the age.
        long now = System.currentTimeMillis();
	      playlistFile.load (this, filename);
        // Cancelled or failed while loading.
        if (playlistFile.isCancelled() || (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)) {
          result = null;
        } else {
          long elapsedMillis = now - playlistFile.savedTime;
          // A maximum age of 0 or less disables the check, and a saved time in the future counts
          // as stale. Example: a file saved 25 hours ago with the 24 hour default gives 90,000,000
          // > 86,400,000, so it is STALE.
          if ((maxAgeMilliseconds > 0) && (
              (elapsedMillis < 0) || (elapsedMillis > maxAgeMilliseconds))) {
            setStatus (PlaylistManagerStatus.STALE);
            result = null;
          } else {
	          result = new Playlist (playlistFile, this);
            setStatus (PlaylistManagerStatus.FRESH);
            AudioService.playlistLoaded (result);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException extends IOException, so this catch must come before the general
        // one. A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
        setStatus (PlaylistManagerStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus (PlaylistManagerStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * @return The expanded playlist, or null if the expansion failed.
   */
  private Playlist expandPlaylist (Playlist playlist, int filesArrayResourceId, int titlesArrayResourceId,
      int descriptionsArrayResourceId, int trackTypesArrayResourceId) {
    Playlist result = null;
    if (playlist != null) {
      Resources resources = getResources();
      if (resources != null) {
        // Kept in a field so that a cancel or onDestroy can stop the running expansion.
        expander = new Playlist.PlaylistExpander (playlist.id, playlist.name);
        if (expander != null) {
	        String[] files = resources.getStringArray (filesArrayResourceId);
	        String[] titles = resources.getStringArray (titlesArrayResourceId);
	        String[] descriptions = resources.getStringArray (descriptionsArrayResourceId);
	        String[] trackTypes = resources.getStringArray (trackTypesArrayResourceId);
          // These assignments share the playlist's references; nothing is copied here.
          expander.tracks = playlist.tracks;
          expander.trackFiles = playlist.trackFiles;
          expander.trackTitles = playlist.trackTitles;
          expander.trackDescriptions = playlist.trackDescriptions;
          // A null result from getPlaylist makes the caller report ERROR_EXPANDING.
          result = expander.expand (
              files, titles, descriptions, trackTypes).getPlaylist();
        }
      }
    }
    return result;
  }

  /**
   * Save an existing playlist to a file.
   *
   * @param playlist The playlist to save to a file.
   * @param filename The filename of the file to save to in the app's data directory.
   */
  private void savePlaylist (Playlist playlist, String filename) {
    // A missing playlist, or a null or empty filename, fails without opening a file.
    if (    (playlist == null) ||
            (filename == null) ||
            "".equals (filename) ) {
      setStatus (PlaylistManagerStatus.ERROR_SAVING);
      broadcastError (filename, null);
    } else {
      setStatus (PlaylistManagerStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile (playlist);
      if (playlistFile != null) {
        try {
          // The file state tracks the save: RUNNING while writing, then FINISHED or FAILED.
          playlistFile.state = Playlist.PlaylistFile.FileState.RUNNING;
          DataOutputStream outputStream = null;
          try {
            outputStream = new DataOutputStream (
                new BufferedOutputStream (
                    openFileOutput (filename, Context.MODE_PRIVATE)));
            playlistFile.write (outputStream);
            playlistFile.state = Playlist.PlaylistFile.FileState.FINISHED;
          } catch (IOException ioe) {
            playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
            // Rethrown after marking the state FAILED, so the outer catch reports ERROR_SAVING.
            throw ioe;
          } finally {
            // flush and close push out what BufferedOutputStream still holds. An exception from
            // either of them also reaches the outer catch.
            if (outputStream != null) {
              try {
                outputStream.flush();
              } finally {
                outputStream.close();
              }
            }
          }
          // SAVED is set only after the stream has closed without error.
          setStatus (PlaylistManagerStatus.SAVED);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction (BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra (EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast (broadcastIntent);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus (PlaylistManagerStatus.ERROR_SAVING);
          broadcastError (filename, null);
        }
      }
    }
  }

  /**
   * Broadcasts an error together with the current status.
   *
   * @param filename The filename of the playlist. Optional.
   *
   * @param playlistId The playlist id. Optional.
   */
  private void broadcastError (String filename, String playlistId) {
    // The broadcast carries the status at the time of the call. The filename and id are added only
    // when given.
    Intent intent = new Intent();
    intent.setAction (BROADCAST_ERROR);
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra (EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra (EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast (intent);
  }
}
