/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome through local broadcasts and through a status kept both in memory and in shared
 * preferences. onHandleIntent dispatches by action. LOAD reads a file through a PlaylistLoader and
 * checks the playlist's age. EXPAND builds a new playlist from the current one plus four
 * string-array resources, and can then save it. SAVE writes the current playlist. The static
 * currentPlaylist carries a playlist from one request to the next. CANCEL is handled on the main
 * thread in onStartCommand, which sets flags that the worker checks after each step.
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

public class Radio149592_PlaylistManager extends IntentService {
    public static final String PKG_PREFIX = "com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.";
    /**
     * Shared-preferences file that holds the STATUS entry written by setStatus, so other
     * components can read the status through readStatus without holding this service.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev535138.app541766.Radio149592.PlaylistManager";
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD =
            "com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives a single intent and a single service instance. setCurrentPlaylist and
     * a successful LOAD or EXPAND write it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist; // keeps track of the most recently processed playlist
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so after a CANCEL any later LOAD in this instance ends as
     * CANCELLED_LOADING and any later EXPAND ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * The active loader and expander are kept in fields so that onStartCommand and onDestroy,
     * running on another thread, can cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set. broadcastError reads it for EXTRA_STATUS, so callers
     * must set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio149592_PlaylistManager() {
        super("Radio149592_PlaylistManager");
    }

    /**
     * Creates an intent for loading a saved playlist, regardless of its age
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Radio149592_PlaylistManager.ACTION_LOAD,
                null, context, Radio149592_PlaylistManager.class);
        intent.putExtra(Radio149592_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent uses a default of one day.
        intent.putExtra(Radio149592_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Tries to load a playlist from file
     *
     * @param filename      the path to the playlist file
     * @param maxAgeMillies maximum age (in milliseconds) before the playlist is treated as stale; 0 or less disables the check
     * @return new Playlist instance, or null if not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillies) {
        Playlist playlist = null;
        // Stored in the field before load starts, so a CANCEL that arrives during the load can
        // mark this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus = null;
            try {
                // The age is measured from when loading began, not from when it finished.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without touching the status, so it keeps whatever
                // the caller set (LOADING in onHandleIntent). A failed load sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: start 100,000,000 and a saved timestamp of 10,000,000 give an age of
                // 90,000,000 ms. With the one-day default of 86,400,000 that playlist is STALE and
                // null is returned.
                final long age = start - loader.timestamp;
                if (maxAgeMillies > 0) {
                    // A negative age means the saved timestamp is later than the start time, and
                    // that case is also treated as stale.
                    if (age < 0 || age > maxAgeMillies) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // FRESH is set and AudioService is notified before onHandleIntent sends the LOADED
                // broadcast.
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (final FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception, so null is returned with status NOT_FOUND or
            // ERROR_LOADING.
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the current playlist status
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Returns UNKNOWN when STATUS has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(Radio149592_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Radio149592_PlaylistManager.SHARED_PREFS_STATUS_KEY)) {
                final String statusName = prefs.getString(Radio149592_PlaylistManager.SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // If the stored name matches no PlaylistStatus constant, valueOf throws
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PKG_PREFIX;
    }

    /**
     * Sets the current playlist to a playlist already in memory
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets callers supply an in-memory playlist for a later EXPAND or SAVE without loading it
        // from a file.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a save-mode loader. While the status is SAVING, onDestroy
            // leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    // SAVED is set before the broadcast, so a listener that calls readStatus sees
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(Radio149592_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Radio149592_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory status is updated first and then persisted. commit writes synchronously,
        // so readStatus elsewhere sees the new value once this method returns.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(Radio149592_PlaylistManager.SHARED_PREFS_STATUS_KEY, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Broadcasts an error message to any listeners
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Radio149592_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the filename and playlist id are added only when they are
        // non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio149592_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio149592_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the most recently processed playlist
     *
     * @return a Playlist object, or null if no playlist has been processed
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
     * an expand.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. IntentService calls onCreate before it delivers
        // intents to onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // force the loader to exit if it's still running, unless we're saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // The loader is cancelled by setting its state directly, as onStartCommand also
                // does.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, including SAVING.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio149592_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoading reports true at once. A cancelled load leaves
                // LOADING in place until the cancel branch below replaces it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio149592_PlaylistManager.EXTRA_FILENAME);
                // The default of 86,400,000 ms equals 24 × 60 × 60 × 1000, one day.
                final long maxAgeMillies = intent.getLongExtra(Radio149592_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000l);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillies);
                    // Any of the three cancellation signals sends the result to the cancel branch,
                    // even if a playlist was loaded. In that case currentPlaylist is not replaced.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent intent2 = new Intent();
                                intent2.setAction(Radio149592_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful load that was not
                                // cancelled.
                                Radio149592_PlaylistManager.currentPlaylist = playlist;
                                intent2.putExtra(Radio149592_PlaylistManager.EXTRA_FILENAME, filename);
                                intent2.putExtra(Radio149592_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                        } else {
                            final Intent intent2 = new Intent();
                            intent2.setAction(Radio149592_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS is NOT_FOUND, STALE or ERROR_LOADING.
                            intent2.putExtra(Radio149592_PlaylistManager.EXTRA_STATUS, status.name());
                            intent2.putExtra(Radio149592_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename fails without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Radio149592_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before the null check, so a missing current playlist still
                // moves from EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Radio149592_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The resource ids default to 0, which names no array, so getStringArray
                    // throws unless all four extras are supplied.
                    final int filesResId = intent.getIntExtra(Radio149592_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Radio149592_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Radio149592_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Radio149592_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Radio149592_PlaylistManager.EXTRA_FILENAME);
                    // Saving is requested only if the filename is not "". A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(Radio149592_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist newPlaylist = null;
                    // An earlier CANCEL stops the expand before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander copies the current playlist's id, title and
                                // metadata, then appends the tracks from the four resource arrays.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.description = playlist.description;
                                    expander.path = playlist.folder;
                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander wins even
                    // if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // Order: the status becomes EXPANDED, AudioService is notified,
                        // currentPlaylist is replaced, the broadcast goes out, and then the
                        // optional save runs. A save then replaces EXPANDED with SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(Radio149592_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio149592_PlaylistManager.currentPlaylist = newPlaylist;
                            intent2.putExtra(Radio149592_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Radio149592_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. A null currentPlaylist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Radio149592_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(Radio149592_PlaylistManager.currentPlaylist, filename);
            } else if (Radio149592_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (Radio149592_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                // Runs on the main thread while the worker may be busy. The flag and the cancel
                // calls are what the worker checks, and stopSelf leads to onDestroy.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent still goes to super, which queues it for onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
