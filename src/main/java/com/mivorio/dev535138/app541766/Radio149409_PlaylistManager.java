/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load fills the static currentPlaylist, an
 * expand reads it and replaces it with a larger playlist, and a save writes it to a file. Every
 * step goes through setStatus, which also stores the status in shared preferences so readStatus
 * and the isXxx helpers can query it from outside the service. Cancel requests arrive through
 * onStartCommand on the main thread and set the cancelled flag, mark the loader cancelled and
 * cancel the expander; the worker checks these after its work returns.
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
 * An {@link IntentService} subclass for loading, expanding and saving Playlists in the background.
 */
public class Radio149409_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with the static accessors. It
     * is replaced only by a successful load, a successful expand or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the worker thread and cancelled from onStartCommand or onDestroy on the main thread,
     * hence volatile. The loader field is reused by savePlaylist, so it may hold a save rather
     * than a load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here, so after one cancel every later request handled by the same
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Besides building action names, this prefix without its trailing dot names the shared
     * preferences file used by setStatus and readStatus.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev535138.app541766.Radio149409.PlaylistManager.";
    }

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extras use a key prefix without the "Radio149409." part
    private static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; applied only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    public Radio149409_PlaylistManager() {
        super("Radio149409_PlaylistManager");
    }

    /**
     * Max age 0 switches off the staleness check in loadPlaylist, which requires maxAge > 0, so a
     * load started from this intent never ends STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio149409_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the one savePlaylist created, so it is left alone and only a
        // pending or running load is marked cancelled.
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel flag, a cancelled loader or a cancelled expander still held from an
                    // earlier expand each make the outcome CANCELLED_LOADING, even when a playlist
                    // was built. A loader cancelled mid-load leaves loadPlaylist returning null
                    // with status still LOADING, which ends up here.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on this success path; failed or
                                // stale loads keep the previous playlist.
                                currentPlaylist = playlist;
                                responseIntent.putExtra(EXTRA_FILENAME, filename);
                                responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(responseIntent);
                            }
                        } else {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            responseIntent.putExtra(EXTRA_STATUS, status.name());
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied once so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through expansion.
                Playlist workingCurrentPlaylist = currentPlaylist;
                if (workingCurrentPlaylist != null) {
                    String playlistId = workingCurrentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and
                    // Resources.getStringArray(0) throws Resources.NotFoundException, so callers
                    // must supply all four ids.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    Playlist expandedPlaylist = null;
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before expansion starts ends the request here, without
                    // reading resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingCurrentPlaylist.id);
                        return;
                    } else if (workingCurrentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander inherits the current playlist's id, title and
                            // metadata, so the expanded playlist keeps the same id.
                            expander = new Playlist.PlaylistExpander(workingCurrentPlaylist.id, workingCurrentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.description = workingCurrentPlaylist.description;
                                expander.author = workingCurrentPlaylist.author;
                                expander.imageUrl = workingCurrentPlaylist.imageUrl;
                                expander.link = workingCurrentPlaylist.link;
                                expander.path = workingCurrentPlaylist.folder;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }

                    }
                    // Checked before the result so a cancel that arrives during addTracks/build
                    // wins even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the broadcast goes out; a following
                        // save moves the stored status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so the error carries neither filename
                    // nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do - the cancellation was initiated from onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and is fresh enough; each
     * other exit returns null with the reason left in status. Example: maxAge 86,400,000 and
     * loader.timestamp 100,000,000 ms before the start time give loadAge 100,000,000 > maxAge, so
     * the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from when the request started, not from
                // when reading ended.
                long startLoadTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadAge = startLoadTimestamp - loader.timestamp;
                    // A negative age, meaning a timestamp later than the start time, also counts
                    // as stale.
                    if (maxAge > 0 && (loadAge < 0 || loadAge > maxAge)) {
                        // playlist too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist object is built only after the age check passes, so stale files
                    // never reach AudioService.
                    Playlist playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Caught ahead of its superclass IOException, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename; any other input, or an
     * IOException from the write, falls through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which is why onDestroy skips cancelling it while status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(responseIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns already
     * sees the new value; the blocking write happens on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always present; filename and playlist id are added only when non-null.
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

    /**
     * Returns UNKNOWN until setStatus has stored a value in the preferences file.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other components install a playlist that later expand or save requests will use without
     * a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they interrupt the running task instead of being queued
        if (intent != null) {
            final String action = intent.getAction();
            // The flags are set here on the main thread so a task already running on the worker
            // can see them. super.onStartCommand still queues this intent, and onHandleIntent
            // ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
