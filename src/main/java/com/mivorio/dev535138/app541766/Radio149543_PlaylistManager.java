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
 * An {@link IntentService} that manages {@link Playlist}s.
 * Actions can be requested by calling the appropriate
 * {@link #createLoadIntent(android.content.Context, java.lang.String) createXxxIntent()} method.
 *
 * @see IntentService
 * @see Intent
 */
public class Radio149543_PlaylistManager extends IntentService {

    //region Intent actions.
    private static final String ACTION_LOAD =
            "com.mivorio.dev535138.app541766.Radio149543.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "com.mivorio.dev535138.app541766.Radio149543.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
            "com.mivorio.dev535138.app541766.Radio149543.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "com.mivorio.dev535138.app541766.Radio149543.PlaylistManager.action.CANCEL";
    //endregion

    /**
     * The prefix for each action in this {@link IntentService}.
     *
     * @see #getActionPrefix()
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev535138.app541766.Radio149543.PlaylistManager.";

    //region Intent broadcasts.
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev535138.app541766.Radio149543.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev535138.app541766.Radio149543.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev535138.app541766.Radio149543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev535138.app541766.Radio149543.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev535138.app541766.Radio149543.PlaylistManager.broadcast.PLAYLIST_SAVED";
    //endregion

    //region Intent extras.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";

    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    //endregion

    private static final String SHARED_PREFERENCES_ID =
            "com.mivorio.dev535138.app541766.Radio149543.PlaylistManager";

    private static final String SHARED_PREFERENCE_STATUS = "STATUS";

    /**
     * <p>The {@link Playlist} shared between the {@link Radio149543_PlaylistManager}
     * and other components.</p>
     */
    private static Playlist sharedPlaylist;

    /**
     * Handles and manages the Local Broadcasts used to communicate status information.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Tracks the status of the manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flags this manager to cancel any operations.
     */
    private volatile boolean cancelled;

    /**
     * The {@link Playlist.PlaylistLoader} responsible for loading and saving {@link Playlist}s.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The {@link Playlist.PlaylistExpander} responsible for expanding {@link Playlist}s.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates a manager {@link Intent} to load a {@link Playlist} from a file.
     *
     * @param context  The current application context.
     * @param filename The filename to load.
     * @return An Intent that will load the given file into memory when run
     * by {@link Context#startService(Intent)}.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        // The action alone selects the branch in onHandleIntent. The filename must be non-empty,
        // or the request ends in ERROR_LOADING.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio149543_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 turns off the age check in load(). Without this extra, the 24-hour default
        // read in onHandleIntent would apply instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * <p>Loads a {@link Playlist} from a file and, if it's not too old,
     * returns the {@link Playlist} in memory. If it's too old,
     * {@link #setStatus(PlaylistStatus)} the status to {@link PlaylistStatus#STALE}
     * and returns {@code null}.</p>
     *
     * <p>If the file is not found, sets status to {@link PlaylistStatus#NOT_FOUND}
     * and returns {@code null}</p>
     *
     * <p>If an {@link IOException} occurs while loading the file, sets status to
     * {@link PlaylistStatus#ERROR_LOADING} and returns {@code null}.</p>
     *
     * @param filename The filename to load.
     * @param maxAge   The maximum age (in milliseconds) the saved {@link Playlist} can be.
     *                 Set to {@code 0} or a negative value to ignore the age.
     * @return The {@link Playlist} read from a file or {@code null} if an error occurs.
     */
    private Playlist load(final String filename, final long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The reference time is taken before open(), so the time spent opening does not
                // count toward the measured age.
                final long then = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or timed-out open returns null. A failed open sets ERROR_LOADING;
                // a cancelled one leaves the status to the caller.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with maxAge 86400000 (24 hours) and a file stamped 90000000 ms before
                // then, age exceeds maxAge and the result is STALE.
                final long age = then - loader.timestamp;

                // A negative age means the stored timestamp is later than now. When an age limit
                // applies, that counts as stale rather than fresh.
                if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH and the AudioService notice happen only after read() returns. An
                    // IOException from read() lands in ERROR_LOADING instead.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns true if the {@link Radio149543_PlaylistManager} is currently expanding a {@link Playlist}.
     *
     * @param context {@link Context} with access to the Shared Preferences
     * @return True if the {@link Radio149543_PlaylistManager} is currently expanding a {@link Playlist}.
     * @see #getActionPrefix()
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the {@link Radio149543_PlaylistManager} is currently loading a {@link Playlist}.
     *
     * @param context {@link Context} with access to the Shared Preferences
     * @return True if the {@link Radio149543_PlaylistManager} is currently loading a {@link Playlist}.
     * @see #getActionPrefix()
     */
    static boolean isLoading(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as loading, so this stays true for the whole expansion.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the {@link Radio149543_PlaylistManager} is currently saving a {@link Playlist}.
     *
     * @param context {@link Context} with access to the Shared Preferences
     * @return True if the {@link Radio149543_PlaylistManager} is currently saving a {@link Playlist}.
     * @see #getActionPrefix()
     */
    static boolean isSaving(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);

        // EXPANDING counts as saving because an expand can end with save().
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns The prefix for each action in this {@link IntentService}.
     *
     * @return The prefix for each action in this {@link IntentService}.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the shared {@link Playlist} currently managed by the {@link Radio149543_PlaylistManager}.
     *
     * @return The shared {@link Playlist} currently managed by the {@link Radio149543_PlaylistManager}.
     */
    static Playlist getPlaylist() {
        // sharedPlaylist is static, so it outlives any one service instance. It is replaced only
        // by a successful load or expand, or by setPlaylist().
        return sharedPlaylist;
    }

    /**
     * Sets the shared {@link Playlist}.
     *
     * @param playlist The shared {@link Playlist}.
     */
    @SuppressWarnings("UnusedDeclaration")
    static void setPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * The default no-arg constructor required by Android.
     *
     * @see IntentService
     */
    public Radio149543_PlaylistManager() {
        super("Radio149543_PlaylistManager");
    }

    /**
     * Called when the {@link Radio149543_PlaylistManager} is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the {@link Radio149543_PlaylistManager} is destroyed by Android.
     */
    @Override
    public void onDestroy() {
        // Make some effort to cancel anything that's running. A running save is left alone.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && ((loader.isLoading()) || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        // Now hand off and let Android deal with the rest.
        super.onDestroy();
    }

    /**
     * Handles all intents passed to the {@link Radio149543_PlaylistManager}.
     *
     * @param intent The intent to be handled.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Override
    protected void onHandleIntent(final Intent intent) {

        // A null intent is ignored and no status is written.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted first, so isLoading() is true for other components before
                // any file work begins.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default (24 hours) applies only when the extra is missing.
                // createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails before any loader is created. A null filename
                // is left out of the error broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist.
                final Playlist tempPlaylist = load(filename, maxAge);

                // Handle cancellations.
                if (cancelled || (loader != null) && loader.isCancelled() ||
                        (expander != null) && expander.isCancelled()) {
                    // Any cancel flag on this instance wins over a successful load, including one
                    // on an expander left from an earlier expand. The loaded playlist is discarded
                    // and sharedPlaylist keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // sharedPlaylist is assigned before the broadcast, so receivers that call
                // getPlaylist() see the new playlist.
                if (tempPlaylist != null) {
                    // Broadcast that the Playlist was successfully loaded.
                    if (tempPlaylist != null) {
                        // Build the Intent.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the shared Playlist.
                        sharedPlaylist = tempPlaylist;

                        // Set the extras.
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);

                        // Broadcast the Intent.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // We're done here.
                    return;
                }

                // Broadcast that the Playlist was *not* loaded.
                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                // After a timed-out open it reads ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);

                // We're done here.
                return;
            }

            // EXPANDING is persisted before the null check, so isLoading() and isSaving() both
            // report busy for the whole expansion.
            if (ACTION_EXPAND.equals(action)) {
                // Set the PlaylistManagerStatus for the async task.
                setStatus(PlaylistStatus.EXPANDING);

                // The source Playlist.
                final Playlist src = sharedPlaylist;

                // Expansion works on whatever is already in sharedPlaylist, put there by a load,
                // an earlier expand or setPlaylist().
                if (src == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }

                String playlistId = src.id;

                // Extract all the vital information out of the calling Intent.
                int filesResId = 0x0;
                // All four resource IDs must be supplied. The 0 defaults are not valid resource
                // IDs, and getStringArray() throws Resources.NotFoundException for them.
                int titlesResId = 0x0;
                int descriptionsResId = 0x0;
                int trackTypesResId = 0x0;
                boolean saveAfterProcessing = false;

                // Extract the files resource ID.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                        descriptionsResId);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test, so the save flag is still read and save() then
                // ends in ERROR_SAVING. Only an empty string disables saving.
                if (!("".equals(filename))) {
                    saveAfterProcessing = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            saveAfterProcessing);
                }

                // The Playlist.
                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, src.id);
                    return;
                } else {
                    // Attempt to expand the Playlist.
                    if (src != null) {
                        // Make sure we have a Resources object.
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Create PlaylistExpander.
                            expander = new Playlist.PlaylistExpander(src.id, src.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Configure the expander with any source Playlist settings.
                                expander.author = src.author;
                                expander.description = src.description;
                                expander.imageUrl = src.imageUrl;
                                expander.link = src.link;
                                expander.path = src.folder;

                                // Expand the Playlist.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Handle cancellation.
                if (expander != null) {
                    if (expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, src.id);
                        return;
                    }
                }

                // On success the expanded playlist goes to AudioService, and sharedPlaylist is
                // replaced by it before the broadcast.
                if (playlist != null) {
                    // Update the PlaylistManagerStatus.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Hand the expanded Playlist to the AudioService.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast that the Playlist has been expanded.
                    if (playlist != null) {
                        // Build the Intent.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the shared Playlist.
                        sharedPlaylist = playlist;

                        // Set the extras.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcast the Intent.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save the Playlist if requested.
                    if (saveAfterProcessing) {
                        // save() sets SAVING itself, so the persisted status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        save(playlist, filename);
                    }
                } else {
                    // Something went wrong while expanding the Playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // playlistId was taken from the source before expansion, so the error names
                    // the playlist that failed to expand.
                    broadcastError((String) null, playlistId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever sharedPlaylist holds when the intent reaches the worker
                // thread, not when it was sent. A null there ends in ERROR_SAVING.
                final Playlist tempPlaylist = sharedPlaylist;

                save(tempPlaylist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles received intents quickly dispatching the work to a background thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Pre-process cancellation intents before they get to the IntentService;
        // there's no need to wait until the service thread is available to stop the service.
        if (intent != null) {
            // onStartCommand runs on the main thread, so these writes reach the worker through
            // volatile fields while onHandleIntent may still be running. cancelled is never
            // cleared, so it holds for the rest of this instance.
            if (ACTION_CANCEL.equals(intent.getAction())) {

                // Tell the current thread to stop.
                cancelled = true;

                // Stop the currently running loader.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Stop the currently running expander.
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start ID stops the service even with intents still queued.
                // IntentService's onDestroy then quits its worker looper, so queued requests are
                // not handled.
                stopSelf();

            }
        }

        // The cancel intent is still passed on to the queue, where its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves a {@link Playlist} and broadcasts the appropriate message.
     *
     * @param playlist The playlist to be saved.
     * @param filename The filename to save the playlist into.
     */
    private void save(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips writing and falls through to
        // ERROR_SAVING.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced, so onDestroy and a cancel act on this writer rather
            // than on any earlier reader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify the application that the playlist was saved.
                final Intent broadcastSaved = new Intent();
                broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastSaved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastSaved);

                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both for rejected arguments and after an IOException from write().
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the given status in memory and persists it.
     *
     * @param status The latest status.
     * @see #readStatus(ContextWrapper)
     */
    private void setStatus(final PlaylistStatus status) {

        // Record the status in memory.
        this.status = status;

        // Persist the status in the shared preferences.
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_ID,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                // Save the latest status.
                editor.putString(SHARED_PREFERENCE_STATUS, status.name());
                // commit() writes synchronously on the worker thread, so a readStatus() made after
                // setStatus() returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the {@link PlaylistStatus#name()} from the shared preferences.
     *
     * @param context The context holding the shared preferences.
     * @return The last written {@link PlaylistStatus}.
     * @see #setStatus(PlaylistStatus)
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        // With no stored status, UNKNOWN is returned.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(
                SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(SHARED_PREFERENCE_STATUS)) {
                final String defaultValue = PlaylistStatus.UNKNOWN.name();
                // Status is stored by enum name. Renaming or removing a PlaylistStatus constant
                // makes valueOf() throw IllegalArgumentException for a value saved earlier.
                playlistStatus = PlaylistStatus.valueOf(
                        preferences.getString(SHARED_PREFERENCE_STATUS, defaultValue));
            }
        }

        return playlistStatus;
    }

    /**
     * Broadcasts a {@link #BROADCAST_ERROR} carrying the current status.
     *
     * @param filename   The filename of the playlist throwing the error.
     * @param playlistId The id of the {@link Playlist} that threw the error.
     * @see #BROADCAST_ERROR
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the current status field, so setStatus() must come first. Every caller here
        // does so.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
}
