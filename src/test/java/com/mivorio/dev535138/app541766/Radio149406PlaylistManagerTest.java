/*
 * The broadcasts list is filled by a local receiver registered in setUp and grows across every
 * command within a test. run() therefore waits for a cumulative count: the expand-and-save test
 * expects 2 broadcasts, and its following load expects 3. The manager service is created once per
 * test and receives each command through startCommand. setUp clears the static pending playlist so
 * that no earlier test's playlist leaks in. The expected counts assume that intent("EXPAND") with
 * SAVE_AFTER_EXPANDING sends two broadcasts, which assertLast then checks by looking at the last
 * one only.
 */
package com.mivorio.dev535138.app541766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import stationserver.StationServer;

/**
 * Radio149406_PlaylistManager's load, expand, save and cancel, started with the intents and read
 * back through the members Radio149406 uses (its own names for them).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio149406PlaylistManagerTest {
    /**
     * Extra keys use this general PlaylistManager prefix. Actions and broadcasts come from the
     * manager's own getPrefix() instead.
     */
    private static final String EXTRA = "com.mivorio.dev535138.app541766.PlaylistManager.extra.";
    /**
     * The playlist file sits in the app's private files directory, which is where
     * getFileStreamPath looks for it.
     */
    private static final String FILE = "Radio149406_playlist.json";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<Radio149406_PlaylistManager> manager;

    @Before
    public void setUp() throws Exception {
        // The station server is started before the manager is created, so tracks the expansion
        // reaches on it can be served.
        StationServer.start();
        app = RuntimeEnvironment.getApplication();
        Radio149406_PlaylistManager.setPendingPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter holds every category the intent carries. Adding
        // DEFAULT lets broadcasts that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(Radio149406_PlaylistManager.getPrefix() + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() alone starts no command. Each test drives the service only through run() or
        // startCommand.
        manager = Robolectric.buildService(Radio149406_PlaylistManager.class).create();
    }

    /** Starts the manager with the intent and waits until it has broadcast the given count. */
    private void run(Intent intent, int broadcastsAfter) throws InterruptedException {
        // The start id only has to grow between calls, and the count plus one does that. The loop
        // polls every 10 ms for up to 1000 rounds, about ten seconds. It idles the main looper
        // each round so that queued local broadcasts reach the receiver. The final check is exact,
        // so a missing broadcast fails, and so does an extra one that has already arrived.
        manager.withIntent(intent).startCommand(0, broadcasts.size() + 1);
        for (int i = 0; i < 1000 && broadcasts.size() < broadcastsAfter; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(broadcastsAfter, broadcasts.size());
    }

    private Intent intent(String action) {
        // Every command names the manager explicitly and carries the playlist file name.
        return new Intent(Radio149406_PlaylistManager.getPrefix() + "action." + action, null, app, Radio149406_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** The empty playlist the screen hands over before it asks for an expansion or a save. */
    private static Playlist screenPlaylist() {
        // The path and id set here are what a later load is expected to bring back as the
        // playlist's folder and identity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.path = "Radio149406/radio_playlist_541766_535138_149406";
        expander.id = "com.mivorio.dev535138.app541766.Radio149406";
        return expander.build();
    }

    private void assertLast(String action, PlaylistStatus status) {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Radio149406_PlaylistManager.getPrefix() + "broadcast." + action, last.getAction());
        // A null status means the broadcast must carry no STATUS extra.
        assertEquals(status == null ? null : status.name(), last.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandSavesAndTheLoadIntentReadsItBack() throws Exception {
        Radio149406_PlaylistManager.setPendingPlaylist(screenPlaylist());
        // The four resource arrays describe the station's tracks. SAVE_AFTER_EXPANDING makes the
        // manager write the file as well, so two broadcasts arrive and the last one is the save.
        run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio149406_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio149406_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio149406_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio149406_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), 2);
        assertLast("PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, Radio149406_PlaylistManager.getStatus(app));
        assertFalse(Radio149406_PlaylistManager.isSaved(app));
        Playlist expanded = Radio149406_PlaylistManager.getPlaylist();
        // The track arrays expand to five items.
        assertEquals(5, expanded.size());

        // With no pending playlist, the following load can only come from the saved file.
        Radio149406_PlaylistManager.setPendingPlaylist(null);
        // The count of 3 includes the two broadcasts from the expansion above.
        run(Radio149406_PlaylistManager.getLoadIntent(app, FILE), 3);
        assertLast("PLAYLIST_LOADED", null);
        assertEquals(PlaylistStatus.FRESH, Radio149406_PlaylistManager.getStatus(app));
        assertFalse(Radio149406_PlaylistManager.hasPlaylist(app));
        Playlist loaded = Radio149406_PlaylistManager.getPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.size(), loaded.size());
        // The folder comes back from the file as the expander's path.
        assertEquals("Radio149406/radio_playlist_541766_535138_149406", loaded.folder);
    }

    @Test
    public void saveWritesThePendingPlaylist() throws Exception {
        Radio149406_PlaylistManager.setPendingPlaylist(screenPlaylist());
        // A SAVE command sends one broadcast and creates the file.
        run(intent("SAVE"), 1);

        assertLast("PLAYLIST_SAVED", null);
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelledManagerReportsTheLoadCancelled() throws Exception {
        // CANCEL is started directly because it sends no broadcast. After it, the LOAD below
        // reports an ERROR broadcast with CANCELLED_LOADING as its only broadcast.
        manager.withIntent(intent("CANCEL")).startCommand(0, 1);
        run(intent("LOAD"), 1);

        assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);
    }
}
