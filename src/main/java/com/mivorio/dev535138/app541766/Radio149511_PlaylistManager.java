/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from four string-array resources, SAVE writes the
 * current playlist to a file, and CANCEL stops running tasks. Each step records a PlaylistStatus
 * both in a volatile field and in SharedPreferences, so the static status queries can read
 * progress from any ContextWrapper. Results go out as local broadcasts carrying filename, playlist
 * id or status extras. The static currentPlaylist links the actions: LOAD and EXPAND replace it,
 * EXPAND uses it as its base and SAVE writes it, so EXPAND and SAVE need a playlist already set.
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

public class Radio149511_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.";
    private static final String BC_ERROR = "com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.ERROR";
    private static final String BC_PLAYLIST_EXPANDED = "com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BC_PLAYLIST_LOADED = "com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_NOT_LOADED = "com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BC_PLAYLIST_SAVED = "com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFERENCES_NAME = "com.mivorio.dev535138.app541766.Radio149511.PlaylistManager";
    /**
     * Only a CANCEL intent in onStartCommand sets this, and nothing here clears it. After a
     * cancel, every later LOAD or EXPAND on this instance that gets past its input checks ends as
     * CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * The task fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * This is null until onCreate runs, and every broadcast path dereferences it, so it relies on
     * onCreate coming before any intent is handled.
     */
    private LocalBroadcastManager broadcaster = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is static, so it outlives a service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Radio149511_PlaylistManager() {
        super("Radio149511_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
     * maxAgeMillis > 0. An intent without this extra would get the one-day default in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intentLoad = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio149511_PlaylistManager.class);
        intentLoad.putExtra(EXTRA_FILENAME, filename);
        intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intentLoad;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancelled or failed. A cancel leaves the status as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loadTask = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loadTask != null) {
            PlaylistStatus newStatus;
            try {
                // now is taken before the load, so the age compares the file timestamp with when
                // loading began.
                long now = System.currentTimeMillis();
                this.loadTask.load(this, filename);
                if (!this.loadTask.isCancelled() && !this.loadTask.hasFailed()) {
                    // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now
                    // give an age over the limit, so the result is STALE. A timestamp after now
                    // gives a negative age and is also STALE.
                    long playlistAge = now - this.loadTask.timestamp;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Only a fresh load that was neither cancelled nor failed builds a playlist
                    // and hands it to AudioService. currentPlaylist is not set here;
                    // onHandleIntent sets it after its cancel check.
                    playlist = this.loadTask.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else if (this.loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * This reads the status that setStatus persisted, so it works without a service instance and
     * reflects the last write even across process restarts. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
        if (sp != null && sp.contains("STATUS")) {
            return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING plus a
        // BC_ERROR broadcast with the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader so the loader's save routine writes it. This
            // also replaces loadTask, which onDestroy leaves alone while the status is SAVING.
            this.loadTask = new Playlist.PlaylistLoader(playlist);
            if (this.loadTask == null) {
                return;
            }
            try {
                // Keeps the IOException handler below valid for the compiler.
                if (false) {
                    throw (IOException) null;
                }
                this.loadTask.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver calling getStatus sees the
                // finished state.
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(BC_PLAYLIST_SAVED);
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(localIntent);
                return;
            } catch (IOException e) {
                // An IOException falls through to the ERROR_SAVING path below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is written first because broadcastError reads it. commit() writes
        // synchronously, so a getStatus call made after this returns sees the new value.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, 0);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BC_ERROR);
        localIntent.addCategory("android.intent.category.DEFAULT");
        // Receivers learn the kind of failure only from this status name, so each caller sets the
        // status before calling here.
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A loader is marked cancelled only when the status is not SAVING, so destroying the
        // service does not cut off a save. The expander is cancelled whenever it is pending or
        // running.
        if (this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.isPending() || this.loadTask.isRunning())) {
            this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before any checks, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This defaults to one day when the extra is absent. createLoadIntent always sets
                // 0, which disables the age limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Playlist.MILLSECS_IN_1_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The cancel test comes before the null test because a cancelled load also returns
                // null. It must be reported as CANCELLED_LOADING through BC_ERROR rather than as
                // not loaded.
                if (this.cancelled || ((this.loadTask != null && this.loadTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    // BC_PLAYLIST_NOT_LOADED carries the status left by loadPlaylist, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the reasons apart.
                    Intent localIntent = new Intent();
                    localIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra(EXTRA_STATUS, this.status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(localIntent);
                    return;
                } else if (playlist == null) {
                    return;
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BC_PLAYLIST_LOADED);
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(localIntent);
                    return;
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on whatever LOAD or an earlier EXPAND left in currentPlaylist.
                // With none set, it goes straight to ERROR_EXPANDING with no filename or id.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String basePlaylistId = basePlaylist.id;
                    // All four resource ids must be supplied: the default 0 is never a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    int resourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename with the flag set still
                    // enables saving, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the base id and title, and the lines below
                            // copy the remaining metadata, with folder becoming path.
                            this.expandTask = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (this.expandTask != null) {
                                String[] files = res.getStringArray(resourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                Playlist.PlaylistExpander playlistExpander = this.expandTask;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.imageUrl = basePlaylist.imageUrl;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.link = basePlaylist.link;
                                playlistExpander.path = basePlaylist.folder;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so an expander cancelled mid-build
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, and receivers get its id.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BC_PLAYLIST_EXPANDED);
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(localIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING, so a receiver that reads getStatus
                        // late may not see EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes currentPlaylist; with none set, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            } else if ("com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
        // at a time and would only see it after the current job. super still queues the intent,
        // and onHandleIntent ignores it.
        if (intent != null && "com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loadTask != null) {
                this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expandTask != null) {
                this.expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
