/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request first records a PlaylistStatus
 * in both a field and shared preferences, so the static query methods can read progress from any
 * context without a service instance. A load keeps the playlist in a static field and hands it to
 * AudioService. An expand builds a larger playlist from that static playlist plus string-array
 * resources named by the intent, replaces it, and can then save it. Cancel requests arrive through
 * onStartCommand on the main thread and set flags that the worker checks around loading and
 * expanding.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio149545_PlaylistManager extends IntentService {
    
    /**
     * Shared by every instance of the service and by the static accessors; set after a successful
     * load or expand and read by EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Holds whichever loader ran last, for a load or a save, so onDestroy and onStartCommand can
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Kept from the last expand request; a later load also treats a cancelled expander here as a
     * cancel.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Assigned in onCreate; every broadcast goes through it, so only receivers registered in this
     * process get them.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Written by onStartCommand on the main thread and read on the worker thread; volatile makes
     * that write visible to the worker.
     */
    private volatile boolean cancelled = false;
    
    public Radio149545_PlaylistManager() {
        super("Radio149545_PlaylistManager");
    }
    
    /**
     * The returned text begins each action and broadcast name below, while the extra keys use a
     * shorter prefix without the Radio149545 part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.";
    }
    
    /**
     * Creates an intent that makes this service load a playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.action.LOAD",
                null,
                context,
                Radio149545_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept a saved playlist of any age; without this
        // extra, onHandleIntent would default to one day.
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist and returns it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The cutoff is taken before the load, so the time spent loading does not count
                // toward the age.
                long cutoffTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null; a cancel leaves the caller's LOADING, a failure sets
                // ERROR_LOADING. The caller's cancel check then decides between the cancelled and
                // not-loaded broadcasts.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 7,200,000 ms before
                    // the cutoff, age is 7,200,000, within range, so the result is FRESH; a
                    // timestamp after the cutoff gives a negative age and counts as STALE unless
                    // maxAgeMillis is zero or less.
                    long age = cutoffTimestamp - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // Only a fresh playlist is built and passed to AudioService; a stale one
                        // leaves playlist null, so the caller sends PLAYLIST_NOT_LOADED with
                        // status STALE.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, its superclass, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads PlaylistStatus from preferences. If there are no preferences,
     * returns UNKNOWN.
     * @param applicationContext the parent context
     * @return the status, or UNKNOWN if not set
     */
    static PlaylistStatus readStatus(ContextWrapper applicationContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences name and STATUS key as setStatus, so any context can read the status
        // without a running service.
        SharedPreferences settings = applicationContext.getSharedPreferences(
                "com.mivorio.dev535138.app541766.Radio149545.PlaylistManager", 0);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String statusString = settings.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name());
                // Stored strings come from setStatus through name(), so valueOf maps them back to
                // the same constant; a string matching no constant would throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio149545_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, as with a SAVE before any load, or a null or empty filename ends with
        // ERROR_SAVING and an ERROR broadcast that carries the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving, which is why onDestroy leaves it alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is stored before PLAYLIST_SAVED is sent, so a receiver that calls
                // readStatus sees the finished state.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so the new status is stored
        // before the caller goes on to broadcast.
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev535138.app541766.Radio149545.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current field value, so each caller sets the failing status first.
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Radio149545_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These checks read preferences rather than an instance field, so they work from any component
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper applicationContext) {
        return (readStatus(applicationContext) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = readStatus(applicationContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = readStatus(applicationContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // cancel any loading or expanding:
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
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before anything else, so isLoadingOrExpanding reports it for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
                // When the extra is missing the default is 24*60*60*1000 = 86,400,000 ms, one day;
                // createLoadIntent always supplies 0 instead.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel outranks any result: even a loaded playlist is dropped, status
                    // becomes CANCELLED_LOADING and an ERROR broadcast with the filename is sent.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent outgoingIntent = new Intent();
                            outgoingIntent.setAction("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before broadcasting, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            outgoingIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
                            outgoingIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(outgoingIntent);
                        }
                    } else {
                        Intent outgoingIntent = new Intent();
                        outgoingIntent.setAction("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                        outgoingIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
                        outgoingIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(outgoingIntent);
                    }
                } else {
                    // A null or empty filename skips loading and is reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the static current playlist; with none loaded it ends with
                // ERROR_EXPANDING and a null playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Radio149545_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag; a null filename still passes the empty-string test,
                    // and savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the following lines copy its other metadata, so the result keeps
                            // them plus the added tracks.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // The four arrays are passed to addTracks in the same order:
                                // files, titles, descriptions, track types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.link = currentPlaylist.link;
                                expander.description = currentPlaylist.description;
                                expander.path = currentPlaylist.folder;
                                expandedPlaylist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                    ).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel during expansion discards the result
                    // instead of replacing the current playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; the static field is
                        // replaced only afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent outgoingIntent = new Intent();
                            outgoingIntent.setAction("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, EXPAND and SAVE requests use the expanded playlist.
                            Radio149545_PlaylistManager.currentPlaylist = expandedPlaylist;
                            outgoingIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(outgoingIntent);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent, so the status then moves
                        // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist stores SAVING again for valid input, or ERROR_SAVING for a null
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing is set up to handle this here (we call stopSelf
                // in onStartCommand), so we just ignore it
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs requests one
            // at a time; a queued CANCEL would only reach the worker after the current request
            // ended.
            if ("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent still goes to super, which queues it, and onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
