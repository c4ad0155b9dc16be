/*
 * Runs an Android service that keeps one in-memory audio cache map for the active cache file and
 * coordinates helper services that load it, save it, download audio into it and update other cache
 * files. Work is started through onStartCommand intents or direct calls on the bound service. Each
 * helper reports back with local broadcasts caught by the four inner receivers, which update
 * shared state: currentFile, cacheMap, the loading and saving names, the pending download set and
 * activeCount. Maps are passed to helpers through a static filename-to-map registry rather than in
 * intents. Results are re-broadcast locally under this class's own BROADCAST_* actions.
 */
package com.mivorio.dev535138.app541766;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service's own state is reached by its methods and by all four inner receivers. That state is
 * the map in cacheMap, the file it belongs to in currentFile, the names of the load and save in
 * flight, the pending download URIs and activeCount. Receivers run on the main thread, as do the
 * lifecycle callbacks, so none of these fields are guarded by locks.
 */
public class AudioCacheService extends Service implements PlaylistLoadTask {
    /**
     * Handles outcomes from AudioCacheLoader. A load either replaces the active map (started by
     * loadFile) or merges another cache file into the active one (started by requestLoad with the
     * MERGE_AND_DELETE extra set).
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loader sends LOADED after it has finished. This branch expects the loaded map to
            // be already registered under fileName, because both paths read it back with
            // getCacheMap.
            if ("com.mivorio.dev535138.app541766.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev535138.app541766.extra.MERGE_AND_DELETE", false);
                    // Merge path: the named file's map absorbs the current map and then becomes
                    // the current map, while currentFile stays unchanged. The source file is then
                    // deleted and marked not found.
                    if (mergeAndDelete) {
                        AudioCacheMap loadedMap = null;
                        // A merge of the current file into itself is skipped, because loadedMap
                        // stays null and nothing below runs.
                        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFile)) {
                            loadedMap = getCacheMap(fileName);
                        }
                        if (loadedMap != null) {
                            loadedMap.eventListener = cacheListener;
                            loadedMap.statusListener = statusListener;
                            // mergeFrom is called on the loaded map with the old current map as
                            // its argument. Entries already held in memory are folded into the
                            // freshly loaded one before it takes over.
                            if ((loadedMap != cacheMap) && (cacheMap != null)) {
                                loadedMap.mergeFrom(cacheMap);
                            }
                            cacheMap = loadedMap;
                            // The merged map is registered under currentFile, not fileName, so a
                            // later save of the current file reads the merged contents from the
                            // registry.
                            registerCacheMap(currentFile, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The deletion runs asynchronously through FileDeleteTask,
                            // and its result is not checked.
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask mergedFileDeleter = new FileDeleteTask(
                                new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onDeleteComplete(boolean deleted) {
                                        // Result is not used here
                                    }
                                });
                                mergedFileDeleter.execute(path);
                            }
                            // Recording the name as not found makes requestLoad skip this file
                            // from now on, so a merged and deleted file is never requested again.
                            markNotFound(AudioCacheService.this, fileName);
                            if ((fileName != null) && (fileName.length() > 0)) {
                                if (cacheMaps != null) {
                                    // The source file's registry entry is dropped, because its
                                    // contents now live in the current map.
                                    cacheMaps.remove(fileName);
                                }
                            }
                            // Stamping the change time makes hasChangesSinceSave true. For
                            // example, with lastSaveTime 5000 and this stamp 9000, the next
                            // saveIfChanged writes the merged map to disk.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is accepted only while its file is still current. If
                        // setActiveFile has already moved to another name, the finished load is
                        // ignored and loadingFile is left as it was.
                        if (fileName.equals(currentFile)) {
                            // Passing true merges into the loaded map any entries the in-memory
                            // map gathered while the load was running. If no map was registered
                            // under the name, switchToFile creates an empty one instead.
                            switchToFile(fileName, true);
                            if (fileName.equals(nextFile)) {
                                nextFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // loadFile ignores a name equal to loadingFile. Clearing it here lets
                            // a later loadFile for the same name start a new load.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A cancellation is reported only for the load this service is waiting on.
                // Cancellations of merge loads, which never set loadingFile, fall through
                // silently.
                if ((fileName != null) && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev535138.app541766.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev535138.app541766.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered in preferences, so requestLoad will not ask
                // the loader for it again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // A missing file for an ordinary load becomes a generic error broadcast with
                    // an empty message, and loadingFile is cleared so the same name can be
                    // retried.
                    if ((fileName != null) && fileName.equals(loadingFile)) {
                        // Just signal that an error has occurred.
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev535138.app541766.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped. Only an error for the file in loadingFile
                // is reported, and that also frees loadingFile.
                if (!mergeAndDelete) {
                    if ((fileName != null) && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes from AudioCacheSaver for the save named in savingFile. All three outcomes
     * clear savingFile and then start any load queued in nextFile, so a queued load never runs
     * while its save is still in flight.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a successful save advances lastSaveTime. For example, with
                    // lastChangeTime 1200 and the save finishing at 1500, hasChangesSinceSave
                    // becomes false until the next change, while cancel and error leave the map
                    // counted as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFile = "";
                    // loadFile also clears nextFile when it matches, so this reset only matters
                    // when loadFile skipped the name because it was already loading.
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes from AudioCacheUpdater, which receives the SET_DOWNLOADED requests that
     * FileDownloaderReceiver forwards for downloads tagged with a cache file other than the
     * current one. KEY carries the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // When the original download asked for autoplay, its PendingIntent is fired
                    // here once the other cache file has been updated. A PendingIntent that was
                    // cancelled in the meantime is ignored.
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing in particular to do here
                            }
                        }
                    }
                    // Only URIs still in pendingDownloads own a slot in activeCount, so only those
                    // decrement it. Others are just re-broadcast as downloaded.
                    boolean found = isPending(key);
                    if (found) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // The counter is clamped at zero. When it reaches zero, unsaved changes
                        // are written and the foreground notification is removed, the same steps
                        // releaseActive performs.
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Cancel and error from the updater send no broadcast of their own. They only
                    // release the pending entry and its activeCount slot.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles FileDownloader progress and results. Each intent is matched against the active map
     * either through the cache file name it was tagged with or through cacheMap.hasItem. The
     * actions are tested with separate if statements, but an intent has one action, so at most one
     * branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // startDownload tags each download with the currentFile of that moment. A download
            // that outlives a file switch arrives here with isCurrentFile false.
            String filename = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (filename != null) && filename.equals(currentFile);

            if ("com.mivorio.dev535138.app541766.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads for the current file are tracked even if the map lacks the URI.
                    // Others are tracked only if the active map happens to hold the same URI.
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // The URI is recorded as pending, so the later DOWNLOADED, CANCELLED or
                        // ERROR can release its activeCount slot. Adding it again is harmless
                        // because the set ignores duplicates.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev535138.app541766.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag and the DOWNLOADED status are set separately. The
                        // status change reaches statusListener, which stamps lastChangeTime and so
                        // marks the map as needing a save.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing in particular to do here
                                }
                            }
                        }
                        // For the current file, found is always true. For another file, it is true
                        // only if the URI is pending. For example, a URI tagged with an old file
                        // and never seen as DOWNLOADING leaves found false, and activeCount is not
                        // touched.
                        boolean found = !isCurrentFile && isPending(fromUri);
                        if (isCurrentFile) {
                            found = true;
                        }
                        // The pending entry is removed whether or not found was true, and the set
                        // is nulled when it empties so isPending stays cheap.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (found) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to AudioCacheUpdater.
                    // This happens even when the current map also matched it above. The original
                    // extras are copied first, then the file name, KEY and PATH are set explicitly
                    // so the updater's expected keys are present.
                    if (!isCurrentFile) {
                        // Not our file, so pass this notification on to the downloaded files updater
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((filename != null) && !filename.isEmpty() &&
                                (fromUri != null) && !fromUri.isEmpty() &&
                                (toPath != null) && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.mivorio.dev535138.app541766.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(
                                    "com.mivorio.dev535138.app541766.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra(
                                    EXTRA_KEY, fromUri);
                            updateIntent.putExtra(
                                    EXTRA_PATH, toPath);

                            // startForegroundService is required on Android O and later for
                            // starting a service from the background. The updater is then expected
                            // to call startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev535138.app541766.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        // Byte counts default to 0 when absent, which gives an empty progress bar.
                        long progress = intent.getLongExtra("com.mivorio.dev535138.app541766.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev535138.app541766.extra.TOTAL_BYTES", 0);
                        // Only the last path segment is shown. For example,
                        // "/data/files/audio/ab12.mp3" becomes "ab12.mp3". A backslash is tried
                        // only when no forward slash exists, and a path with neither separator is
                        // shown whole.
                        String toFilename = "";
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (toPath != null) {
                            toFilename = toPath;
                            int slash = toFilename.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toFilename.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                toFilename = toFilename.substring(slash + 1);
                            }
                        }
                        // The notification reuses the id passed to startForeground, so each update
                        // replaces the foreground notification instead of adding one. Byte counts
                        // are narrowed to int for setProgress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toFilename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev535138.app541766.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // A cancel for the current file always releases a slot. For any other
                        // file, a slot is released only if the URI is pending, the same rule used
                        // for DOWNLOADED.
                        boolean found = isCurrentFile;
                        if (isPending(fromUri)) {
                            found = true;
                        }
                        if (found) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev535138.app541766.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        // The ERROR status is stored before the broadcast. The downloader's
                        // message is forwarded when it is non-empty, and otherwise the
                        // message-less error is sent.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastError(errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean found = isCurrentFile;
                        if (isPending(fromUri)) {
                            found = true;
                        }
                        if (found) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Action strings accepted by onStartCommand. START and SET_ITEM do nothing beyond starting the
     * service.
     */
    public static final String ACTION_START =
        "com.mivorio.dev535138.app541766.AudioCache.action.START";
    public static final String ACTION_SET_ITEM =
        "com.mivorio.dev535138.app541766.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE =
        "com.mivorio.dev535138.app541766.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE =
        "com.mivorio.dev535138.app541766.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_DOWNLOAD =
        "com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD";

