/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a PlaylistStatus is stored in private
 * SharedPreferences so the static getStatus and is... helpers can poll it. A load reads a file
 * through Playlist.PlaylistLoader and keeps the result in the static currentPlaylist. An expand
 * needs that playlist first: it builds a new one from four string-array resources with
 * Playlist.PlaylistExpander, replaces currentPlaylist and can then save it. A cancel intent is
 * caught in onStartCommand on the main thread, which flags the running loader or expander through
 * volatile fields.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio149410_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = "com.mivorio.dev535138.app541766.Radio149410.PlaylistManager.";

    // Actions that this IntentService can perform
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue drains. A successful LOAD or EXPAND replaces it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    // Broadcast actions
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Parameter names for intent extras
    static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PARAM_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_PARAM_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
    static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.mivorio.dev535138.app541766.Radio149410.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. LOAD uses it as the maximum age
     * when the intent has no EXTRA_PARAM_MAX_AGE_MILLISECS extra.
     */
    static final int PLAYLIST_EXPIRY_MILLISECS = 24 * 60 * 60 * 1000; // 24 Hours

    /**
     * Holds the last value given to setStatus; broadcasts read it to report the outcome.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel in onStartCommand and never cleared here; LOAD and EXPAND check it.
     */
    private volatile boolean cancelled;

    public Radio149410_PlaylistManager() {
        super("Radio149410_PlaylistManager");
    }

    // Utility methods for creating intents that perform specific actions

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio149410_PlaylistManager.class);

        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, so intents built here
        // accept a file of any age.
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A failed load sets ERROR_LOADING. A cancelled one returns null without setting a
                // status, so the status set by the caller (LOADING) is kept.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled or failed load returns null; onHandleIntent then decides from the
                // loader's state whether to report a cancel.
                if (loader.isCancelled() || loader.hasFailed())
                    return result;

                // For example, with the default maxAge of 86,400,000 and a timestamp 25 hours old,
                // age is 90,000,000, which is above the limit, so the result is STALE. A timestamp
                // in the future gives a negative age and is also STALE.
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set only after createPlaylist returns, and AudioService hears of the
                // playlist before onHandleIntent broadcasts it.
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // NOT_FOUND leads onHandleIntent to send PLAYLIST_NOT_LOADED rather than
                // ACTION_ERROR.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored name must match a PlaylistStatus constant, since valueOf throws for any
            // other name.
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path at
        // the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);

                // This return skips the error path below; an IOException falls through to it
                // instead.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a getStatus call from another component right
                // after this sees the new value.
                editor.putString(PREF_STATUS, value.name()).commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell which failure, such as
        // ERROR_SAVING or CANCELLED_LOADING, caused the error.
        broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any
     * ContextWrapper without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING. Otherwise a pending or running load is marked
        // CANCELLED, and an unfinished expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // IntentService delivers intents here one at a time in arrival order, so a LOAD,
            // EXPAND and SAVE queued in that order run in that order.
            final String action = intent.getAction();

            Intent result;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, PLAYLIST_EXPIRY_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result and wins even when a playlist came
                    // back, which ends in CANCELLED_LOADING and an ACTION_ERROR broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            result = new Intent();
                            result.setAction(ACTION_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_PARAM_FILENAME, filename);
                            result.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        // Carries the status set by loadPlaylist, for example STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        result = new Intent();
                        result.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_PARAM_STATUS, status.name());
                        result.putExtra(EXTRA_PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId;

                // A local copy, so a setCurrentPlaylist call during the expansion does not change
                // the playlist being expanded.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;

                    // Each of the four resource ids must name a string array, since they are
                    // passed directly to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A missing filename
                    // still passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

                    // A cancel already received ends the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.title);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypeResId);

                                // The loaded playlist's metadata is copied so the expanded
                                // playlist keeps it.
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.link = loadedPlaylist.link;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.path = loadedPlaylist.folder;

                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // An expander that was never built counts as not cancelled, so a null playlist
                    // here ends in ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before currentPlaylist is
                            // replaced and the broadcast goes out.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                result = new Intent();
                                result.setAction(ACTION_PLAYLIST_EXPANDED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                result.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }

                            // The save runs after the EXPANDED broadcast and sends its own
                            // PLAYLIST_SAVED or ACTION_ERROR afterwards.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND without a loaded playlist fails at once, and the error broadcast has
                    // no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The same status is set again inside savePlaylist; SAVE reads whatever playlist
                // is current, which may be null.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so a cancel
        // takes effect at once instead of waiting in the queue.
        if (intent != null)
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

}
