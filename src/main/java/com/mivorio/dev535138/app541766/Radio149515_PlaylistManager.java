/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a playlist file and rejects it
 * when it is too old; otherwise it stores the playlist in the static currentPlaylist and notifies
 * AudioService. EXPAND builds a new playlist from four string-array resources on top of
 * currentPlaylist and can then save it, while SAVE writes currentPlaylist to a file. Each step
 * records a PlaylistStatus both in the status field and in a private preferences file, which the
 * static query methods read. A CANCEL intent takes effect in onStartCommand on the main thread,
 * where it flags the running loader or expander.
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

public class Radio149515_PlaylistManager extends IntentService {

    // Action prefix
    private static final String ACTION_PREFIX = "com.mivorio.dev535138.app541766.Radio149515.PlaylistManager.";

    // Name of the preferences file holding the status
    private static final String PREFS_NAME = "com.mivorio.dev535138.app541766.Radio149515.PlaylistManager";

    // Request actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extra keys
    private static final String EXTRA_PREFIX = "com.mivorio.dev535138.app541766.PlaylistManager.extra.";

    // Loader and expander references
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both references are volatile because onHandleIntent replaces them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Set once a cancel request has arrived
    private volatile boolean cancelled;

    /**
     * Set in onCreate and used for every broadcast, so results only reach receivers registered in
     * this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // PlaylistStatus
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Currently loaded playlist
    private static Playlist currentPlaylist;

    public Radio149515_PlaylistManager() {
        super("Radio149515_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent. The max age of 0 makes loadPlaylist skip the staleness
     * check, so a file of any age is accepted; senders that omit the extra get
     * Playlist.MILLSECS_IN_1_DAY instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio149515_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel no
     * status is set here, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Load the playlist from disk
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load() so that the time spent reading the file does not count
                // toward the playlist's age.
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    // Check how old the playlist is
                    long secondsOld = loadTime - loader.timestamp;
                    // The age check runs only when maxAgeMilliseconds is positive, and a timestamp
                    // in the future (a negative difference) also counts as stale. Example:
                    // loadTime 10000, timestamp 4000 and max 5000 give 6000 > 5000, so the status
                    // is STALE.
                    if ((maxAgeMilliseconds > 0) && ((secondsOld < 0) || (secondsOld > maxAgeMilliseconds))) {
                        // The playlist is out of date, we won't use it
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Build the playlist
                        playlist = loader.createPlaylist(this);
                        // FRESH is committed before AudioService hears of the playlist.
                        setStatus(PlaylistStatus.FRESH);

                        // Let the audio service know about the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The playlist hasn't been saved to disk yet
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance;
     * with no stored entry it returns UNKNOWN. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * All request and broadcast action strings begin with this value.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared static playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio149515_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING plus an error broadcast. On success, SAVED is committed before the
     * PLAYLIST_SAVED broadcast. It replaces loader, so onDestroy finds the save loader while
     * status is SAVING and leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!filename.equals(""))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saved) {
            // Broadcast that the playlist saved
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so getStatus in any component sees the new value before the
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status first; filename and
     * playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error details
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the broadcast helpers use it from onHandleIntent, which runs only
        // after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the file write can finish. Otherwise a pending
        // or running load is marked cancelled by setting its state directly, whereas the expander
        // is cancelled whatever the status.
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
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set the status to loading
                setStatus(PlaylistStatus.LOADING);

                // Get the filename to load and the maximum file age in milliseconds (one day by default)
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", Playlist.MILLSECS_IN_1_DAY);

                // Load the playlist
                Playlist playlist = null;
                // A null or empty filename fails before any loader is created, with ERROR_LOADING
                // and an error broadcast.
                if ((filename != null) && (!filename.equals(""))) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // This is checked after loading because a CANCEL handled in onStartCommand can
                // flag the loader mid-load. The cancelled flag is never reset, so once it is set
                // every later LOAD handled by this instance ends here, as does any LOAD after an
                // expansion that was cancelled earlier.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Broadcast a playlist loaded event
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so that receivers calling getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    playlistLoadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                } else {
                    // Broadcast a playlist not loaded event
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            }            else

            if (ACTION_EXPAND.equals(action)) {
                // Set the status to expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared static playlist set by an earlier LOAD or by
                // setCurrentPlaylist; if there is none, the outer else reports ERROR_EXPANDING
                // with no ids.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;

                    // Get the resource ids of the track arrays
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename passes this test, so with SAVE_AFTER_EXPANDING set the later
                    // save still runs and ends in ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }

                    // Expand the playlist
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source's id, title, author, description,
                            // link, folder and image URL, and build() returns a new Playlist made
                            // from the added tracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.link = playlist.link;
                                playlistExpander.path = playlist.folder;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build because onStartCommand may cancel the expander while
                    // tracks are being added; the built playlist is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast a playlist expanded event
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so that receivers read the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(playlistExpandedIntent);

                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED and
                        // then either SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }            else

            if (ACTION_SAVE.equals(action)) {
                // Set the status to saving
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // savePlaylist sets SAVING again and treats a null currentPlaylist as a save
                // error.
                savePlaylist(currentPlaylist, filename);
            }            else

            if (ACTION_CANCEL.equals(action)) {
                // Cancelling all loading and expanding tasks is handled in onStartCommand()
            }        }
    }

    /**
     * Runs on the main thread as each intent arrives, unlike onHandleIntent, which takes queued
     * intents in turn on the worker thread; this is what lets a CANCEL reach a load or expansion
     * still in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if we're cancelling loading and/or expanding
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // After stopSelf, the CANCEL intent is still passed on to super.onStartCommand.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