    public static final String ACTION_DELETE =
        "com.mivorio.dev535138.app541766.AudioCache.action.DELETE";

    /**
     * Extra keys shared by this service's start intents, the helper services' intents and the
     * broadcasts it sends and receives.
     */
    public static final String EXTRA_FROM_URI =
        "com.mivorio.dev535138.app541766.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
        "com.mivorio.dev535138.app541766.extra.TO_PATH";
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev535138.app541766.extra.FILENAME";
    public static final String EXTRA_FILE =
        "com.mivorio.dev535138.app541766.extra.FILE";
    public static final String EXTRA_KEY =
        "com.mivorio.dev535138.app541766.extra.KEY";
    public static final String EXTRA_PATH =
        "com.mivorio.dev535138.app541766.extra.PATH";
    public static final String EXTRA_STATUS =
        "com.mivorio.dev535138.app541766.extra.STATUS";
    public static final String EXTRA_ONLY_IF_CHANGED =
        "com.mivorio.dev535138.app541766.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_OVERWRITE =
        "com.mivorio.dev535138.app541766.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY =
        "com.mivorio.dev535138.app541766.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
        "com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_ERROR_MESSAGE =
        "com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE";

    /**
     * Actions this service sends through LocalBroadcastManager, so only receivers in the same
     * process see them. Every one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_SAVED =
            "com.mivorio.dev535138.app541766.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev535138.app541766.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev535138.app541766.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev535138.app541766.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev535138.app541766.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED =
            "com.mivorio.dev535138.app541766.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.mivorio.dev535138.app541766.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_STATUS_CHANGE =
            "com.mivorio.dev535138.app541766.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED =
            "com.mivorio.dev535138.app541766.AudioCache.broadcast.LOADED";

    /**
     * A process-wide registry from cache file name to map, created on first registration. Helper
     * services are given only a file name and the map stays reachable here, so entries must be
     * registered before the helper starts.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * An empty or null name is ignored, and a null map removes that name's entry instead of
     * storing null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, before anything has been registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * currentFile names the cache file that cacheMap belongs to, and "" means no file is active
     * yet. nextFile holds a load to start once the running save finishes.
     */
    private String currentFile = "";
    private String nextFile = "";
    /**
     * loadingFile and savingFile name the load and save in flight. They suppress duplicate
     * requests and decide which loader or saver broadcasts apply. Both are set to "" when their
     * receiver is registered.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * pendingDownloads holds the URIs whose completion will release an activeCount slot. It is
     * null whenever it would be empty.
     */
    private Set<String> pendingDownloads;
    private static final String PREF_FILE_NAME = "AudioCacheService";

