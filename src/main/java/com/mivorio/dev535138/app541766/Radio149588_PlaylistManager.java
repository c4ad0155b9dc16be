/*
 * Loads, expands and saves one shared playlist as an IntentService, handling one queued intent at
 * a time on its worker thread. Cancel requests are caught in onStartCommand on the main thread, so
 * they can reach the loader or expander that onHandleIntent is using. Every step records a
 * PlaylistStatus in the volatile field and in SharedPreferences, so other components can read it
 * through the static getStatus helpers. Results and failures go out as local broadcasts. The
 * static currentPlaylist is read by expand and save and replaced after a successful load or
 * expand.
 */
package com.mivorio.dev535138.app541766;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio149588_PlaylistManager extends IntentService {
    /**
     * Intent actions that onHandleIntent dispatches on; CANCEL is also caught earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so receivers must register with it and not with the
     * Context.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Preferences file where setStatus stores the status name under PREF_STATUS and getStatus
     * reads it back.
     */
    static final String PREFS_NAME = "com.mivorio.dev535138.app541766.Radio149588.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader or expander, so onStartCommand and onDestroy can cancel work
     * that is still running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the prefix shared by every ACTION_ and BROADCAST_ string above.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.";
    }

    public Radio149588_PlaylistManager() {
        super("Radio149588_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here so it is ready before the first intent reaches onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // during an intent that onHandleIntent is already handling.
            if (ACTION_CANCEL.equals(action)) {
                // Flag the cancellation so that the action being handled stops reporting success.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                        expander.cancel();
                    }
                // After stopSelf, onDestroy also cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }

        // The superclass still queues the cancel intent, which then reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save that has started runs to
        // the end.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent passes 0, which
                // turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null filename puts no FILENAME extra on the error broadcast, because
                // broadcastError adds that extra only for a non-null value.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // If the cancel service action was received while we were loading,
                    // don't broadcast a PLAYLIST_LOADED notification.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = newPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a concurrent setCurrentPlaylist cannot switch playlists partway
                // through the expansion.
                final Playlist oldPlaylist = currentPlaylist;
                String newId = null;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    newId = oldPlaylist.id;
                    // All four resource ids must be supplied, because getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resource work, so a cancel that arrived earlier skips the
                    // expansion completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else  if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks runs, so a cancel arriving
                            // during the build can reach it.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy these fields so the expanded playlist keeps the old
                                // playlist's art, author, web page, description and folder.
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.author = oldPlaylist.author;
                                expander.link = oldPlaylist.link;
                                expander.description = oldPlaylist.description;
                                expander.path = oldPlaylist.folder;
                                // The four arrays run in parallel, one entry per track, and the
                                // built playlist keeps the old playlist's id.
                                newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins even if build returned a playlist, and the
                    // error broadcast carries the old id.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newId);
                    } else if (newPlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist
                        // is replaced with it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and SAVED, or to ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, or a null or empty filename, this ends in
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    static Intent createLoadIntent(Context context, String playlistFile) {
        // The maximum age of 0 accepts any timestamp, because loadPlaylist checks the age only
        // when the limit is positive.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio149588_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored copy rather than the field, so it works from any context even when no
     * service instance exists; the value is whatever setStatus wrote last, possibly in an earlier
     * run.
     */
    static PlaylistStatus getStatus(ContextWrapper utils) {
        final SharedPreferences prefs = utils.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper utils) {
        return getStatus(utils) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper utils) {
        PlaylistStatus status = getStatus(utils);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper utils) {
        PlaylistStatus status = getStatus(utils);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Writes the playlist to fileName through a fresh loader; any invalid input or IOException
     * ends in ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy see it, and onDestroy skips cancelling it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                // Set only after save returns without throwing, so an IOException falls through to
                // the error path below.
                saved = true;
                setStatus(PlaylistStatus.SAVED);

                final Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns the playlist only when it loaded, was neither cancelled nor failed, and is within
     * maxAgeMillis. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A
     * cancel leaves the status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        PlaylistStatus errorStatus;
        // Stored in the field so a cancel from onStartCommand can mark this loader CANCELLED while
        // load is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent loading is not counted as age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long playlistAge = now - loader.timestamp;
                    // With maxAgeMillis 86,400,000 (one day) and a timestamp two days old,
                    // playlistAge is 172,800,000, which is over the limit, so the result is STALE.
                    // A timestamp in the future gives a negative age and is also STALE.
                    if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                        // Playlist is older than the allowed maximum age.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    loadedPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it as
                    // current and broadcasts.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null with the status still LOADING; onHandleIntent then
                // sets CANCELLED_LOADING.
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }

        return loadedPlaylist;
    }

    /**
     * The broadcast takes its status from the field, so each caller sets the status before calling
     * this. Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
}
