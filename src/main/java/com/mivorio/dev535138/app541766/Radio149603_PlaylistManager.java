/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers start it with an ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intent, and onHandleIntent passes the work to loadPlaylist,
 * expandPlaylist or savePlaylist, each of which records progress through setStatus. The status is
 * kept both in a volatile field and in SharedPreferences, so the static getStatus helpers can read
 * it from other components. EXPAND and SAVE work on the static lastPlaylist, so they need a prior
 * successful LOAD, EXPAND or setCurrentPlaylist. ACTION_CANCEL is handled on the main thread in
 * onStartCommand, which marks the running loader or expander cancelled.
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

public class Radio149603_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX = "com.mivorio.dev535138.app541766.Radio149603.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev535138.app541766.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Name of the private SharedPreferences file that holds the last status under PREF_KEY_STATUS.
     */
    private static final String PREF_TABLE = "com.mivorio.dev535138.app541766.Radio149603.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives a single service instance; a successful LOAD or EXPAND
     * replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist lastPlaylist;
    /**
     * In-memory copy of the last setStatus value; broadcasts read this field rather than the
     * stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    public Radio149603_PlaylistManager() {
        super("Radio149603_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio149603_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load started with this
        // intent accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the persisted value, so it can reflect a status written by an earlier service
        // instance; a missing key gives UNKNOWN.
        SharedPreferences pref = context.getSharedPreferences(PREF_TABLE, 0);
        if (pref != null && pref.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onHandleIntent on a worker thread, one intent at a time, so a cancel
        // must be caught here on the main thread or it would only be seen after the current work
        // ends.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared, so any later LOAD or EXPAND handled by this same
                // instance also ends as cancelled.
                cancelled = true; // remember the request so that pending work gets cancelled
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish while the status is SAVING; otherwise a
        // loading or saving loader and a running or pending expander are cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work so isLoadingOrExpanding returns true for other components
                // while the load runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist older than 86400000 ms, one day, is treated
                // as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can come from the flag set in onStartCommand or from a loader or
                    // expander marked cancelled directly; any of them wins over a loaded playlist.
                    if (cancelled // did we get a cancellation request while we were working?
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers that call getCurrentPlaylist see
                            // the new playlist.
                            lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                        // including when the loader failed in open.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a concurrent setCurrentPlaylist cannot change the playlist midway
                // through this expansion.
                Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving, but a null filename passes this test and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist;
                    // A cancel that arrived before this intent was taken from the queue stops the
                    // expansion before any resources are read.
                    if (cancelled) { // did we get a cancellation request before we started?
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        newPlaylist = null;
                        return;
                    } else {
                        newPlaylist = expandPlaylist(currentPlaylist, filesResId,
                                titlesResId, descriptionsResId, trackTypesResId);
                    }
                    if ((expander != null && expander.isCancelled()) // did we get a cancellation request while we were working?
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before lastPlaylist is
                        // replaced in the next lines.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is replaced before the broadcast and before the
                            // optional save.
                            lastPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds now; a null playlist ends in ERROR_SAVING.
                Playlist currentPlaylist = lastPlaylist;
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId,
                                    int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;
        Resources res = getResources();
        if (res != null) {
            // The new expander keeps the source id and title and is stored in the field, so
            // onStartCommand and onDestroy can cancel it while addTracks runs.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
                // Each of the four resource ids must name a string array resource.
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.description = playlist.description;
                expander.link = playlist.link;
                // The playlist's folder becomes the expander's path.
                expander.path = playlist.folder;
                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps this playlist, so a cancel or
            // onDestroy acts on the save in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED and the saved broadcast follow only when save returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before load, so the age is measured from the start of this call.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, the result stays null and the status is not changed
                // here. If it failed, the status becomes ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;
                    // Example: maxAgeMillis 3600000 and a timestamp 1000 ms before now give an age
                    // of 1000, so FRESH; a timestamp later than now gives a negative age, which is
                    // STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass and Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void setStatus(PlaylistStatus status) {
        // Field and preference are both written, so broadcasts and the static getStatus agree;
        // commit writes synchronously on the calling thread.
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREF_TABLE, 0);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed or was cancelled; filename and
        // playlist id are added only when non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
