/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file with a PlaylistLoader,
 * rejects it when a positive maximum age is exceeded, and on success makes it the shared static
 * current playlist. An expand builds a new playlist from that current playlist plus four
 * string-array resources and can then save it, so a load or setCurrentPlaylist must come first. A
 * save writes the current playlist to a file. Every step records its PlaylistStatus in a field and
 * in private shared preferences so the static helpers can answer status queries, and a cancel
 * intent is handled in onStartCommand as it arrives rather than from the queue.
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

public class Radio149540_PlaylistManager extends IntentService {
    /**
     * Status of the job this instance is running. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel intent and checked by the worker between steps; this
     * class only ever sets it to true.
     */
    private volatile boolean cancelled;
    /**
     * Loader and expander of the current job, kept in fields so a cancel or onDestroy on the main
     * thread can reach them while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared across the app: a successful load or expand sets it, and so does setCurrentPlaylist.
     * It is the source for every expand and every save request.
     */
    private static Playlist currentPlaylist;

    public Radio149540_PlaylistManager() {
        super("Radio149540_PlaylistManager");
    }

    /**
     * Actions and broadcasts use PREFIX, while extras use the shorter EXTRA_PREFIX; senders and
     * receivers must use these exact strings.
     */
    private static final String PREFIX = "com.mivorio.dev535138.app541766.Radio149540.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev535138.app541766.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev535138.app541766.Radio149540.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so any readable
     * file is accepted; the 24-hour default in onHandleIntent applies only when this extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio149540_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled or fails, the file is
     * missing, or the file is too old. The reason is left in status for the broadcast that
     * onHandleIntent sends.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age runs from the file's timestamp to the start of
                // this request.
                long localTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves status unchanged here; onHandleIntent
                // then sees loader.isCancelled() and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing was loaded
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long fileTime = loader.timestamp;
                long playlistAge = localTime - fileTime;
                // A positive max age rejects files older than it and also files dated in the
                // future, which give a negative age. Example: maxAgeMillis 3600000 with a file
                // stamped 7200000 ms before localTime gives an age of 7200000, so the status is
                // STALE and null is returned.
                if (maxAgeMillis > 0
                        && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent sends the
                    // LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus in any instance, so callers get an answer with no
     * service running; returns UNKNOWN until something has been stored. The stored text must be a
     * PlaylistStatus name, otherwise valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or a write that throws instead sets ERROR_SAVING and broadcasts an error. SAVING
     * is set before the write so that cancel and onDestroy leave this loader running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load; while status is SAVING, the cancel
            // paths skip it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent aResp = new Intent();
                    aResp.setAction(BROADCAST_PLAYLIST_SAVED);
                    aResp.addCategory(Intent.CATEGORY_DEFAULT);
                    aResp.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(aResp);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Uses commit, which writes synchronously on the worker thread, so a getStatus call right
     * afterwards returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        // Save for the duration of the service
        this.status = status;

        // Save across the application
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so status must be set before calling.
     * Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String originalPlaylistId) {
        Intent aResp = new Intent();
        aResp.setAction(BROADCAST_ERROR);
        aResp.addCategory(Intent.CATEGORY_DEFAULT);
        aResp.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            aResp.putExtra(EXTRA_FILENAME, filename);
        }
        if (originalPlaylistId != null) {
            aResp.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        }
        broadcastManager.sendBroadcast(aResp);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last request handled by any
     * instance, not only by one that is running now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs once the queue drains or after a cancel calls stopSelf. Only a loader or expander that
     * is still pending or running gets cancelled here.
     */
    @Override
    public void onDestroy () {
        // Don't cancel the loader if saving (data loss)
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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
        // Handles one intent at a time on the worker thread. ACTION_CANCEL does nothing here
        // because onStartCommand has already acted on it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // Each do-while(false) body runs exactly once and gives the code a point to break
                // out to.
                do {
                    // A missing or empty filename ends the request with ERROR_LOADING before any
                    // loader is created.
                    if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } while (false);

                do {
                    // Cancellation is checked before the null-playlist case, so a cancelled load
                    // reports CANCELLED_LOADING rather than NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        break;
                    }

                    // NOT_LOADED carries the status that loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why no playlist came back.
                    if (playlist == null) {
                        Intent aResp = new Intent();
                        aResp.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        aResp.addCategory(Intent.CATEGORY_DEFAULT);
                        aResp.putExtra(EXTRA_STATUS, status.name());
                        aResp.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(aResp);
                        break;
                    }
                    if (playlist != null) {
                        Intent aResp = new Intent();
                        aResp.setAction(BROADCAST_PLAYLIST_LOADED);
                        aResp.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, so a failed load keeps the
                        // previous playlist.
                        currentPlaylist = playlist;
                        aResp.putExtra(EXTRA_FILENAME, filename);
                        aResp.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(aResp);
                    }
                } while (false);
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The new playlist is built from the shared current playlist; with none set, the
                // request ends with ERROR_EXPANDING.
                Playlist originalPlaylist = currentPlaylist;
                String originalPlaylistId = null;
                if (originalPlaylist != null)
                    originalPlaylistId = originalPlaylist.id;

                do {
                    if (originalPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        break;
                    }

                    // A missing resource extra gives 0, and each id is passed to getStringArray
                    // below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        break;
                    }

                    boolean save = false;
                    // A null filename also passes this test, and savePlaylist later rejects it
                    // with ERROR_SAVING; an empty filename disables saving.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the original id, title and metadata, so the new
                            // playlist keeps them while its tracks come from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id,
                                    originalPlaylist.title);
                            if (expander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                expander.author = originalPlaylist.author;
                                expander.description = originalPlaylist.description;
                                expander.link = originalPlaylist.link;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.path = originalPlaylist.folder;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during addTracks or build is only noticed here, after
                    // that work has finished.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        break;
                    }

                    // On success the steps run in this order: EXPANDED status, the AudioService
                    // notice, the EXPANDED broadcast with currentPlaylist replaced, then the
                    // optional save, which moves status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        do {
                            if (playlist != null) {
                                Intent aResp = new Intent();
                                aResp.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                aResp.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                aResp.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(aResp);
                            }

                            if (save) {
                                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
                            }
                        } while (false);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } while (false);
            }

            else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING before savePlaylist runs keeps a cancel that arrives at this
                // point from cancelling the save's loader.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is busy. The cancel intent still goes to super and is queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Don't cancel the loader if saving (data loss)
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels the loader and expander
                // again if they are still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
