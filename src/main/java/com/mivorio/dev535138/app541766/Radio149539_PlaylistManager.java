/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * It reports each outcome both as a local broadcast and as a PlaylistStatus stored in
 * SharedPreferences. A LOAD reads a file through a PlaylistLoader, checks the file's age, and on
 * success stores the result in the static currentPlaylist. An EXPAND builds a new playlist from
 * currentPlaylist's metadata plus string-array resources named in the intent, and may then save
 * it; a SAVE writes currentPlaylist to a file. A CANCEL intent is caught on the main thread in
 * onStartCommand, which sets flags that the worker checks after each step.
 */
package com.mivorio.dev535138.app541766;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio149539_PlaylistManager extends IntentService {
  /**
   * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
   * broadcastError and the not-loaded broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set only by a CANCEL intent and never cleared, so it lasts for the life of this service
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader for the latest load or save, so a cancel from the main thread can mark it
   * CANCELLED while the worker runs.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;


  /**
   * Static, so the playlist outlives each service instance and is reachable through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcaster;

  public Radio149539_PlaylistManager() {
    super("Radio149539_PlaylistManager");
  }

  /**
   * Passes a max age of 0, which load treats as no age limit, so the file is accepted however old
   * it is; the action string matches the LOAD branch of onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.action.LOAD", null, context, Radio149539_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  // -----------------------------------
  // Load playlist from file
  // -----------------------------------
  private Playlist load(String filename, long maxAgeMilliSec) {
    // Returns the playlist only when the read succeeded and the file is new enough; otherwise it
    // returns null. If the read was cancelled, no status is set here, so it stays at the caller's
    // LOADING; a failed read sets ERROR_LOADING.
    loader = new Playlist.PlaylistLoader();
    Playlist result = null;
    if (loader != null) {
      PlaylistStatus newStatus;
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        if (loader.isCancelled() || loader.hasFailed()) {
          if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
          return result;
        }

        // Example: with now = 10000 and a timestamp of 4000, the age is 6000, which is within a
        // one-day limit of 86400000, so the result is FRESH. A timestamp later than now gives a
        // negative age, which is STALE unless maxAgeMilliSec <= 0.
        long fileMilliSecs = loader.timestamp;
        long fileAgeMilliSec = (now - fileMilliSecs);
        if (maxAgeMilliSec <= 0 || (fileAgeMilliSec >= 0 && fileAgeMilliSec <= maxAgeMilliSec)) {
          // all is well
          result = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(result);
          return result;
        } else {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
      } catch (FileNotFoundException e) {
        newStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(newStatus);
    }
    return result;
  }

  /**
   * Reads the persisted name, so any component with a context can see the last status;
   * Enum.valueOf throws if the stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager", 0);
    if (null != prefs && prefs.contains("STATUS")) {
      String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusName);
    }
    return result;
  }

  /**
   * Every action and broadcast string used here starts with this prefix, followed by "action." or
   * "broadcast." and a name.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Radio149539_PlaylistManager.currentPlaylist = playlist;
  }

  // ------------------------------------
  // Save playlist, with filename
  // ------------------------------------
  private void save(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, skips the write and falls through to
    // ERROR_SAVING and an error broadcast.
    if (null != playlist && null != filename && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // A fresh loader wraps the playlist for writing; onDestroy checks for SAVING so that it does
      // not cancel this loader mid-write.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // let listeners know playlist has been saved
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.broadcast.PLAYLIST_SAVED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
        // PLAYLIST_SAVED is sent only after the write returns without an IOException.
        broadcaster.sendBroadcast(messageIntent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus) {
    // The in-memory field serves this instance, and the preference copy serves the static getters;
    // commit writes synchronously, so a reader sees the new value once this returns.
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager", 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name, so receivers can tell which operation failed; the filename
   * and id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String id) {
    Intent messageIntent = new Intent();
    messageIntent.setAction("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.broadcast.ERROR");
    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
    messageIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) messageIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
    if (id != null)
      messageIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", id);
    broadcaster.sendBroadcast(messageIntent);
  }


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts here as well, so this is true through the whole of an expand.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus currentStatus = getStatus(context);
    return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING also counts as saving, so this is true during an expand whether or not it ends in a
   * save.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus currentStatus = getStatus(context);
    return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any intent is handled, so every broadcast send in the handlers finds
    // this set.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A load that is pending or running is marked cancelled; a loader used for an in-progress save
    // is left to finish.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning())
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is set before the filename check, so even a rejected request passes through it.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
        // The one-day default applies only when the extra is absent; createLoadIntent always sets
        // 0.
        final long maxAgeMilliSec = intent.getLongExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);

        if (filename != null && !"".equals(filename))
        {
          Playlist playlist = load(filename, maxAgeMilliSec);

          // Cancellation wins over a result: even a loaded playlist is reported as
          // CANCELLED_LOADING once a cancel has been seen.
          if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent messageIntent = new Intent();
              messageIntent.setAction("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.broadcast.PLAYLIST_LOADED");
              messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast, so receivers that call
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;
              messageIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
              messageIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(messageIntent);
            }
          }
          else
          {
            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
            Intent messageIntent = new Intent();
            messageIntent.setAction("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            messageIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
            messageIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(messageIntent);
          }
        }
        else
        {
          // A null or empty filename never reaches load.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Works from a snapshot of the static playlist, so a later setCurrentPlaylist does not
        // change the source mid-expand.
        Playlist sourcePlaylist = currentPlaylist;
        String sourcePlaylistId = null;
        if (null != sourcePlaylist)
        {
          sourcePlaylistId = sourcePlaylist.id;
          int normalFilesRef = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesRef = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsRef = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesRef = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String savedPlaylistFilename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
          // getStringExtra returns null when the extra is absent; null is not equal to "", so the
          // flag is still read, and save then ends in ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(savedPlaylistFilename);
          if (saveAfterExpanding)
            saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // The early return skips all resource lookups and building once a cancel has already
            // arrived.
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else
          {
            if (sourcePlaylist != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                if (expander != null)
                {
                  final String[] files = resources.getStringArray(normalFilesRef);
                  final String[] titles = resources.getStringArray(titlesRef);
                  final String[] descriptions = resources.getStringArray(descriptionsRef);
                  final String[] trackTypes = resources.getStringArray(trackTypesRef);

                  // The expanded playlist takes the source's author, description, image, link and
                  // folder, so only its tracks differ.
                  expander.author = sourcePlaylist.author;
                  expander.description = sourcePlaylist.description;
                  expander.imageUrl = sourcePlaylist.imageUrl;
                  expander.link = sourcePlaylist.link;
                  expander.path = sourcePlaylist.folder;

                  playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // A cancel during addTracks or build is checked before the result, so a partly built
          // playlist is never published.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent messageIntent = new Intent();
              messageIntent.setAction("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // As with a load, currentPlaylist is replaced before PLAYLIST_EXPANDED is sent.
              currentPlaylist = playlist;
              messageIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(messageIntent);
            }
            if (saveAfterExpanding) {
              // save moves the status on to SAVING and then SAVED or ERROR_SAVING, replacing
              // EXPANDED.
              save(playlist, savedPlaylistFilename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          }
        }
        else  // source playlist is null
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, sourcePlaylistId);
        }
      }
      else if ("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever currentPlaylist holds now; save reports ERROR_SAVING if it is null.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String savedPlaylistFilename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");

        save(playlist, savedPlaylistFilename);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null)
    {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker, so
      // CANCEL acts here and at once instead of waiting in the queue.
      if ("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (null != loader)        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (null != expander)      expander.cancel();
        // Stopping leads to onDestroy, which cancels any loader or expander still pending or
        // running.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued by the superclass, but onHandleIntent has no branch for
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
}
