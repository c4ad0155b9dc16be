/*
 * Runs a queue of playlist commands: onHandleIntent handles each load, expand or save intent in
 * turn on a worker thread, while onStartCommand catches cancel intents at once on the calling
 * thread and flags the loader and expander through volatile fields. Loading fills the static
 * currentPlaylist. Expanding reads that playlist as its source and replaces it with one built from
 * string-array resources. Saving writes currentPlaylist, or a freshly expanded list, to a file.
 * Each status change goes through setStatus, which also commits it to shared preferences so the
 * static status queries work without a service instance, and outcomes reach listeners as local
 * broadcasts.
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
 * Loads lists of audio files
 * Reports results via broadcasts
 * Optionally saves the expanded list of tracks
 * <p/>
 * Commands processed:
 * LOAD
 * EXPAND
 * SAVE
 * CANCEL
 */
public class Radio149518_PlaylistManager extends IntentService {

    /**
     * Static so the loaded or expanded playlist outlives each service instance; other classes read
     * and replace it through getCurrentPlaylist and setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;

    static final String ACTION_PREFIX = "com.mivorio.dev535138.app541766.Radio149518.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts
    static final String EXTRA_PREFIX = "com.mivorio.dev535138.app541766.PlaylistManager.extra.";

    private static final String PREFS_NAME = "com.mivorio.dev535138.app541766.Radio149518.PlaylistManager";

    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy touch them on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked after a load and before an expansion starts; this class
     * only ever sets it to true.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the value last passed to setStatus; onDestroy reads it to leave a running save
     * alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Actions handled by this service
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extra items for Intent received from manager
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";


    // Maximum age of a cached playlist
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Specify flag of whether or not to save after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Specify resource IDs used by expander
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Broadcast messages - sent to outside world
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Extra items for broadcasts sent
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Builds an intent that loads the given playlist file
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio149518_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so loads from this intent
        // accept a cached file of any age; intents without this extra get the one-day default
        // instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN until setStatus has stored something; the stored text is an enum name(),
     * which valueOf maps back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String retvalString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                retval = PlaylistStatus.valueOf(retvalString);
            }
        }
        return retval;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status==PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading too, so callers see both phases as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status==PlaylistStatus.LOADING)
                || (status==PlaylistStatus.EXPANDING);
    }

    /**
     * An expansion is included because it can end in a save when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    public Radio149518_PlaylistManager() {
        super("Radio149518_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left running; in any
        // other status a pending or running load is marked CANCELLED before the service goes away.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so a load, an
        // expansion and a save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // Default = 1 day
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after the load returns, so a cancel during
                    // loading discards any playlist and reports CANCELLED_LOADING with the file
                    // name.
                    if (cancelRequested
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The NOT_LOADED broadcast carries the status name so receivers can tell a
                        // stale cache, a missing file or a read error apart; for example, a file
                        // stamped two days ago under the default one-day limit arrives as STALE.
                        if (playlist == null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful load, and that
                                // is what a later EXPAND works from.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                } else {
                    // A null or empty file name skips loading and reports ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only from currentPlaylist, so a LOAD must have succeeded first;
                // otherwise the final else reports ERROR_EXPANDING with no id.
                final Playlist preExpandedPlaylist = currentPlaylist;
                if (preExpandedPlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = preExpandedPlaylist.id;
                    // Each id defaults to 0 when its extra is missing and names a string array;
                    // the four arrays go to addTracks as files, titles, descriptions and track
                    // types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns off saving after expansion even when the flag is
                    // set.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpandedPlaylist.id);
                        return;
                    } else if (preExpandedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it while
                            // addTracks runs; it starts from the source playlist's id and title,
                            // and the lines below copy the rest of its metadata.
                            expander = new Playlist.PlaylistExpander(preExpandedPlaylist.id, preExpandedPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = preExpandedPlaylist.author;
                                expander.description = preExpandedPlaylist.description;
                                expander.link = preExpandedPlaylist.link;
                                expander.imageUrl = preExpandedPlaylist.imageUrl;
                                expander.path = preExpandedPlaylist.folder;
                                playlist = expander.addTracks(
                                        files
                                        , titles
                                        , descriptions
                                        , trackTypes
                                ).build();
                            }
                        }
                    }
                    // A null expander means no resources were available, so playlist stays null
                    // and the result is ERROR_EXPANDING; a cancelled expander gives
                    // CANCELLED_EXPANDING even if it built a playlist.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told about the expanded list, before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs inline on this worker thread after the EXPANDED
                            // broadcast, moving status on to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or an empty name ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // onStartCommand will catch this
            }
        }
    }

    /**
     * Returns a playlist only when the load finished, was not cancelled or failed, and its
     * timestamp is within maxAgeMillis; every other path returns null and leaves the reason in
     * status. With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the age is
     * 90,000,000, so status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist retval = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before loading, so the time spent reading the file does not add to
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long timestamp = loader.timestamp;
                    final long age = (now - timestamp);
                    // A negative age, from a timestamp later than now, is also treated as stale; a
                    // maxAgeMillis of 0 or less skips the test.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Cache stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retval = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist here, even if a cancel then makes
                        // onHandleIntent discard it.
                        AudioService.onPlaylistLoaded(retval);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }  catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }

    /**
     * savedOK stays false for a null playlist, a null or empty name, or an IOException; each of
     * these ends in ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOK = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            savedOK = false;
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced with one wrapping the playlist, so a CANCEL can mark it
            // cancelled, while onDestroy sees SAVING and leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    savedOK = true;
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!savedOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each error broadcast carries the current status name, so callers set the status before
     * calling this; filename and playlistId are added only when they are non-null.
     */
    private void broadcastError(String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The in-memory field is set first, so broadcasts built on this thread use the new value.
     * commit() writes synchronously, so a readStatus call elsewhere sees the value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    public static String actionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
