package com.mivorio.dev535138.app541766;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev535138.app541766.Playlist.PlaylistExpander;
import com.mivorio.dev535138.app541766.Playlist.PlaylistLoader;
import com.mivorio.dev535138.app541766.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is an intent service that runs on a background thread to handle loading,
 * expanding and saving playlists. Results are sent as local broadcasts.
 */
public class Radio149538_PlaylistManager extends IntentService {

    /**
     * All action and broadcast names are built from getActionPrefix(). Changing the prefix renames
     * every action, every broadcast and the preferences file at the same time.
     */
    private static final String ACTION_PLAYLIST_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_PLAYLIST_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * The preferences file name is the prefix without its trailing dot. For example,
     * "...Radio149538.PlaylistManager." becomes "...Radio149538.PlaylistManager".
     */
    private static final String PREFERENCES_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    private static final String PREFERENCES_STATUS_NAME = "STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * This applies only when a load intent has no max-age extra. 24 * 60 * 60 * 1000 = 86,400,000
     * ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000L; // 24 hours
    /**
     * Static, so the playlist outlives each service instance and can be read through
     * getCurrentPlaylist() by other components.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio149538_PlaylistManager() {
        super("Radio149538_PlaylistManager");
    }

    /**
     * Create intent to load specified playlist file.
     *
     * @param context  Context
     * @param filename file name of playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check, so a cached file of any age is accepted.
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Radio149538_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from specified file.
     *
     * @param filesFilename name of file
     * @param maxAge        maximum age in milliseconds for playlist
     */
    private Playlist loadPlaylist(final String filesFilename, long maxAge) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;

        // This replaces any loader left from an earlier intent, and onDestroy and cancel act on
        // whichever loader is stored here.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                /* Load the playlist */
                final long dateMilliseconds = System.currentTimeMillis();
                loader.load(this, filesFilename);

                // If the loader was cancelled, no status is set here; if it failed, ERROR_LOADING
                // is set. In both cases null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is measured from a time taken before open(). A file stamped in the
                    // future gives a negative age, which counts as stale unless maxAge <= 0.
                    long age = dateMilliseconds - loader.timestamp;

