/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. A load reads a stored file, checks its age and keeps the
 * result in the static lastPlaylist. An expand builds a new playlist from lastPlaylist plus four
 * string-array resources and can then save it, and a save writes lastPlaylist to a file. Every
 * stage is recorded through setStatus, both in a field and in private shared preferences, so the
 * static getStatus and is* queries can answer from any context. A cancel request is caught in
 * onStartCommand, before queueing, and flags the running loader or expander so the worker can
 * stop.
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
 * Each request is an Intent whose action picks the branch in onHandleIntent; queued requests run
 * in order, so an expand only sees a playlist once an earlier load has stored it.
 */
public class Radio149513_PlaylistManager extends IntentService {
    // Playlist actions, extras and broadcasts
    private static final String ACTION_LOAD = "com.mivorio.dev535138.app541766.Radio149513.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev535138.app541766.Radio149513.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev535138.app541766.Radio149513.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev535138.app541766.Radio149513.PlaylistManager.action.CANCEL";
    /**
     * Extras read from request intents and written into result broadcasts; the four resource ID
     * extras name string arrays used only by expand.
     */
    private static final String PROP_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
    private static final String PROP_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PROP_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PROP_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
    private static final String PROP_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
    private static final String PROP_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PROP_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PROP_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PROP_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Result broadcasts go only through the local broadcast manager, so receivers must register
     * with LocalBroadcastManager to get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev535138.app541766.Radio149513.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev535138.app541766.Radio149513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev535138.app541766.Radio149513.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev535138.app541766.Radio149513.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev535138.app541766.Radio149513.PlaylistManager.broadcast.ERROR";

    // Shared preferences name; with a trailing "." it is also the action prefix
    private static final String LOG_TAG = "com.mivorio.dev535138.app541766.Radio149513.PlaylistManager";

    // Property attributes
    private static Playlist lastPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read or write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and cleared nowhere in this class, so any later load or expand
     * handled by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every broadcast below depends on it being set before the first intent
     * is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Radio149513_PlaylistManager() {
        super("Radio149513_PlaylistManager");
    }


