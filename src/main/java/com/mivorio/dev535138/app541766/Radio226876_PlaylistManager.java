/*
 * Runs playlist work in the background, one queued intent at a time: LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE writes
 * the current playlist to a file. Each result is reported as a local broadcast. Every step records
 * a PlaylistStatus in a volatile field and in shared preferences, so the static query methods can
 * read progress from any context and broadcastError can attach it. A successful load or expansion
 * replaces the static current playlist that EXPAND and SAVE read, so one of them must come first.
 * Cancel intents are handled on the main thread in onStartCommand, which flags the loader and
 * expander that the worker checks once its work returns.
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
 * This IntentService handles all loading, expanding and saving of playlists.
 * 
 */
public class Radio226876_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; the same field holds either the load loader or a save loader wrapping a
     * playlist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand; onHandleIntent checks it after a load and
     * before an expansion begins.
     */
    private volatile boolean cancelled;    
    /**
     * Mirrors the value last written to shared preferences, so broadcastError and onDestroy can
     * read it without a preferences lookup.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static so the package-level accessors and later intents share one playlist; it is replaced
     * only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    

    /**
     * Constructor
     */
    public Radio226876_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio226876_PlaylistManager");
    }
    
    
    /**
     * Returns the action prefix constant. This is meant to be used when registering broadcast receivers.
     */
    public static String getActionPrefix() {
        // The action strings used by this service's intents and broadcasts begin with this prefix.
        return "com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.";
    }
    
    
    /**
     * Returns the current playlist. 
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    
    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    /**
     * Returns an intent for the load action
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.action.LOAD", null, context, Radio226876_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age loads;
        // intents built without this extra fall back to a one-day limit.
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    
    /**
     * Gets the status from the shared preferences. Returns UNKNOWN as the default status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and STATUS key as setStatus, which stores the enum name;
        // valueOf therefore gets back the constant that was written.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }
    
    
    /**
     * Checks to see if we are currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }
    
    
    /**
     * Checks to see if we are currently loading a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too, so callers treat an expansion as still bringing in
        // playlist data.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }
    
    
    /**
     * Checks to see if we are currently saving a playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving as well, because an expansion may end with a save.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ) {
            result = true;
        }
        return result;
    }


    /**(non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancel a load in progress, but only if the status is not SAVING. We want to make sure the playlist
        // has been fully saved if we are currently in the process of saving it. An expansion in progress is
        // always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null 
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        // Call super at the end
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours; this default applies only when the intent carries no
                // max-age extra.
                final long maxAge = intent.getLongExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation can arrive from the main thread while the load runs; a
                    // cancelled loader returns no playlist and leaves the status at LOADING, so
                    // this branch is where the cancellation is reported, as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only on success, so receivers
                                // of PLAYLIST_LOADED can read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or expansion; with none,
                // the request fails with ERROR_EXPANDING and no id.
                Playlist oldPlaylist = currentPlaylist; 
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    Playlist newPlaylist = null;
                    
                    // All four array resource ids must be supplied, because
                    // Resources.getStringArray throws NotFoundException for an id that names no
                    // array.
                    int filesResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", Resources.ID_NULL);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", Resources.ID_NULL);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", Resources.ID_NULL);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", Resources.ID_NULL);
                    String filename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both a non-empty filename and the flag;
                    // savePlaylist checks the filename again before writing.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received before this intent was handled stops the expansion before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files, titles, descriptions, trackTypes;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = oldPlaylist.author;
                                expander.title = oldPlaylist.title;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.description = oldPlaylist.description;
                                expander.path = oldPlaylist.folder;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build(); // Will return null if a failure occurred or if we are cancelled
                            }
                        }
                    }

                    // The expander is checked first because a cancelled build returns null, which
                    // would otherwise be reported as ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told about the new playlist before it becomes
                        // current and before PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // Saving moves the status from EXPANDED on to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here. Cancelling is handled in onStartCommand.
            }
        }
    }
    

    
    /**
     * Handles cancel intents right away on the main thread, before they are queued for onHandleIntent.
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread before the intent is queued, so a long load or expansion
                // already on the worker thread sees the flag without waiting.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service makes onDestroy run its cancellation checks as well.
                stopSelf();
            }
        }
        // The cancel intent is still queued here, where it reaches the empty CANCEL branch of
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Loads the playlist from the given filename. 
     * 
     * @param maxAge
     *        the max age of the loaded file in milliseconds; if 0 max age is ignored
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long now, age;
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age does not include the time spent
                // reading the file.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with maxAge 86400000 and a file stamped 90000000 ms before now,
                    // age exceeds maxAge and the status becomes STALE. A timestamp later than now
                    // gives a negative age, which is also STALE unless maxAge is 0 or less.
                    age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    
    /**
     * Saves the given playlist to the given filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with the save loader lets onDestroy see it, and the
            // SAVING status keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    
    /**
     * Saves the status in the shared preferences. 
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preferences write, so broadcastError sees the new status
        // at once.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus called right after this returns sees
                // the new value; the write happens on the worker thread that called setStatus.
                edit.commit();
            }
        }
    }
    
    
    /**
     * Broadcasts an error with the current status to the local broadcast manager.
     * @param filename
     *        The playlist file name to send with the message; may be null
     * @param playlistId
     *        The playlist id to send with the message; may be null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the failure status before calling this
        // method, as every caller in this class does.
        broadcastIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
