/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. The playlist
 * that a load or an expand produces is kept in a static field, so it outlives each service
 * instance. Expanding and saving read that field, so a load or setLoadedPlaylist must come first.
 * Each progress step is written both to a volatile field and to shared preferences, so other
 * components can poll it through readStatus and the is… helpers. A cancel intent is caught in
 * onStartCommand on the main thread, where it flags the current loader or expander that the worker
 * checks later.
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

public class Radio149556_PlaylistManager extends IntentService {

    /**
     * Only onHandleIntent and onStartCommand interpret these actions; an intent with any other
     * action does nothing.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.action.CANCEL";

    /**
     * These keys are read from incoming intents and are also reused as extras on the outgoing
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Each names a string-array resource; the four arrays are read and passed together to
     * addTracks in this order.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.ERROR";

    /**
     * Shared-preferences file and key under which setStatus stores status.name() for readStatus to
     * parse back.
     */
    private static final String PREFERENCES = "com.mivorio.dev535138.app541766.Radio149556.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist survives the service being destroyed when its queue empties. It is
     * written by a successful load or expand and by setLoadedPlaylist, and read by expand and
     * save.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Starts false for each service instance and is set only by a cancel intent; once true, it
     * stays true for the rest of that instance's life.
     */
    private volatile boolean cancelled;

    /**
     * A new one is created for each operation, and the main thread reaches the current one through
     * these fields to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio149556_PlaylistManager() {
        super("Radio149556_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, whereas a load intent
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent outIntent = new Intent(ACTION_LOAD, null, context, Radio149556_PlaylistManager.class);
        outIntent.putExtra(EXTRA_FILENAME, filename);
        outIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return outIntent;
    }

    /**
     * Returns the playlist only when the read finished without cancellation or failure and the
     * file is young enough. Every other path returns null and leaves the reason in status for the
     * caller's broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Taken before the read, so age is measured from when loading began.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // On a cancelled read the status is left as the caller set it, usually LOADING,
                // and null is returned. A failed read sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
                    // exceeds the limit and status becomes STALE.
                    long age = now - loader.timestamp;

                    // If the loaded playlist is older than that specified, discard it.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        Playlist p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, but the static loadedPlaylist is set later by
                        // onHandleIntent, and only after it has checked for cancellation.
                        AudioService.onPlaylistLoaded(p);
                        return p;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING and an error broadcast. A successful write broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            // While status is SAVING, onDestroy does not mark the loader cancelled.
            setStatus(PlaylistStatus.SAVING);
            // Saving uses a new loader built from the given playlist.
            loader = new Playlist.PlaylistLoader(p);

            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent playlistSaved = new Intent();
                playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSaved);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid arguments or on an IOException from save. Status is set first because
        // broadcastError reads it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The volatile field serves this instance and the preference copy serves readStatus in other
     * components. commit writes synchronously before returning.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers must set status before calling, since the broadcast carries status.name(); filename
     * and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) errIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(errIntent);
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which
     * lack the Radio149556 segment.
     */
    static public String getActionPrefix() {
        return "com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf needs the stored string to name
     * a PlaylistStatus constant, which holds because setStatus stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    /**
     * These read the persisted status rather than the instance field, so they work from any
     * component even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, which sends
        // every broadcast through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the queue empties or after stopSelf from a cancel. A pending or running expander
     * is always cancelled, but the loader only when status is not SAVING.
     */
    @Override
    public void onDestroy() {
        // Set the loader state to cancelled if we are not saving.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread for one intent at a time; a null intent does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is validated, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, which
                // is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist p = loadPlaylist(filename, maxAge);
                // Checked after the read, so a cancel that arrived mid-load discards the result.
                // The flag, a cancelled loader or a cancelled expander each counts as a cancel.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (p != null) {
                    // Set and broadcast playlist locally
                    if (p != null) {

                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is replaced only here, after the cancellation check, so a
                        // cancelled load never overwrites the previous playlist.
                        loadedPlaylist = p;
                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                } else {
                    // Playlist not loaded; report the status.

                    Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoaded);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Set first, so isExpanding and isSavingOrExpanding report true while the expander
                // runs.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;
                Resources r = null;

                // Reads the static once, so every later step uses the same playlist even if
                // setLoadedPlaylist replaces it meanwhile.
                Playlist loadedPlaylist = Radio149556_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {

                    // Each id defaults to 0 when its extra is missing. getStringArray throws
                    // Resources.NotFoundException for an id with no resource, so an expand intent
                    // needs all four extras.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveToSd = false;
                    // A null filename still passes this test, so the save flag is read and
                    // savePlaylist later reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveToSd = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        r = getResources();
                        if (loadedPlaylist != null && r != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descrs = r.getStringArray(descrsResId);
                                String[] types = r.getStringArray(typesResId);

                                // The expanded playlist keeps the loaded playlist's id and title
                                // and copies its other metadata; folder becomes the expander's
                                // path.
                                expander.author = loadedPlaylist.author;
                                expander.link = loadedPlaylist.link;
                                expander.description = loadedPlaylist.description;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.path = loadedPlaylist.folder;

                                // A null result from build falls through to ERROR_EXPANDING below.
                                p = expander.addTracks(files, titles, descrs, types).build();
                            }
                        }
                    }

                    // The main thread may cancel the expander during addTracks or build, and that
                    // outcome takes priority over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }

                    if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(p);

                        // Expansion was successful.
                        // Set and broadcast playlist locally.
                        if (p != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static means a later ACTION_SAVE writes the expanded
                            // playlist.
                            Radio149556_PlaylistManager.loadedPlaylist = p;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(playlistExpanded);
                        }

                        // Saving happens after the expanded broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, with its own
                        // broadcast.
                        if (saveToSd) {
                            savePlaylist(p, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    }
                } else {
                    // No playlist has been loaded, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static currently holds; if it is null, the result is
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a cancel takes
     * effect while another intent is still being handled. The cancel intent itself is still passed
     * on, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The loader is cancelled by writing its state field, while the expander is
                // cancelled through its cancel method.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping also runs onDestroy, which cancels a pending or running expander again,
                // and the loader too unless status is SAVING.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