    LocalBroadcastManager broadcastManager;

    // For foreground service notification
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * activeCount is the number of downloads holding the foreground notification. It rises in
     * startDownload and falls on completion or when no download is started, and reaching zero
     * triggers a save and stopForeground.
     */
    private int activeCount;


    /**
     * Two timestamps in milliseconds. A save is due only while lastChangeTime is later than
     * lastSaveTime, and both start at 0, so nothing is saved before the first change.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Stores a "notfound_"-prefixed boolean in this service's private preferences, and requestLoad
     * reads the same key. apply() writes in the background, so the flag is visible at once in
     * memory even before it reaches disk.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFile only when something changed since the last
     * successful save. startSaver ignores an empty currentFile.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * At most one save per name runs at a time, and a second request for the name already in
     * savingFile is dropped. The map is registered before the saver starts because the intent
     * carries only the file name.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null)) {
            if (!filename.equals(savingFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, map);
                saverIntent.putExtra(EXTRA_FILENAME, filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Sends the generic error action with no source URI. broadcastErrorFor is the variant that
     * names a URI.
     */
    void broadcastError(String errorMessage) {
        Intent pushIntent = new Intent();
        pushIntent.setAction(BROADCAST_ERROR);
        pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pushIntent.putExtra(EXTRA_FILE, errorMessage);
        broadcastManager.sendBroadcast(pushIntent);
    }
    final void broadcastError() {
        broadcastError("");
    }
    /**
     * Broadcasts a cancelled load or save, carrying the affected cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent pushIntent = new Intent();
        pushIntent.setAction(BROADCAST_CANCELLED);
        pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pushIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(pushIntent);
    }
    void broadcastDownloading(String fromUri, String toPath) {
        Intent pushIntent = new Intent();
        pushIntent.setAction(BROADCAST_DOWNLOADING);
        pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pushIntent.putExtra(EXTRA_FROM_URI, fromUri);
        pushIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(pushIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent pushIntent = new Intent();
        pushIntent.setAction(BROADCAST_DOWNLOADED);
        pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pushIntent.putExtra(EXTRA_FROM_URI, fromUri);
        pushIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(pushIntent);
    }
    void broadcastSaved(String filename) {
        Intent pushIntent = new Intent();
        pushIntent.setAction(BROADCAST_SAVED);
        pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pushIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(pushIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent pushIntent = new Intent();
        pushIntent.setAction(BROADCAST_LOADED);
        pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pushIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(pushIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent pushIntent = new Intent();
        pushIntent.setAction(BROADCAST_DELETED);
        pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pushIntent.putExtra(EXTRA_FROM_URI, fromUri);
        pushIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(pushIntent);
    }

    /**
     * The builder is created once and reused, so fields set by one caller, such as content text or
     * progress, remain for the next build unless overwritten. It targets the channel created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Each bind returns a new ServiceBinder holding this service, through which clients call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }


    /**
     * An optional extra listener that receives every status change after the local broadcast has
     * been sent.
     */
    private CacheStatusListener listener;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map that becomes current. Each status change counts as an unsaved change,
     * goes out as STATUS_CHANGE with the state's enum name and URI, and then reaches listener.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent pushIntent = new Intent();
            pushIntent.setAction(BROADCAST_STATUS_CHANGE);
            pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
            pushIntent.putExtra(EXTRA_STATUS, state.name());
            pushIntent.putExtra(EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(pushIntent);

            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };
    /**
     * Reports file deletions made by the map itself. A failed deletion is sent as an error naming
     * the URI, with a message built from the file path.
     */
    private AudioCacheMap.CacheEventListener cacheListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public final void onFileDeleted(String uri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * The initial map belongs to no file. Entries added before setActiveFile are merged into the
     * first file's map by switchToFile.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Sends the error action with both a message and the URI it concerns, which lets receivers tie
     * the error to one item.
     */
    final void broadcastErrorFor(String fromUri, String errorMessage) {
        Intent pushIntent = new Intent();
        pushIntent.setAction(BROADCAST_ERROR);
        pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pushIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        pushIntent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(pushIntent);
    }

    /**
     * Gives back one activeCount slot. The clamp keeps extra releases from driving the count
     * negative, and the last release saves changes and drops the foreground notification.
     */
    private void releaseActive() {
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * ArraySet is used as a small memory-light set, and the set is created lazily because it is
     * nulled whenever it empties.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Makes filename's map current. If none is registered, an empty map is registered and a load
     * is started, and the loader's LOADED later calls back here with the loaded map. Otherwise,
     * listeners are reattached to the registered map and, if mergePending is set, the outgoing
     * map's entries are merged into it. currentFile changes in both cases.
     */
    private void switchToFile(String filename, boolean mergePending) {
        AudioCacheMap loadedMap = getCacheMap(filename);
        if (loadedMap == null) {
            loadedMap = new AudioCacheMap(cacheListener);
            loadedMap.statusListener = statusListener;
            cacheMap = loadedMap;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            loadedMap.eventListener = cacheListener;
            loadedMap.statusListener = statusListener;
            if (mergePending && (cacheMap != null) && (loadedMap != cacheMap)) {
                loadedMap.mergeFrom(cacheMap);
            }
            cacheMap = loadedMap;
        }
        currentFile = filename;
    }

    /**
     * False for a null URI or while no downloads are pending.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null) &&
                (uri != null) && pendingDownloads.contains(uri);
    }

    /**
     * Sets up broadcasting and notifications, makes sure a usable map with the status listener
     * exists, and registers the four receivers once each.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O onward. Low importance with lights, vibration and
        // badges off keeps download progress silent, and the notification is hidden on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is never used as the working map, so listeners are not attached to
        // it.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver filter requires CATEGORY_DEFAULT, which matches the category the helper
        // broadcasts are expected to carry.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev535138.app541766.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev535138.app541766.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev535138.app541766.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev535138.app541766.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev535138.app541766.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registration resets the save name, so no stale in-flight save blocks a new one.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev535138.app541766.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev535138.app541766.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev535138.app541766.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the start intent's action. Actions that are not listed are ignored, and the
     * service is not restarted after being killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // No-op -- just starting
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to the current file. If that is also empty,
            // saveFile and loadFile ignore the request.
            if (((filename == null) || (filename.length() == 0))
                    && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save is skipped unless something changed since the
            // last successful save. Without it, the save always starts unless one for that name is
            // already running.
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0))
                    && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // No-op
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The autoplay PendingIntent may be null, in which case none is passed on to the
            // downloader.
            startDownload(uri, overWrite, autoplay, pi);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Nothing to do
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregisters receivers first so no late helper broadcast reaches a service being torn down.
     * Clearing savingFile before saveIfChanged keeps an earlier save of the current file from
     * blocking this final one.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";

        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save must run before cacheMap is nulled, because startSaver needs the map and
        // registers it in the static registry, where it stays available to the saver after this
        // service is gone.
        saveIfChanged();

        // Listeners are detached because the map may outlive the service in the registry and would
        // otherwise call back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.eventListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Switches the active cache file, and savedKey must be non-null. When an earlier file is
     * active, its map is registered and saved and the new file takes over without merging. When no
     * file was active yet, entries gathered so far are merged into the new file's map.
     */
    public final void setActiveFile(String savedKey) {
        if (savedKey.length() > 0) {
            if (cacheMap != null) {
                if (savedKey.equals(currentFile)) {
                    // Nothing to do -- already set
                    return;
                } else {
                    // Save old map
                    if ((currentFile != null) && (currentFile.length() > 0)) {
                        // Registering before saving keeps the old map reachable under its own name
                        // after cacheMap is replaced by switchToFile.
                        registerCacheMap(currentFile, cacheMap);
                        saveFile(currentFile);
                    } else {
                        switchToFile(savedKey, true);
                        return;
                    }
                }
            }
            // Also reached when cacheMap is null, for example after onDestroy, in which case there
            // is nothing to merge.
            switchToFile(savedKey, false);
        }
    }

    /**
     * Saves whichever map is current under the given name, even if that name is not currentFile.
     */
    private void saveFile(String savedKey) {
        startSaver(savedKey, cacheMap);
    }

    /**
     * Starts a merge load of another cache file into the current one. Names recorded as not found
     * and the current file itself are skipped, and outcomes arrive in AudioCacheLoaderReceiver
     * through the merge branches. loadingFile is not touched, so this does not block an ordinary
     * load.
     */
    public final void requestLoad(String savedKey) {
        if (savedKey.length() > 0) {
            // See if we've already tried loading it and not found it
            boolean doNotLoad = false;
            if (savedKey.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    doNotLoad = prefs.getBoolean("notfound_" + savedKey, false);
                }
            }
            if (!doNotLoad) {
                if (!savedKey.equals(currentFile)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra(EXTRA_FILENAME, savedKey);
                    loaderIntent.putExtra("com.mivorio.dev535138.app541766.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Starts an ordinary load unless the same name is already loading. loadingFile is set before
     * the service starts so broadcasts for this name are recognised, and a matching queued
     * nextFile is cleared because it is now running.
     */
    final void loadFile(String savedKey) {
        if ((savedKey != null) && (savedKey.length() > 0)) {
            if (!savedKey.equals(loadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, savedKey);

                loadingFile = savedKey;

                startService(loaderIntent);
                if (savedKey.equals(nextFile)) {
                    nextFile = "";
                }
            }
        }
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a download was
     * started. It returns false when there is no map, the URI is empty, or the network is down.
     */
    public final boolean startDownload(String uri, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        // Pending URIs return before taking an activeCount slot, so repeated requests do not
        // inflate the counter.
        if (isPending(uri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
        // The slot is taken and the service promoted to foreground before any checks. Every path
        // below either records the URI as pending or calls releaseActive, so the count stays
        // balanced.
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            // Check if the file is already downloaded
            if (!overWrite && cacheMap.isDownloaded(uri)) {
                String cachedPath = cacheMap.getFilePath(uri);
                if ((new File(cachedPath)).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    Intent pushIntent = new Intent();
                    pushIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    pushIntent.putExtra(EXTRA_FROM_URI, uri);
                    pushIntent.putExtra(EXTRA_TO_PATH, cachedPath);
                    broadcastManager.sendBroadcast(pushIntent);
                    releaseActive();
                    return true;
                }
            }
            // Without a connection, the status is left unchanged and the slot is released below,
            // and false is returned.
            if (NetworkState.isConnected()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                File itemsPath = new File(cacheMap.getCachePath());
                itemsPath.mkdirs();

                // The cache name is stored before getFilePath is called, because the target path
                // passed to the downloader is derived from it.
                String cacheName = cacheMap.createCacheName(uri);
                cacheMap.setCacheName(uri, cacheName);

                Intent fileDownloaderIntent =
                        new Intent(this, FileDownloader.class);
                fileDownloaderIntent.putExtra(EXTRA_FROM_URI, uri);
                fileDownloaderIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                fileDownloaderIntent.putExtra("com.mivorio.dev535138.app541766.extra.ACCEPT_HEADER", "audio/*");
                fileDownloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current file, which FileDownloaderReceiver later
                // compares against currentFile to route the result.
                fileDownloaderIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUDIO_CACHE_FILENAME", currentFile);
                fileDownloaderIntent.putExtra("com.mivorio.dev535138.app541766.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    fileDownloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                // The caller's overWrite flag only bypasses the already-cached check above. The
                // downloader itself always receives false.
                fileDownloaderIntent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                fileDownloaderIntent.putStringArrayListExtra("com.mivorio.dev535138.app541766.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(fileDownloaderIntent);

                addPendingDownload(uri);
                result = true;
            }
        }
        // Releases the slot taken above whenever no download was started.
        if (!result) {
            releaseActive();
        }

        return result;

    }

    /**
     * Sends a cancel only for items that are queued or downloading. The outcome arrives as the
     * downloader's CANCELLED broadcast, which updates the status and releases the slot.
     */
    public final void cancelDownload(String uri) {
        if (this.cacheMap != null) {
            if (uri != null) {
                if (!uri.isEmpty()) {
                    CacheItem.CacheState status = cacheMap.getStatus(uri);
                    if (status == CacheItem.CacheState.QUEUED ||
                            status == CacheItem.CacheState.DOWNLOADING) {
                        Intent intent = new Intent("com.mivorio.dev535138.app541766.FileDownloader.action.CANCEL",
                                null, getApplicationContext(), FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, uri);
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.TIMESTAMP", System.currentTimeMillis());
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.AUDIO_CACHE_FILENAME", currentFile);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Removes a downloaded item's file while keeping its entry, and requires a network connection.
     * A file on disk is deleted asynchronously, and the flag, the status and a DELETED or error
     * broadcast follow in the callback. A missing file only has its flag and status reset
     * synchronously, and no broadcast is sent.
     */
    public final boolean deleteCached(final String uri) {
        if ((this.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            if (NetworkState.isConnected()) {
                if (this.cacheMap.isDownloaded(uri)) {
                    final String fullPath = this.cacheMap.getFilePath(uri);
                    if ((fullPath != null) && (fullPath.length() > 0)) {
                        if (new File(fullPath).exists()) {
                            FileDeleteTask downloadedFileDeleter = new FileDeleteTask(
                                    new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleteComplete(boolean deleted) {
                                            if (deleted) {
                                                // The callback goes through the current cacheMap
                                                // field, which may by then belong to a different
                                                // file than the one the deletion started with.
                                                AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                                                AudioCacheService.this.cacheMap.setStatus(uri,
                                                        CacheItem.CacheState.READY);
                                                broadcastDeleted(uri, fullPath);
                                            } else {
                                                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, fullPath));
                                            }
                                        }
                                    });
                            downloadedFileDeleter.execute(fullPath);
                            return true;
                        } else {
                            this.cacheMap.setDownloaded(uri, false);
                            this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    // True is also returned when the stored path is empty, although nothing was
                    // changed then.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Falls back to an empty item instead of null when no map exists.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        }
        return false;
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Retention is stored as the map's downloaded flag, the same flag startDownload checks before
     * reusing a cached file.
     */
    public final void setItemRetained(String uri, boolean retain) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, retain);
        }
    }


    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final boolean isDownloaded(String uri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }
        return false;
    }
    /**
     * Returns "" when no map exists. Otherwise the path comes from the map.
     */
    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }
}
