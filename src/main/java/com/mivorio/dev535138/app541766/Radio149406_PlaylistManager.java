/*
 * Runs playlist work on a background worker, one request at a time. A load request reads a saved
 * playlist through Playlist.PlaylistLoader and checks its age. An expand request builds a full
 * playlist from four string-array resources through Playlist.PlaylistExpander and can then save
 * it. A save request writes the static currentPlaylist to a file. Every step records a
 * PlaylistStatus in both the volatile field and a private SharedPreferences file, which the static
 * query methods read from any context. Results go out as local broadcasts carrying the filename,
 * the playlist id and, for errors, the status name, while a CANCEL intent is caught in
 * onStartCommand on the main thread.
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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Status is
 * kept in SharedPreferences so other components can query it through getStatus without binding.
 */
public class Radio149406_PlaylistManager extends IntentService {
    private static final String ACTION_EXPAND = "com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.action.CANCEL";
    /**
     * Outgoing broadcast actions, sent only through LocalBroadcastManager, so receivers must
     * register with a LocalBroadcastManager instance rather than with the context.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a prefix without the Radio149406 segment that the action strings carry, so a
     * sender must copy these exact strings (Radio149513 uses the same ones).
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives this service instance; getPlaylist and
     * setPendingPlaylist share it with callers.
     */
    private static Playlist currentPlaylist;

    /**
     * A new loader or expander is created for each load, save or expand. The fields are volatile
     * because onStartCommand and onDestroy read them on the main thread to cancel work running on
     * the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never reset on this instance, so every later load or expand
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus. onDestroy reads it to spare a save in progress,
     * and broadcastError copies it into the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Radio149406_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio149406_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so a
     * saved file of any age is accepted.
     */
    static Intent getLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio149406_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        long timeStamp = 0l;
        // The explicit 0 matters: without the extra, onHandleIntent would fall back to a one-day
        // limit.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, timeStamp);
        return i;
    }

    /**
     * Whether the manager has the playlist in hand: loading it, or expanding it. In isSaved,
     * EXPANDING counts as saving too, since an expand can end with a save.
     */
    static boolean hasPlaylist(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaved(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setPendingPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return "com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN until setStatus has written the key once. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev535138.app541766.Radio149406.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path in onHandleIntent sends through this manager, so it must exist before
        // the first intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is stopped unless the last status is SAVING,
        // which leaves a save to finish. An expander that is running or pending is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the filename check, so getStatus callers see a
                // request in progress even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent max-age extra defaults to one day. getLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Playlist.MILLSECS_IN_1_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a CANCEL arrived is still discarded and reported as
                    // CANCELLED_LOADING. The expander field keeps the last expand's builder, so
                    // its cancelled state counts here as well.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) { // Playlist loaded from file
                        // currentPlaylist is replaced only on success. A stale, missing or failed
                        // load keeps the previous playlist for a later expand or save.
                        currentPlaylist = playlist;
                        Intent i = createBroadcastIntent(ACTION_PLAYLIST_LOADED, null,
                                filename, playlist.id);
                        localBroadcastManager.sendBroadcast(i);
                    } else { // Playlist was not loaded for some reason
                        // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
                        // so receivers can tell why no playlist came back.
                        Intent i = createBroadcastIntent(ACTION_PLAYLIST_NOT_LOADED, status, filename, null);
                        localBroadcastManager.sendBroadcast(i);
                    }
                } else { // No/empty filename specified
                    // A null or empty filename fails without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the shared playlist, so a setPendingPlaylist call during
                // the expand does not change the source. Its id, title and metadata seed the
                // expander.
                final Playlist data = currentPlaylist;
                if (data == null) { // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String plId = data.id;
                // Missing resource-id extras default to 0. Resources.getStringArray throws
                // NotFoundException for id 0, so callers must pass all four arrays.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty. A null filename passes
                // this test and is then rejected by savePlaylist, which ends as ERROR_SAVING with
                // an error broadcast.
                final boolean saveAfterExpanding = !"".equals(saveFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                // A CANCEL handled earlier on this instance aborts before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, data.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the snapshot's id and title, and the copied
                        // fields keep the description, image, author, link and folder of the
                        // original.
                        expander = new Playlist.PlaylistExpander(data.id, data.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions = resources.getStringArray(descriptionsResId),
                                    trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = data.description;
                            expander.imageUrl = data.imageUrl;
                            expander.author = data.author;
                            expander.link = data.link;
                            expander.path = data.folder;
                            // A CANCEL from the main thread during addTracks or build is detected
                            // below through isCancelled.
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation takes precedence over a built result, so a cancelled expand never
                // replaces currentPlaylist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; currentPlaylist is
                    // replaced only after this call.
                    AudioService.onPlaylistExpanded(expanded);
                    currentPlaylist = expanded;
                    Intent i = createBroadcastIntent(ACTION_PLAYLIST_EXPANDED, null,
                            null, expanded.id);
                    localBroadcastManager.sendBroadcast(i);
                    if (saveAfterExpanding) {
                        // The save runs after the EXPANDED broadcast, so receivers get the new
                        // playlist before SAVING and SAVED are committed.
                        savePlaylist(expanded, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is committed here and again inside savePlaylist. A null currentPlaylist
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist data = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(data, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent is delivered, before it is queued. A CANCEL therefore
     * takes effect while an earlier request is still being handled, instead of waiting its turn.
     * stopSelf leads to onDestroy, which cancels any remaining loader or expander.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loaded and its age is within maxAgeMillis; every other
     * outcome returns null. Failures set STALE, NOT_FOUND or ERROR_LOADING, while a cancelled load
     * leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: a timestamp 1000 ms before now with maxAgeMillis 86,400,000 gives
                    // age 1000, which is accepted. A negative age, from a timestamp after now, is
                    // rejected unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >=0 && age <= maxAgeMillis)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                } else { // Loader stopped before the playlist was read
                    result = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes data through a loader built from it. Success commits SAVED and broadcasts; a null
     * playlist, a null or empty filename, or an IOException ends as ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist data, String filename) {
        boolean success = false;

        if (data != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now refers to this save's loader, which onDestroy leaves alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(data);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = createBroadcastIntent(ACTION_PLAYLIST_SAVED, null, filename, null);
                    localBroadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so a broadcast built right after this call carries the new
        // status even before the preference write finishes.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev535138.app541766.Radio149406.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so getStatus in this process sees the new value
                // once this returns.
                e.commit();
            }
        }
    }

    // A null status leaves the status extra out
    private Intent createBroadcastIntent(String intentType, PlaylistStatus status, String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(intentType);
        // Intent categories must all appear in a receiver's filter to match, and the receivers'
        // filters list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (status != null) {
            result.putExtra(EXTRA_STATUS, status.name());
        }
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        return result;
    }

    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, which is never null, so callers must call
        // setStatus before calling this.
        Intent i = createBroadcastIntent(ACTION_ERROR, status, filename, playlistId);
        localBroadcastManager.sendBroadcast(i);
    }
}
