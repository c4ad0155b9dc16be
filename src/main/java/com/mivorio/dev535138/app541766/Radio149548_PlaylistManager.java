/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist, expanding it
 * with tracks from string-array resources, and saving it to a file. Each outcome is reported
 * through local broadcasts. The current PlaylistStatus is kept both in a field and in shared
 * preferences, so other components can poll it through readStatus and the is... helpers. LOAD
 * publishes its result as the static shared playlist. EXPAND and SAVE read that playlist as input,
 * so a LOAD, an EXPAND or setSharedPlaylist must have set it first. CANCEL is intercepted in
 * onStartCommand so it can reach work already running in onHandleIntent, and the volatile fields
 * carry that signal across threads.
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

public class Radio149548_PlaylistManager

  extends IntentService
  {
    /**
     * Static, so it outlives each service instance, which IntentService stops once its queue is
     * empty. It is replaced only by a successful load, a successful expansion or
     * setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;





    /**
     * A maximum age of 0 turns off the staleness test in loadPlaylist, so any saved copy is
     * accepted, unlike the one-day default used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename)
      {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.action.LOAD",
            null, context, Radio149548_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
      }




    /**
     * The loader is kept in fileTask so onStartCommand and onDestroy can cancel it while it reads.
     * A playlist is returned only when the read was neither cancelled nor failed and the data is
     * young enough; every other outcome returns null with the reason left in the status. Example:
     * with maxAgeMillis 86400000 and a file saved 90000000 ms ago, ageMillis exceeds the limit and
     * the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
      {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null)
          {
            try
              {
                // Sampled before the read, so time spent reading is not counted in the file's age.
                long currentTime = System.currentTimeMillis();
                fileTask.load(this, filename);
                // A cancelled read returns null and leaves the status as LOADING; the caller turns
                // it into CANCELLED_LOADING. A failed read sets ERROR_LOADING.
                if ((!fileTask.isCancelled()) && (!fileTask.hasFailed()))
                  {
                    // A negative age means the saved timestamp lies in the future, which the test
                    // below also treats as stale.
                    long ageMillis = currentTime - fileTask.timestamp;
                    // A non-positive maximum age accepts the saved playlist whatever its age
                    if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
                      {
                        setStatus(PlaylistStatus.STALE);
                      }
                    else
                      {
                        playlist = fileTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent publishes
                        // it and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                      }
                  }
                else if (fileTask.hasFailed())
                  {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                  }
              }
            catch (FileNotFoundException e)
              {
                setStatus(PlaylistStatus.NOT_FOUND);
              }
            catch (IOException e)
              {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
              }
          }
        return playlist;
      }

    /**
     * Reads the value last written by setStatus, so any component with a context can check
     * progress without binding; UNKNOWN when nothing has been written yet. The stored string must
     * be a PlaylistStatus name, since valueOf accepts no other.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
      {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager", 0);
        if ((prefs != null) && (prefs.contains("STATUS")))
          statusValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return statusValue;
      }

    public static String getActionPrefix()
      {
        // Action strings add "action." and broadcast strings add "broadcast." to this prefix; the
        // extra keys use a different prefix.
        return "com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.";
      }

    static void setSharedPlaylist(Playlist playlist)
      {
        sharedPlaylist = playlist;
      }

    /**
     * Any null playlist, null or empty filename, or IOException falls through to ERROR_SAVING and
     * an ERROR broadcast; only a completed save reports SAVED with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
      {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
          {
            setStatus(PlaylistStatus.SAVING);
            this.fileTask = new Playlist.PlaylistLoader(playlist);
            if (this.fileTask == null)
              return;
            try
              {
                this.fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                // Returning here keeps the error reporting below for the failure paths only.
                return;
              }
            catch (IOException e)
              {
                e.printStackTrace();
              }
          }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }

    /**
     * The field feeds broadcast extras and onDestroy, while the persisted copy feeds readStatus;
     * commit writes synchronously, so a reader sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
      {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager", 0);
        if (prefs != null)
          {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
              {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
              }
          }
      }

    /**
     * The STATUS extra names the failure, so callers set the status before calling this; filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId)
      {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
          intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
          intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
      }

    static Playlist getSharedPlaylist()
      {
        return sharedPlaylist;
      }

    /**
     * These checks read the persisted status, so they reflect the last value written by any
     * instance, and that value stays until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper wrapper)
      {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
      }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
      {
        PlaylistStatus current = readStatus(wrapper);
        return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
      }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
      {
        PlaylistStatus current = readStatus(wrapper);
        return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
      }

    public Radio149548_PlaylistManager()
      {
        // IntentService uses this name for its worker thread.
        super("Radio149548_PlaylistManager");

      }

    @Override
    public void onCreate()
      {
        super.onCreate();
        // Needs a context, so it is created here; every broadcast in this class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
      }

    @Override
    public void onDestroy()
      {
        // A loader is marked cancelled only while it is pending or running and the status is not
        // SAVING, so a save in progress is left to finish.
        if ((this.status != PlaylistStatus.SAVING) && (this.fileTask != null) && ((this.fileTask.isPending()) || (this.fileTask.isRunning())))
          this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
          this.expander.cancel();
        super.onDestroy();
      }

    /**
     * IntentService calls this on its single worker thread, one intent at a time, so LOAD, EXPAND
     * and SAVE never overlap within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
      {
        if (intent != null)
          {
            String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.action.LOAD".equals(action))
              {
                // Written before the read so isLoadingOrExpanding reports busy for its whole
                // length.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the limit is 86400000 ms, which is one day.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && (!"".equals(filename)))
                  {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel seen here through the flag, the loader or the expander turns the
                    // outcome into CANCELLED_LOADING, even if a playlist was read.
                    if ((!this.cancelled) && ((this.fileTask == null) || (!this.fileTask.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
                      {
                        if (playlist != null)
                          {
                            if (playlist != null)
                              {
                                Intent intent2 = new Intent();
                                intent2.setAction("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2.addCategory("android.intent.category.DEFAULT");
                                // Published before the broadcast so a receiver can fetch it with
                                // getSharedPlaylist when PLAYLIST_LOADED arrives.
                                sharedPlaylist = playlist;
                                intent2.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
                                intent2.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(intent2);
                              }
                          }
                        else
                          {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // STATUS explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                            intent2.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", this.status.name());
                            intent2.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(intent2);
                          }
                      } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                      }
                  }
                else
                  {
                    // A null or empty filename is reported as a load error without reading
                    // anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                  }
              }
            else if ("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.action.EXPAND".equals(action))
              {
                // Set first so isExpanding and the other helpers report busy during the expansion.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = sharedPlaylist;
                if (currentPlaylist != null)
                  {
                    String playlistId = currentPlaylist.id;
                    // Resource ids of the four string arrays that supply the new tracks' files,
                    // titles, descriptions and types.
                    int filesResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savePlaylistFilename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the flag and a filename that is not empty. A null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean savePlaylistWhenExpanded = (!"".equals(savePlaylistFilename)) && (intent.getBooleanExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Resources res;
                    Playlist playlist = null;
                    // A cancel that arrived before expansion began ends the request here.
                    if (this.cancelled)
                      {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                      }
                    else if ((currentPlaylist == null) || ((res = getResources()) == null))
                      {
                        playlist = null;
                      }
                    else
                      {
                        // Stored in a field so a CANCEL can reach it while addTracks runs; it
                        // takes the current playlist's id and title and copies its other metadata.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null)
                          {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titleResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = currentPlaylist.author;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.title = currentPlaylist.title;
                            expander.description = currentPlaylist.description;
                            expander.path = currentPlaylist.folder;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                          }
                      }
                    // A cancel during addTracks wins even if a playlist was built.
                    if ((expander != null) && (expander.isCancelled()))
                      {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                      }
                    else if (playlist != null)
                      {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before it replaces the shared one and
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                          {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            sharedPlaylist = playlist;
                            intent1.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent1);
                          }
                        // savePlaylist writes SAVING and then SAVED or ERROR_SAVING, so when
                        // saving is requested the persisted status no longer reads EXPANDED
                        // afterwards.
                        if (savePlaylistWhenExpanded)
                          savePlaylist(playlist, savePlaylistFilename);
                      }
                    else
                      {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                      }
                  }
                else
                  {
                    // With no shared playlist there is nothing to expand, and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                  }
              }
            else if ("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.action.SAVE".equals(action))
              {
                // Saves whatever the shared playlist is at this moment; if none is set, the result
                // is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String saveFilename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
                savePlaylist(sharedPlaylist, saveFilename);
              }
            else if ("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.action.CANCEL".equals(action))
              {
                // cancelling is handled in onStartCommand
                ;
              }
          }
      }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can flag
     * work already running on the worker thread. The CANCEL intent is still passed on and queued,
     * reaching the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
      {
        if ((intent != null) && ("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.action.CANCEL".equals(intent.getAction())))
          {
          this.cancelled = true;
          if (fileTask != null)
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          if (expander != null)
            expander.cancel();
          stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
      }

    /**
     * Set by CANCEL on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Read for broadcast extras and by onDestroy; readStatus uses the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  }
