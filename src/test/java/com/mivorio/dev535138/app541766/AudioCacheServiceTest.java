/*
 * Exercises the cache service against the local StationServer, with a fresh service bound per test
 * after the cache list for CACHE_FILE is registered anew and the AudioCache broadcasts start being
 * recorded. Robolectric only records the services started, so runStarted picks the started intent
 * for a given class and calls that service's onHandleIntent on it by reflection. await then runs
 * the main looper until the wanted broadcast shows up. Tests cover a download and delete, saving
 * the list and reloading it into a second service, a failed download, the foreground exits for a
 * cached track and for no network, and a cancel reaching the downloader after the download.
 */
package com.mivorio.dev535138.app541766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import stationserver.StationServer;

/**
 * AudioCacheService's jobs, called as Radio149407 calls it when bound: the services it starts
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader) run on the intents it sent them, and the
 * AudioCache broadcasts are read as the screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Served by the local StationServer started in setUp, on the port it reports.
     */
    private static final String TRACK = "http://localhost:" + StationServer.port() + "/audio/track.wav";

    private Application app;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        StationServer.start();
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        IntentFilter filter = new IntentFilter();
        // Each action is this prefix plus a suffix; await matches broadcasts by that suffix alone.
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.mivorio.dev535138.app541766.AudioCache.broadcast." + action);
        }
        // An intent matches only if the filter holds each of its categories, so this admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts = Device.record(app, filter);
        service = bind();
    }

    /** Binds a new AudioCacheService and gives it the cache list, as Radio149407 does. */
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind hands back a ServiceBinder whose serviceRef leads to the service instance, the
        // path a bound screen uses.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
        bound.setActiveFile(CACHE_FILE);
        return bound;
    }

    /** Runs the next service started with the given class on the intent it was started with. */
    private void runStarted(Class<? extends IntentService> serviceClass) throws Exception {
        Intent intent;
        // Each call consumes the started intents it passes over, so started services of other
        // classes found before the wanted one are dropped.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        IntentService started = Robolectric.buildIntentService(serviceClass, intent).create().get();
        // onHandleIntent is protected, so it is reached by reflection and run on the test thread
        // with the exact intent that was sent.
        Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(started, intent);
        // Runs what the handled intent posted to the main thread, such as broadcast delivery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work end until the AudioCache broadcast with this action arrives. */
    private Intent await(String action) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, each idling the main looper so receivers
        // run and fill the recorded list; the first broadcast with a matching suffix wins.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().endsWith("." + action)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No " + action + " broadcast");
    }

    @Test
    public void downloadsATrackAndDeletesIt() throws Exception {
        assertTrue(service.download(TRACK));
        runStarted(FileDownloader.class);

        // The DOWNLOADED broadcast carries the saved file's path, which the DELETED broadcast must
        // repeat later.
        File file = new File(await("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(file.length() > 0);
        assertTrue(service.isDownloaded(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(TRACK).state);

        assertTrue(service.deleteCached(TRACK));

        assertEquals(file.getPath(), await("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(TRACK));
    }

    @Test
    public void savesTheCacheListAndLoadsItBack() throws Exception {
        // Marks the track downloaded and retained without any download, so the saved list has an
        // entry to restore.
        service.setItemStatus(TRACK, CacheItem.CacheState.DOWNLOADED);
        service.setItemRetained(TRACK, true);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        runStarted(AudioCacheSaver.class);
        await("SAVED");
        // Registers the file again with a null map before the second bind, so that service can
        // only learn of the track from what AudioCacheLoader reads back.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);

        AudioCacheService second = bind();
        runStarted(AudioCacheLoader.class);

        await("LOADED");
        assertTrue(second.isDownloaded(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(TRACK).state);
    }

    @Test
    public void aFailedDownloadIsReportedAndMarked() throws Exception {
        // A URL on the same server whose download is expected to fail.
        String missing = "http://localhost:" + StationServer.port() + "/missing/track.wav";
        assertTrue(service.download(missing));
        runStarted(FileDownloader.class);

        await("ERROR");
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
        // No file may be left at the path the service would have used for this URL.
        assertFalse(new File(service.getFilePath(missing)).exists());
    }

    @Test
    public void aTrackAlreadyCachedLeavesTheForeground() throws Exception {
        assertTrue(service.download(TRACK));
        runStarted(FileDownloader.class);
        await("DOWNLOADED");

        // A second download of a cached track still returns true, but the service leaves the
        // foreground, as nothing is downloaded.
        assertTrue(service.download(TRACK));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadOfflineLeavesTheForeground() {
        // No active network, so the download is refused at once.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download(TRACK));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelReachingTheDownloaderAfterTheDownloadLeavesItDownloaded() throws Exception {
        // The cancel is sent before any downloader runs, so two FileDownloader starts are queued:
        // the download, then the cancel.
        assertTrue(service.download(TRACK));
        service.cancelDownload(TRACK);
        runStarted(FileDownloader.class);
        await("DOWNLOADED");

        // Runs the queued cancel after the download has finished; the item has to stay DOWNLOADED.
        runStarted(FileDownloader.class);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(TRACK).state);
    }
}
