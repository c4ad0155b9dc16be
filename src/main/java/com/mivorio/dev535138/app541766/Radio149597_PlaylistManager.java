/*
 * A background IntentService that works through load, expand, save and cancel requests for a
 * playlist, one at a time on its worker thread. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, and reports results as local broadcasts. A load reads a file
 * through Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and on success
 * makes it the static current playlist and notifies AudioService. An expand builds a new playlist
 * from the current one's metadata plus four string-array resources, replaces the current playlist,
 * and can then save it. Cancel is handled in onStartCommand on the main thread, where it flags the
 * service and whichever loader or expander is active. Static helpers read the persisted status so
 * other components can query progress without binding.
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
public class Radio149597_PlaylistManager extends IntentService {

    /**
     * The Intent actions definitions.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev535138.app541766.Radio149597.PlaylistManager.";

    /**
     * Actions accepted by onHandleIntent; each is ACTION_PREFIX plus a suffix.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The Intent Broadcast actions definitions.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them; every broadcast here also carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The Intent extra fields defs.
     */
    public static final String EXTRA_PREFIX = "com.mivorio.dev535138.app541766.PlaylistManager.";

    /**
     * Extra keys use a prefix that lacks the Radio149597 segment the action strings have, so
     * senders must use these constants rather than rebuild the strings.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus mirrors every value to SharedPreferences for readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so onStartCommand and onDestroy, running on the main thread, can cancel the
     * one the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; checked after a load and before an expand
     * builds anything.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives a service instance and can be set or read by other components through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, so any path that broadcasts depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit ACTION_LOAD intent with a max age of 0, which loadPlaylist treats as no
     * limit, so any existing file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio149597_PlaylistManager.ACTION_LOAD, null, context, Radio149597_PlaylistManager.class);
        intent.putExtra(Radio149597_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio149597_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The string names the IntentService worker thread; the system needs this no-argument
     * constructor to create the service.
     */
    public Radio149597_PlaylistManager() {
        super("Radio149597_PlaylistManager");
    }

    /**
     * Loads the playlist if existing (not older than maxAgeMillisecs, ideally).
     *
     * @param playlistFilename The filename of the playlist.
     * @param maxAgeMillisecs  The maximum acceptable age of the playlist in millisecs. Zero or less means no limit.
     * @return The playlist loaded. Null on error, when the file does not exist or the playlist is too old.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist result = null;
        long buildDateMillis;

        // Stored in the field before load starts so a cancel from onStartCommand can mark this
        // loader.
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // Time is taken before the read, so the time spent loading does not count toward
                // the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // If open was cancelled or failed, nothing is read and result stays null; a cancel
                // keeps the caller's LOADING, a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    buildDateMillis = loader.timestamp;
                    long ageMillis = currentTimeMillis - buildDateMillis;
                    // With max 1000 ms, a timestamp 500 ms ago gives age 500, fresh; one 1500 ms
                    // ago is stale; a future timestamp gives a negative age, also stale. A max of
                    // 0 or less skips every check.
                    boolean tooOld = maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs);
                    if (tooOld) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file becomes a Playlist; STALE returns null, so
                        // onHandleIntent sends PLAYLIST_NOT_LOADED.
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException ex1) {
            // This catch must stay ahead of the IOException catch because FileNotFoundException is
            // a subclass; a missing file maps to NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex2) {
            ex2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preference file name and the STATUS key must match those written in setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev535138.app541766.Radio149597.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }


    /**
     *
     * @return The action prefix as a String.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that ACTION_EXPAND and ACTION_SAVE later read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast
        // without a playlist id.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing; onDestroy leaves it alone while status is
            // SAVING, so a save in progress is not cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // SAVED is set and broadcast only if save returns without an IOException.
                loader.save(this, playlistFilename);

                // Success
                setStatus(PlaylistStatus.SAVED);
                // Broadcast completion
                final Intent lvIntent = new Intent();
                lvIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                lvIntent.addCategory(Intent.CATEGORY_DEFAULT);
                lvIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(lvIntent);
            } catch (IOException ex) {
                // Error
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * Updates the field, then persists the name with commit(), which writes synchronously, so
     * readStatus on another thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev535138.app541766.Radio149597.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error. Specify {@code playlistFilename} or {@code playlistId}.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        // EXTRA_STATUS comes from the status field, so callers set the failure status before
        // calling; every caller here does.
        final Intent lvIntent = new Intent();
        lvIntent.setAction(BROADCAST_ERROR);
        lvIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lvIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            lvIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            lvIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(lvIntent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last state written even while no
     * service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state field directly; an active expander is
        // cancelled through its own method.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        Intent lvIntent;
        if (Radio149597_PlaylistManager.ACTION_LOAD.equals(action)) {
            // LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
            status = PlaylistStatus.LOADING;
            setStatus(status);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // The 86,400,000 ms (24 hour) default applies only when the extra is absent;
            // createLoadIntent always supplies 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            if (playlistFilename == null || "".equals(playlistFilename)) {
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
                broadcastError(playlistFilename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
            // Checked after loadPlaylist returns: a cancel flag on the service, loader or expander
            // turns any result into CANCELLED_LOADING, and the playlist is not made current.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                status = PlaylistStatus.CANCELLED_LOADING;
                setStatus(status);
                broadcastError(playlistFilename, null);
                return;
            }
            if (playlist != null) {
                // Broadcast completion
                if (playlist != null) {
                    lvIntent = new Intent();
                    lvIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    lvIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Also update current playlist
                    currentPlaylist = playlist;
                    lvIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    lvIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(lvIntent);
                }
            } else {
                lvIntent = new Intent();
                lvIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                lvIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                lvIntent.putExtra(EXTRA_STATUS, status.name());
                lvIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(lvIntent);
            }
        } else if (Radio149597_PlaylistManager.ACTION_EXPAND.equals(action)) {
            status = PlaylistStatus.EXPANDING;
            setStatus(status);

            // Copied to a local so a concurrent setCurrentPlaylist cannot swap the source during
            // the expand.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                status = PlaylistStatus.ERROR_EXPANDING;
                setStatus(status);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // A missing extra gives 0, which is never a valid resource id, so getStringArray then
            // throws Resources.NotFoundException; all four extras are required.
            final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
            // With the flag true, an empty filename disables saving, but a null one passes this
            // test and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;
            // This check only covers a cancel that arrives before building; one that arrives
            // during building is caught through expander.isCancelled below.
            if (cancelled) {
                status = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(status);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the source's id and title, copies its metadata, and
                    // gets the four arrays in the order files, titles, descriptions, track types.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        final String[] fileNames = resources.getStringArray(fileNamesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.description = playlist.description;
                        expander.link = playlist.link;
                        expander.path = playlist.folder;
                        expanded = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation wins even if build() produced a playlist.
            if (expander != null && expander.isCancelled()) {
                status = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(status);
                broadcastError(null, playlistId);
            } else if (expanded != null) {
                // Success. Update the service playlist
                status = PlaylistStatus.EXPANDED;
                setStatus(status);
                // Order is EXPANDED status, AudioService, current playlist, broadcast, then the
                // optional save, whose SAVING and SAVED statuses overwrite EXPANDED.
                AudioService.onPlaylistExpanded(expanded);

                // Broadcast completion
                if (expanded != null) {
                    lvIntent = new Intent();
                    lvIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    lvIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Also update current playlist
                    currentPlaylist = expanded;
                    lvIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(lvIntent);
                }

                if (saveAfterExpanding) {
                    // savePlaylist sends its own SAVED or error broadcast after the EXPANDED one.
                    savePlaylist(expanded, targetFilename);
                }

            } else {
                // Error
                status = PlaylistStatus.ERROR_EXPANDING;
                // Reached when getResources() returned null or build() returned null.
                setStatus(status);
                broadcastError(null, playlistId);
            }
        } else if (Radio149597_PlaylistManager.ACTION_SAVE.equals(action)) {
            status = PlaylistStatus.SAVING;
            // savePlaylist sets SAVING again on a valid request, or ERROR_SAVING on an invalid
            // one.
            setStatus(status);
            // Always save the current playlist
            final Playlist playlist = currentPlaylist;
            final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, targetFilename);
        } else if (Radio149597_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued, so it can
        // cancel work already on the worker thread; the cancel intent is still passed to super and
        // queued, and onHandleIntent ignores it there.
        if (intent != null && Radio149597_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, which then runs onDestroy and repeats the
            // cancel checks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