                    // Check if playlist cached file is stale:-
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // The playlist's cached file isn't stale
                        playlist = loader.createPlaylist(this);
                        // Example: maxAge 86,400,000 and a file modified 25 hours ago gives an age
                        // of 90,000,000, so it is STALE and is never read.
                        newStatus = PlaylistStatus.FRESH;
                    } else {
                        // The playlist's cached file is stale
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                        return null;
                    }

                    setStatus(newStatus);

                    AudioService.onPlaylistLoaded(playlist);

                } else if (!loader.isCancelled()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                }
            } catch (FileNotFoundException e) {
                // Playlist file not found
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                // Error reading playlist file
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus() persisted, so callers without this instance can query it.
     * valueOf() throws if the stored name is not a current PlaylistStatus constant, so renaming
     * constants breaks stored values.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferencesFile = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferencesFile != null && preferencesFile.contains(PREFERENCES_STATUS_NAME)) {
            String statusName = preferencesFile.getString(PREFERENCES_STATUS_NAME, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev535138.app541766.Radio149538.PlaylistManager.";
    }

    /**
     * Set current playlist
     *
     * @param currentPlaylist Playlist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio149538_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(final Playlist playlistToSave, final String savedFilename) {
        // A null or empty filename sets ERROR_SAVING, and the error broadcast carries that
        // filename, even when it is null.
        if (playlistToSave == null
                || savedFilename == null || "".equals(savedFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savedFilename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves this loader running.
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlistToSave);
        if (loader == null)
            return;

        try {
            /* Save the playlist */
            loader.save(this, savedFilename);
            setStatus(PlaylistStatus.SAVED);

            Intent successIntent = new Intent();
            successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
            successIntent.putExtra(EXTRA_FILENAME, savedFilename);
            broadcastManager.sendBroadcast(successIntent);
        } catch (IOException e) {
            // Error saving file
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savedFilename, null);
        }
    }

    /**
     * Set the current status of playlist service, and save to preferences file.
     *
     * @param status playlist service status
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so the status is on disk before any broadcast that
        // follows it.
        this.status = status;
        SharedPreferences preferencesFile = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferencesFile != null) {
            SharedPreferences.Editor preferencesEditor = preferencesFile.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREFERENCES_STATUS_NAME, status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcast an error occurred.
     *
     * @param filesFilename  playlist filename
     * @param newPlaylistId  new playlist's identity
     * @see PlaylistStatus
     */
    private void broadcastError(final String filesFilename, final String newPlaylistId) {
        Intent issueIntent = new Intent();
        issueIntent.setAction(BROADCAST_ERROR);
        issueIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reports the current status, so callers must call setStatus() before
        // broadcastError().
        issueIntent.putExtra(EXTRA_STATUS, status.name());
        if (filesFilename != null) {
            issueIntent.putExtra(EXTRA_FILENAME, filesFilename);
        }
        if (newPlaylistId != null) {
            issueIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
        }
        broadcastManager.sendBroadcast(issueIntent);
    }

    /**
     * Get current playlist.
     *
     * @return Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if we're expanding or are about to expand.
     *
     * @param contextWrapper ContextWrapper
     * @return true if expanding, otherwise false
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if we're loading or expanding.
     *
     * @param contextWrapper ContextWrapper
     * @return true if loading or expanding, otherwise false
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if we're saving or expanding.
     *
     * @param contextWrapper ContextWrapper
     * @return true if saving or expanding, otherwise false
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast relies on this being set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Don't stop the loader while saving
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly. A save in progress is left to
            // finish.
            if (loader != null
                    && (loader.isRunning()
                    || loader.isPending()))
                loader.state = LoaderState.CANCELLED;
        }

        // If we're currently expanding in background
        if (expander != null
                && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle each of the actions sent to PlaylistManager for loading, expanding and saving
     * playlists.
     *
     * @param intent Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and nothing is broadcast.
        if (intent == null)
            return;

        final String extraAction = intent.getAction();
        if (ACTION_PLAYLIST_LOAD.equals(extraAction)) {
            /*
             * Load source or cached playlist file
             */
            setStatus(PlaylistStatus.LOADING);
            String filesFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to 24 hours. createLoadIntent always supplies 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);

            // Check file name is supplied
            if (filesFilename == null || "".equals(filesFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filesFilename, null);
                return;
            }

            final Playlist newPlaylist = loadPlaylist(filesFilename, maxAge);
            // Cancellation is checked only after loading ends. Any of the three flags turns the
            // result into CANCELLED_LOADING, even if a playlist was read, and currentPlaylist is
            // not replaced.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filesFilename, null);
                return;
            }

            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent successIntent = new Intent();
                    successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers can call
                    // getCurrentPlaylist().
                    setCurrentPlaylist(newPlaylist);
                    successIntent.putExtra(EXTRA_FILENAME, filesFilename);
                    successIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(successIntent);
                }
            } else {
                Intent failureIntent = new Intent();
                failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why loading failed, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                failureIntent.putExtra(EXTRA_STATUS, status.name());
                failureIntent.putExtra(EXTRA_FILENAME, filesFilename);
                broadcastManager.sendBroadcast(failureIntent);
            }
        } else if (ACTION_PLAYLIST_EXPAND.equals(extraAction)) {
            /*
             * Expand the current playlist
             */
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a snapshot of the static field, so a later setCurrentPlaylist() does not
            // change the parent during expansion.
            final Playlist parentPlaylist = currentPlaylist;
            if (parentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Missing ids default to 0, and getStringArray(0) throws Resources.NotFoundException,
            // so all four extras are required.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename is excluded here. A null filename passes, and savePlaylist()
            // then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(savedFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // The id is kept so error broadcasts still name the parent after currentPlaylist
            // changes.
            final String oldPlaylistId = parentPlaylist.id;  // Save playlist id
            Playlist newPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, parentPlaylist.id);
                return;
            } else if (parentPlaylist != null) {
                final Resources appResources = getResources();

                if (appResources != null) {
                    // Expand currently loaded playlist with files and titles
                    this.expander = new PlaylistExpander(parentPlaylist.id, parentPlaylist.title);
                    if (expander != null) {
                        final String[] files = appResources.getStringArray(filesResId);
                        String[] titles = appResources.getStringArray(titlesResId);
                        final String[] descriptions = appResources.getStringArray(descriptionsResId);
                        final String[] types = appResources.getStringArray(tracktypesResId);

                        // The expanded playlist takes its description, image, author and link from
                        // the parent.
                        expander.description = parentPlaylist.description;
                        expander.imageUrl = parentPlaylist.imageUrl;
                        expander.author = parentPlaylist.author;
                        expander.link = parentPlaylist.link;
                        expander.path = parentPlaylist.folder;
                        newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // Exit if expanding was cancelled and signal playlist unsuccessfully expanded
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }

            // Signal playlist expanded
            if (newPlaylist != null)
                setStatus(PlaylistStatus.EXPANDED);
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }

            // AudioService receives the expanded playlist, before currentPlaylist is replaced
            // with it.
            AudioService.onPlaylistExpanded(newPlaylist);

            // Send playlist expanded message
            final Playlist returnPlaylist = newPlaylist;
            if (returnPlaylist != null) {
                Intent successIntent = new Intent();
                successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist is replaced before the broadcast, so receivers see the expanded
                // playlist.
                setCurrentPlaylist(newPlaylist);
                successIntent.putExtra(EXTRA_PLAYLIST_ID, returnPlaylist.id);
                broadcastManager.sendBroadcast(successIntent);
            }

            // If saving not needed, we're done
            if (!saveAfterExpanding)
                return;

            // If no filename specified, can't save playlist
            savePlaylist(newPlaylist, savedFilename);
        } else if (ACTION_PLAYLIST_SAVE.equals(extraAction)) {
            /*
             * Save the current playlist
             */
            setStatus(PlaylistStatus.SAVING);
            // Saves whichever playlist is current when this intent is handled, not when it was
            // sent.
            final Playlist playlistToSave = currentPlaylist;
            String savedFilename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlistToSave, savedFilename);
        } else if (ACTION_PLAYLIST_CANCEL.equals(extraAction)) {
            /*
             * Cancelling is handled in onStartCommand
             */

        }
    }

    /**
     * Handles cancellation of a startService call. ACTION_PLAYLIST_CANCEL tells playlist manager to
     * stop immediately any current processing of playlist. It does this by setting flag cancelled
     * which lets onHandleIntent processing know to halt processing.
     *
     * @param intent  Intent
     * @param flags   int
     * @param startId ID
     * @return result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String extraAction = intent.getAction();
            if (ACTION_PLAYLIST_CANCEL.equals(extraAction)) {
                // onStartCommand runs on the main thread before the intent is queued, so the flags
                // reach work already running on the worker thread. The flag is never reset in this
                // instance.
                cancelled = true;
                if (loader != null)
                    loader.state = LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // This stops the service at once, which runs onDestroy.
                stopSelf();
            }
        }

        // The cancel intent is still queued through super, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    } //onStartCommand

}
