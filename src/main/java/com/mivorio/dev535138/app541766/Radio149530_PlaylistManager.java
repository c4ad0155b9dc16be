/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to receivers in this app through LocalBroadcastManager. onHandleIntent
 * dispatches on the action. A load reads a file and may reject it as stale, an expansion builds a
 * larger playlist from string-array resources on top of the last loaded one, and a save writes the
 * current playlist through a loader. The current playlist lives in a static field that other code
 * can read and replace, and every status change is also written to shared preferences so the
 * static query methods can read it from any context. A cancel request is handled in onStartCommand
 * on the main thread, which flags the loader and expander fields the worker may be using.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio149530_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; a successful load or expansion replaces it,
     * and EXPAND and SAVE read it, so before any load they see null.
     */
    private static Playlist loadedPlaylist;

    /**
     * The expander, loader, flag and status are volatile because the worker thread writes them
     * while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only onStartCommand sets this, to true, and nothing in this class clears it, so later
     * requests handled by the same instance still see it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status that setStatus also stores in preferences; broadcasts read the
     * reason from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Every broadcast goes through this, so it must be set in onCreate before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcaster;

    public Radio149530_PlaylistManager() {
        super("Radio149530_PlaylistManager");
    }

    /*
     * Creates an Intent that asks this service to load a playlist from the given file,
     * with no limit on its age
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent startLoad = new Intent("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.action.LOAD", null, context, Radio149530_PlaylistManager.class);
        startLoad.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist only compares ages
        // when maxAge > 0; without this extra, onHandleIntent would default to one day.
        startLoad.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return startLoad;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Helper method to load the Playlist
     * Returns the loaded Playlist, or null if the file is not found or
     * if the Playlist is too old
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Statuses set here: STALE, FRESH, NOT_FOUND or ERROR_LOADING. A cancelled load returns
        // null without changing the status, which stays LOADING.
        Playlist playlist = null;

        // Stored in the field so that a cancel request or onDestroy on the main thread can mark
        // this loader CANCELLED while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start_time = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is taken from the time before the load started. With maxAge
                    // 86400000, a start of 100000000 and a file timestamp of 10000000, the age is
                    // 90000000, so the result is STALE and null. A negative age, meaning a
                    // timestamp in the future, is also STALE.
                    long age = start_time - loader.timestamp;
                    if (maxAge > 0) {
                        if (age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist here, before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Reads the stored status
    static PlaylistStatus getStatus(ContextWrapper cw) {
        // Gives UNKNOWN when nothing has been stored yet. valueOf needs an exact constant name,
        // which setStatus provides by storing name().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences(
                "com.mivorio.dev535138.app541766.Radio149530.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (pref != null) {
            if (pref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        pref.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return status;
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expansion.
        // However, if saving, the save is left to complete.
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly, which is the same thing
            // onStartCommand does.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is, unlike the loader above.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, and every later path replaces it with the outcome.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
                // The default of one day applies only to intents that omit the extra; intents from
                // createLoadIntent always carry 0.
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // The cancel check comes before the result is examined, so a cancel that arrives
                // during the load reports CANCELLED_LOADING and skips both the loaded and
                // not-loaded broadcasts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is stored before the broadcast, so receivers that call
                        // getLoadedPlaylist get this playlist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        // Broadcasts the Intent to receivers in this app.
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The status at this point is whatever loadPlaylist set when it returned null.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);

                    // Broadcasts the Intent to receivers in this app.
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // A local copy, so this request keeps working on one playlist even if
                // setLoadedPlaylist replaces the static field meanwhile.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null) {
                    String id = basePlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and all four are
                    // passed to getStringArray, so callers must supply valid ids.
                    int filesResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                            intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
                    // A save follows only when the flag is set and the filename isn't empty. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean expandAndSave = (
                            !("".equals(filename)) &&
                                    intent.getBooleanExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false)
                    );

                    // This check runs before any work, so a cancel that came before this request
                    // broadcasts CANCELLED_EXPANDING with the base playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that onStartCommand or onDestroy can cancel
                            // it during addTracks and build.
                            expander =
                                    new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] audioFiles = resources.getStringArray(filesResId);
                                String[] audioTitles = resources.getStringArray(titlesResId);
                                String[] audioDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the base playlist, so the expanded
                                // playlist keeps its id, title, description, image, author, link
                                // and folder.
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.author = basePlaylist.author;
                                expander.link = basePlaylist.link;
                                expander.path = basePlaylist.folder;

                                expandedPlaylist = expander.addTracks(audioFiles, audioTitles,
                                        audioDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // This catches a cancel that arrived while the tracks were being built; the
                    // result is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);

                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (expandAndSave) {
                            // When saving follows, the stored status goes from EXPANDED to SAVING
                            // and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // An expansion needs a loaded playlist; without one, the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves the static playlist, and a null playlist or a null or empty filename
                // leads to ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, while the worker may still
        // be busy in onHandleIntent, which is why cancelling is done here.
        if (intent != null && "com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            // Stop any running loader or expander.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    //--------------------------------------------------------------------------

    // Saves the Playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING tail.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            final PlaylistStatus saveStatus;

            // A loader wraps the playlist in order to write it. It replaces the field, and while
            // the status is SAVING, onDestroy doesn't cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saveStatus = PlaylistStatus.SAVED;
                setStatus(saveStatus);

                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                savedIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(savedIntent);
                // Returning here skips the shared error tail below, which only failed or rejected
                // saves reach.
                return;
            } catch (IOException e) {
                // After an IOException, control falls through to the ERROR_SAVING broadcast.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Stores the status in the shared preferences
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the preference, so a broadcast built right after this call
        // reports the new status.
        status = newStatus;
        SharedPreferences pref = getSharedPreferences(
                "com.mivorio.dev535138.app541766.Radio149530.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call made on any thread after this
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    // Sends an error broadcast
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Callers set the status before calling this, so the STATUS extra carries the reason for
        // the failure.
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcaster.sendBroadcast(intent);
    }

    //--------------------------------------------------------------------------

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code replace the playlist that later EXPAND and SAVE requests work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        // Counts EXPANDING as loading too, so callers see one busy state across load and
        // expansion.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        // Also true while EXPANDING, because an expansion may end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getPackagePrefix() {
        // Matches the start of this service's action and broadcast names, but not the extra keys,
        // which use a shorter prefix.
        return "com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.";
    }
}