    /**
     * Creates an intent to load a stored playlist.  The caller should call one of the overloaded
     * <code>startService()</code> methods to call the {@link com.mivorio.dev535138.app541766.Radio149513_PlaylistManager} IntentService passing
     * it the order in the <code>Intent</code>.
     *
     * @param fileName the name of the playlist file to load.
     * @return the <code>Intent</code> to pass to the <code>PlaylistManager</code>
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = null;
        intent = new Intent(ACTION_LOAD, null, context, Radio149513_PlaylistManager.class);
        intent.putExtra(PROP_FILENAME, fileName);
        // A maximum age of 0 turns the age check in loadPlaylist off, so this load accepts a
        // playlist however old it is; the one-day default in onHandleIntent applies only when the
        // extra is absent.
        intent.putExtra(PROP_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, failed or cancelled. A cancelled
     * open sets no status, so it stays LOADING. Age is the start time minus the stored
     * timestamp. For example, with a limit of 86,400,000 ms, a file written 25 hours ago has an
     * age of 90,000,000 ms and is STALE. A timestamp in the future gives a negative age and is
     * also STALE whenever a limit is set.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        // Kept in a field rather than a local so a cancel in onStartCommand or onDestroy can mark
        // this loader cancelled while load is running.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before load so the time spent reading the file does not count toward the
                // playlist's age.
                final long startTimeMilliseconds = System.currentTimeMillis();
                this.playlistLoader.load(this, playlistFileName);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    final long ageInMilliseconds = startTimeMilliseconds - this.playlistLoader.timestamp;
                    if (maxAgeInMilliseconds <= 0 || (ageInMilliseconds >= 0 && ageInMilliseconds <= maxAgeInMilliseconds)) {
                        playlist = this.playlistLoader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sends the loaded
                        // broadcast, and even if a cancel then arrives and the request ends as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus from the same preference file, returning UNKNOWN
     * when none is stored; valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return LOG_TAG + ".";
    }

    /**
     * Replaces the playlist that the next expand or save request will use.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) {
        boolean errorSaving = false;
        // A null playlist, a null name or an empty name skips saving and falls through to the
        // ERROR_SAVING path below.
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the field while status is SAVING, which onDestroy checks so it does not
            // mark this save's loader cancelled.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, playlistFileName);
                    // SAVED is set, and the saved broadcast sent, only when save returns without
                    // an IOException.
                    this.setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(PROP_FILENAME, playlistFileName);
                    this.broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorSaving = true;
                }
            }
        } else {
            errorSaving = true;
        }
        // The status is set before broadcastError because that method copies the current status
        // into the broadcast.
        if (errorSaving) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFileName, null);
        }
    }

    /**
     * Updates the field, read by broadcastError and onDestroy in this instance, and the preference
     * file, read by the static queries; commit writes synchronously, so getStatus sees the new
     * value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The file name and playlist ID extras are added only when non-null, so receivers must allow
     * for either being absent.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PROP_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(PROP_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(PROP_PLAYLIST_ID, playlistID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    // ============================================================
    // Accessor methods

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand all three
     * queries return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    // ============================================================
    // Lifecycle methods

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent is handled, so the manager exists by the
        // time onHandleIntent broadcasts.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone so the write is not marked cancelled; a
        // pending or running expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; CANCEL intents also reach here after
     * onStartCommand but match none of the branches.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole request,
                // including the file name check.
                this.setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(PROP_FILENAME);
                // When the extra is absent the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one
                // day.
                long maxAgeMilliseconds = intent.getLongExtra(PROP_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFileName, null);
                } else {
                    Playlist playlist = this.loadPlaylist(playlistFileName, maxAgeMilliseconds);
                    // Any of three cancel signals turns the outcome into CANCELLED_LOADING, even
                    // when loadPlaylist already produced a playlist.
                    if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver that calls
                                // getLastPlaylist gets this playlist.
                                Radio149513_PlaylistManager.lastPlaylist = playlist;
                                loadedIntent.putExtra(PROP_FILENAME, playlistFileName);
                                loadedIntent.putExtra(PROP_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra(PROP_STATUS, this.status.name());
                            notLoadedIntent.putExtra(PROP_FILENAME, playlistFileName);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist stored by an earlier load, expand or setLastPlaylist
                // call; without one the request ends as ERROR_EXPANDING below.
                Playlist playlist = lastPlaylist;
                String playlistID = null;

                if (playlist != null) {
                    playlistID = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource ID defaults to 0 when its extra is missing.
                    final int filesResourceID = intent.getIntExtra(PROP_FILES_RES_ID, 0);
                    final int titlesResourceID = intent.getIntExtra(PROP_TITLES_RES_ID, 0);
                    final int descriptionsResourceID = intent.getIntExtra(PROP_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceID = intent.getIntExtra(PROP_TRACK_TYPES_RES_ID, 0);

                    final String playlistFileName = intent.getStringExtra(PROP_FILENAME);
                    // An empty name disables the save but a null one does not, so a null file name
                    // with the save flag set reaches savePlaylist and ends as ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(PROP_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the request without building
                    // anything, reporting CANCELLED_EXPANDING with the current playlist's ID.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // Kept in a field so onStartCommand or onDestroy can cancel it
                                // while addTracks or build runs.
                                this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (this.playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResourceID);
                                    String[] titles = resources.getStringArray(titlesResourceID);
                                    String[] descriptions = resources.getStringArray(descriptionsResourceID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceID);

                                    // The expanded playlist takes its ID, title, author,
                                    // description, link, image URL and folder from the source
                                    // playlist; the tracks added come from the four arrays.
                                    this.playlistExpander.author = playlist.author;
                                    this.playlistExpander.description = playlist.description;
                                    this.playlistExpander.link = playlist.link;
                                    this.playlistExpander.imageUrl = playlist.imageUrl;
                                    this.playlistExpander.path = playlist.folder;

                                    expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during building wins over a built result, so nothing is published
                    // or saved in that case.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistID);
                    } else {
                        if (expandedPlaylist != null) {
                            // Order: EXPANDED is stored, AudioService is told, lastPlaylist is
                            // replaced and broadcast, then the optional save moves the status on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            this.setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // From here on a SAVE request writes the expanded playlist, not
                                // the one originally loaded.
                                Radio149513_PlaylistManager.lastPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(PROP_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }

                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, playlistFileName);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistID);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Resaving same playlist
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; if none has been stored the request ends as
                // ERROR_SAVING with an error broadcast.
                this.savePlaylist(Radio149513_PlaylistManager.lastPlaylist, intent.getStringExtra(PROP_FILENAME));
            }

            boolean cancelAction = ACTION_CANCEL.equals(action);
        }
    }

    /**
     * Runs on the main thread for each start call, before super queues the intent, so a cancel
     * takes effect while the worker is still busy with an earlier request instead of waiting its
     * turn.
     */
    @Override
    public int onStartCommand(Intent intent, int commandFlags, int startID) {
        if (intent != null) {
            String action = intent.getAction();
            boolean cancelAction = ACTION_CANCEL.equals(action);
            if (cancelAction) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    // Setting the state directly marks the loader cancelled; onHandleIntent then
                    // sees isCancelled and reports CANCELLED_LOADING.
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // After stopSelf, onDestroy also cancels a pending or running expander, and a
                // loader unless a save is in progress.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued for onHandleIntent, where it matches no branch.
        return super.onStartCommand(intent, commandFlags, startID);
    }

}
