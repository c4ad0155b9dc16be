/*
 * The broadcasts list collects, through a local receiver, every broadcast with this station's
 * prefix. run() waits until the list reaches a cumulative count, so tests that first call
 * expandedPlaylist(), which sends two broadcasts, expect 3 after a load. setUp clears the static
 * current playlist, so expansion and save tests must set one first. The later tests use
 * PlaylistExpander and Playlist directly against the station server, with no service involved,
 * covering download failures, pls live entries, cancelling, and moving through tracks.
 */
package com.mivorio.dev535138.app541766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
 * Radio149407_PlaylistManager's jobs, started with the intents Radio149407 sends, and the playlist
 * rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio149407PlaylistManagerTest {
    /**
     * Actions and broadcasts use this station-specific prefix. Extras use the general
     * PlaylistManager prefix on the next line.
     */
    private static final String PREFIX = "com.mivorio.dev535138.app541766.Radio149407.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev535138.app541766.PlaylistManager.extra.";
    private static final String FILE = "Radio149407_playlist.json";
    private static final String STATION = "com.mivorio.dev535138.app541766.Radio149407";
    /**
     * Expected track URIs are built from this base, so they follow whatever port the station
     * server reports.
     */
    private static final String SERVER = "http://localhost:" + StationServer.port();

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<Radio149407_PlaylistManager> manager;

    @Before
    public void setUp() throws Exception {
        StationServer.start();
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and would otherwise survive into the next test.
        Radio149407_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // These are the five broadcast kinds the manager can send. Tests distinguish them by
        // action and by the STATUS extra.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Radio149407_PlaylistManager.class).create();
    }

    /** Starts the manager with the intent and waits until it has broadcast the given count. */
    private void run(Intent intent, int broadcastsAfter) throws InterruptedException {
        // The start id only has to grow. The loop polls up to 1000 times at 10 ms, idling the main
        // looper so that local broadcasts get delivered. The exact count then fails the test on
        // both missing and extra broadcasts.
        manager.withIntent(intent).startCommand(0, broadcasts.size() + 1);
        for (int i = 0; i < 1000 && broadcasts.size() < broadcastsAfter; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(broadcastsAfter, broadcasts.size());
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Radio149407_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent load(long maxAge) {
        // The age limit is in milliseconds. Tests use one day (86400000) to accept a fresh file
        // and 10 to refuse one written 20 ms earlier. They also use 0 in the cancel and
        // unreadable-file tests.
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // The four resource arrays give the station's track files, titles, descriptions and types.
        // SAVE_AFTER_EXPANDING makes the expansion end with a save.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio149407_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio149407_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio149407_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio149407_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty playlist the screen hands over before it asks for an expansion. */
    private static Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.path = "Radio149407/radio_playlist_541766_535138_149407";
        expander.id = STATION;
        return expander.build();
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void assertBroadcast(String action, PlaylistStatus status, Intent intent) {
        assertEquals(PREFIX + "broadcast." + action, intent.getAction());
        assertEquals(status == null ? null : status.name(), intent.getStringExtra(EXTRA + "STATUS"));
    }

    private Playlist expandedPlaylist() throws InterruptedException {
        // The expansion needs a playlist from the screen first. On success it sends
        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED, and leaves the saved file behind for later
        // loads.
        Radio149407_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        run(expand(), 2);
        return Radio149407_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void expandBuildsTheStationsTracksAndSavesThem() throws Exception {
        Playlist playlist = expandedPlaylist();

        // The expansion broadcast comes first and names the station's playlist id. The save
        // broadcast follows it.
        assertBroadcast("PLAYLIST_EXPANDED", null, broadcasts.get(0));
        assertEquals(STATION, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast("PLAYLIST_SAVED", null, broadcasts.get(1));
        assertEquals(PlaylistStatus.SAVED, Radio149407_PlaylistManager.readStatus(app));
        assertEquals(5, playlist.size());
        // The five resource entries cover different track kinds: item 0 a live stream, item 1 an
        // app asset, items 2 and 3 files on the station server, and item 4 a feed episode carrying
        // its album, artist and year and marked downloadable.
        assertTrue(playlist.getItem(0).type.isLiveStream());
        assertTrue(playlist.getItem(1).isAsset());
        assertEquals("Radio149407/radio_playlist_541766_535138_149407", playlist.folder);
        assertEquals(SERVER + "/audio/morning.wav", playlist.getUri(2));
        assertEquals("Evening show", playlist.getItem(3).title);
        AudioItem episode = playlist.getItem(4);
        assertEquals(SERVER + "/audio/episode1.wav", episode.uri);
        assertEquals("Episode 1", episode.title);
        assertEquals("Radio 149407 podcast", episode.album);
        assertEquals("Radio 149407", episode.artist);
        assertEquals("2026", episode.year);
        assertTrue(episode.isDownloadable());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void saveWritesTheScreensPlaylist() throws Exception {
        Radio149407_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        run(intent("SAVE"), 1);

        assertBroadcast("PLAYLIST_SAVED", null, last());
        assertEquals(FILE, last().getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void saveWithoutPlaylistFails() throws Exception {
        run(intent("SAVE"), 1);

        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, last());
    }

    @Test
    public void loadOfFreshFileGivesTheSavedPlaylist() throws Exception {
        Playlist expanded = expandedPlaylist();
        expanded.setCurrentIndex(3);
        Radio149407_PlaylistManager.setCurrentPlaylist(null);

        // A one-day limit accepts the file that was just written. The count of 3 adds the load's
        // broadcast to the expansion's two.
        run(load(86400000L), 3);

        assertBroadcast("PLAYLIST_LOADED", null, last());
        assertEquals(PlaylistStatus.FRESH, Radio149407_PlaylistManager.readStatus(app));
        Playlist loaded = Radio149407_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++) {
            // Items are compared one by one with isSameAs, and the album and folder values are
            // checked for the fields that this comparison may not cover.
            assertTrue(loaded.getItem(i).isSameAs(expanded.getItem(i)));
        }
        assertEquals(expanded.getItem(4).album, loaded.getItem(4).album);
        assertEquals(expanded.folder, loaded.folder);
    }

    @Test
    public void loadOfStaleFileIsRefused() throws Exception {
        expandedPlaylist();
        // The 20 ms pause makes the file older than the 10 ms limit used below, so the load is
        // refused as STALE.
        Thread.sleep(20);

        run(load(10), 3);

        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, last());
    }

    @Test
    public void loadWithoutFileReportsNotFound() throws Exception {
        run(load(86400000L), 1);

        // With no saved file, the load reports NOT_FOUND and leaves the current playlist null.
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, last());
        assertNull(Radio149407_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelledManagerReportsLoadsAndExpansionsCancelled() throws Exception {
        // CANCEL sends no broadcast, so it is started directly. Afterwards a load reports
        // CANCELLED_LOADING. An expansion then reports CANCELLED_EXPANDING as the second
        // broadcast, stores that status, and leaves the screen's playlist empty.
        manager.withIntent(new Intent(PREFIX + "action.CANCEL", null, app, Radio149407_PlaylistManager.class)).startCommand(0, 1);
        run(load(0), 1);
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, last());

        Radio149407_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        run(expand(), 2);
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, broadcasts.get(1));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio149407_PlaylistManager.readStatus(app));
        assertEquals(0, Radio149407_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void loadWithoutAgeLimitTakesAnOldFile() throws Exception {
        expandedPlaylist();
        Thread.sleep(20);

        // The intent from createLoadIntent carries no age limit, so the same 20 ms-old file that
        // load(10) refuses is loaded.
        run(Radio149407_PlaylistManager.createLoadIntent(app, FILE), 3);

        assertBroadcast("PLAYLIST_LOADED", null, last());
    }

    @Test
    public void unreadablePlaylistFileIsALoadError() throws Exception {
        java.io.FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // The JSON is cut off after the opening of the items array, so reading fails and the load
        // reports ERROR_LOADING under PLAYLIST_NOT_LOADED.
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();

        run(load(0), 1);

        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, last());
    }

    @Test
    public void expandWithoutPlaylistIsAnError() throws Exception {
        // setUp left no current playlist, so the expansion fails at once with a single ERROR
        // broadcast.
        run(expand(), 1);

        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, last());
    }

    private static Playlist expandOne(String file, String type) {
        // Runs a one-track expansion on the test thread with no service. In the tests below, a
        // failed expansion makes build() return null.
        return new Playlist.PlaylistExpander("id", "title")
                .addTracks(new String[]{file}, new String[]{"Entry"}, new String[]{""}, new String[]{type}).build();
    }

    @Test
    public void playlistOrFeedThatCannotBeDownloadedOrReadFailsTheExpansion() {
        // A missing feed, an m3u file given as a feed, an html page given as a playlist, and a
        // playlist address whose download fails each make the whole expansion null.
        assertNull(expandOne(SERVER + "/Radio149407/missing.rss", "feed"));
        assertNull(expandOne(SERVER + "/Radio149407/shows.m3u", "feed"));
        assertNull(expandOne(SERVER + "/7.html", "playlist"));
        assertNull(expandOne("http://localhost:1/shows.m3u", "playlist"));
    }

    @Test
    public void plsEntriesOfUnknownLengthAreLiveStreams() {
        // An empty type lets the file itself decide how it is read. The single pls entry becomes a
        // live stream with its own title and stream URL, and it is not downloadable.
        Playlist playlist = expandOne(SERVER + "/Radio149407/live.pls", "");

        assertEquals(1, playlist.size());
        assertEquals("Live relay", playlist.getItem(0).title);
        assertEquals(SERVER + "/stream", playlist.getUri(0));
        assertTrue(playlist.getItem(0).type.isLiveStream());
        assertFalse(playlist.getItem(0).isDownloadable());
    }

    @Test
    public void cancelledExpanderDownloadsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // Cancelling before addTracks means the playlist link is never fetched. build() then gives
        // an empty playlist rather than null.
        expander.cancel();
        expander.addTracks(new String[]{SERVER + "/Radio149407/shows.m3u"}, new String[]{"Shows"}, new String[]{""}, new String[]{"playlist"});

        assertTrue(expander.isCancelled());
        assertEquals(0, expander.build().size());
    }

    @Test
    public void advanceAndPreviousFollowOrderAndRepeat() {
        // The m3u expands to a list in which index 1 is the last item, as the wraps below show.
        // With the default settings, a manual advance from the last item returns false and stays
        // there. ONE_TRACK replays index 1 on completion. ALL_TRACKS wraps forward to 0, and
        // previous() from 0 wraps back to 1. With SHUFFLE and two items, the advance lands on 0.
        Playlist playlist = expandOne(SERVER + "/Radio149407/shows.m3u", "playlist");
        playlist.setCurrentIndex(1);

        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertNotNull(playlist.getCurrentItem());
    }
}
