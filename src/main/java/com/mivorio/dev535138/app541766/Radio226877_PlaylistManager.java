/*
 * Runs playlist loading, track expansion and saving as queued requests on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent sends the LOAD, EXPAND
 * and SAVE actions to loadPlaylist and savePlaylist, which wrap Playlist.PlaylistLoader and
 * Playlist.PlaylistExpander. Results land in the static sharedPlaylist and are handed to
 * AudioService. Every state change goes through setStatus, which keeps an instance copy and also
 * persists the name to SharedPreferences, so the static getStatus queries work without a service
 * instance. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag the
 * running loader or expander while the worker is busy.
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

public class Radio226877_PlaylistManager extends IntentService {
    /**
     * Every action name is built on this prefix; getActionPrefix returns it with a trailing dot
     * appended.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev535138.app541766.Radio226877.PlaylistManager";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + ".action.CANCEL";

    /**
     * Outcome broadcasts are sent through LocalBroadcastManager, so only receivers in this process
     * get them, and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX  + ".ERROR";

    private static final String EXTRA_PREFIX =
            "com.mivorio.dev535138.app541766.PlaylistManager";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * Maximum age of the stored playlist in milliseconds. A value of 0 or less turns off the
     * staleness check in loadPlaylist, and onHandleIntent falls back to 86400000 when the extra is
     * absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Read only by the EXPAND action, and ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the persisted status under SHARED_PREFS_STATUS. It outlives the
     * service instance, so getStatus still reports the last state written after onDestroy.
     */
    private static final String SHARED_PREFS_NAME =
            "com.mivorio.dev535138.app541766.Radio226877.PlaylistManager";
    private static final String SHARED_PREFS_STATUS =
            "STATUS";

    /**
     * Process-wide playlist shared by all instances. It is replaced after a successful load or
     * expansion and by setPlaylist, and EXPAND and SAVE read it through getPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand, and read by the LOAD and EXPAND handlers.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, before any intent is handled; every result broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio226877_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio226877_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. Its max age of 0 disables the staleness
     * check, so a load started this way accepts a file of any age. The 86400000 default applies
     * only to intents that leave the extra out.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Radio226877_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. The first
     * four set their own status; a cancelled load leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // The loader is stored in the field before loading, so onStartCommand or onDestroy can
        // mark it cancelled from the main thread while load runs.
        loader  = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load runs, so the age is measured from the moment the
                // request started rather than when the read finished.
                long now = System.currentTimeMillis();
                loader.load(
                        this,
                        filename
                );
                // A cancelled load takes neither branch and leaves status at LOADING, which
                // onHandleIntent then turns into CANCELLED_LOADING.
                if (!loader.isCancelled() &&
                    !loader.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
                    // elapsed is 90000000, which is above the limit, so the result is STALE and
                    // null. A timestamp later than now gives a negative elapsed and is also
                    // treated as stale.
                    long elapsed = now - loader.timestamp;
                    if (maxAgeMilliseconds > 0) {
                        if (elapsed < 0 ||
                            elapsed > maxAgeMilliseconds) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent stores it in
                    // sharedPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so any component with a context can query it. A
     * missing key gives UNKNOWN. setStatus stores an enum name(), which valueOf maps back to the
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            SHARED_PREFS_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the process-wide playlist that EXPAND and SAVE act on, for callers that already
     * hold a Playlist without going through LOAD.
     */
    static void setPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Saves through a PlaylistLoader that wraps the given playlist. A null playlist, a null or
     * empty filename, or an IOException each fall through to ERROR_SAVING with an error broadcast.
     * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field. onDestroy skips cancelling the loader while status is
            // SAVING, so a save that is under way is left to finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(
                        this,
                        filename
                );
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // This return is what keeps a successful save from reaching the error path below.
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status first, then persists its name. The blocking commit() is made
     * only from paths that start in onHandleIntent, so it runs on the worker thread.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status field, so callers set the specific
     * failure with setStatus first. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer from the last state that any
     * instance wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Interrupts unfinished work when the service is torn down, for example after the stopSelf
        // in onStartCommand. The loader is left alone while status is SAVING so its file write can
        // finish; the expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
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
            final String action = intent.getAction();
            // LOAD sets status to LOADING, then calls loadPlaylist. Cancellation is checked before
            // the result, so a flagged request reports CANCELLED_LOADING even if a playlist came
            // back.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Any of the three signals counts, including an expander still held from an
                    // earlier EXPAND on this instance.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, so a stale or
                            // failed load keeps the previous one for EXPAND and SAVE.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(
                                EXTRA_STATUS,
                                status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename never reaches loadPlaylist and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the shared one plus tracks from four
                // string-array resources whose ids arrive as extras. With no shared playlist it
                // reports ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getPlaylist();
                if (playlist != null) {
                    // The source playlist's id is captured here for the cancellation and failure
                    // broadcasts below.
                    final String playlistId = playlist.id;
                    final int filesResId =
                            intent.getIntExtra(
                                    EXTRA_FILES_RES_ID,
                                    0);
                    final int titlesResId =
                            intent.getIntExtra(
                                    EXTRA_TITLES_RES_ID,
                                    0);
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename gives !"".equals(null) as true, so when the flag is
                    // set savePlaylist is still called and reports ERROR_SAVING. An empty filename
                    // disables saving outright.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before expansion starts returns here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title
                            );
                            if (expander != null) {
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Copies the source playlist's settings so the expanded playlist
                                // keeps the same description, image, author, link and folder.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.path = playlist.folder;
                                newPlaylist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }
                    // Cancellation is checked after build, so a cancel during addTracks drops
                    // newPlaylist and reports CANCELLED_EXPANDING.
                    if (expander != null &&
                        expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (newPlaylist != null) {
                            // On success the order is: status EXPANDED, AudioService notified,
                            // shared playlist replaced and PLAYLIST_EXPANDED sent, then the
                            // optional save. The save moves status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is currently shared. With none, savePlaylist
                // reports ERROR_SAVING. savePlaylist sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(
                        getPlaylist(),
                        filename
                );
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop. onDestroy then applies its own cancellation checks to
                // any unfinished loader or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
