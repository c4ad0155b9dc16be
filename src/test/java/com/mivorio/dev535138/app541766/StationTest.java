/*
 * Runs each station screen, or only those named in the stations system property, through one
 * parameterized test class. Each test gets a fresh Device, opens the screen by its title and waits
 * until the playlist shows more than four rows. It then acts through clicks, options menu items
 * and row context menus, and checks the views, toasts, dialogs and the AudioService and
 * AudioCacheService instances that Device returns. Asynchronous work is waited for with pump,
 * which fails with "timed out" after 30 seconds. Row helpers build row views from the adapter of
 * the RecyclerView's first child, a ListView, so a row can be read or clicked without being on
 * screen.
 */
package com.mivorio.dev535138.app541766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;


/**
 * The jobs of every station screen, opened from the launcher by its title as Android would: the
 * launcher's row is tapped, the started intent opens the screen, and the services it starts are
 * run. The screen is driven through its views and menus only. -Dstations="Radio 149407,..." runs
 * some of them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {
    /**
     * The order here is the order the parameters run in. A title given in -Dstations must match an
     * entry exactly, spaces included.
     */
    static final String[] STATIONS = {
            "Radio 149407",
            "Radio 226876",
            "Radio 226877",
            "Radio 149408",
            "Radio 149409",
            "Radio 149410",
            "Radio 149510",
            "Radio 149511",
            "Radio 149523",
            "Radio 149524",
            "Radio 149525",
            "Radio 149529",
            "Radio 149530",
            "Radio 149539",
            "Radio 149538",
            "Radio 149536",
            "Radio 149540",
            "Radio 149541",
            "Radio 149542",
            "Radio 149544",
            "Radio 149545",
            "Radio 149546",
            "Radio 149547",
            "Radio 149548",
            "Radio 149549",
            "Radio 149552",
            "Radio 149556",
            "Radio 149560",
            "Radio 149584",
            "Radio 149588",
            "Radio 149592",
            "Radio 149597",
            "Radio 149512",
            "Radio 149514",
            "Radio 149603",
            "Radio 149513",
            "Radio 149527",
            "Radio 149543",
            "Radio 149515",
            "Radio 149518",
            "Radio 149522",
            "Radio 149526",
            "Radio 149528",
            "Radio 149406",
            "Radio 190580",
    };

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        // With the property unset, split gives a one-element list holding "", so the isEmpty test
        // below is what selects every station. Names are not trimmed: "Radio 149407, Radio 149408"
        // matches only the first, because of the leading space in the second.
        List<String> only = Arrays.asList(System.getProperty("stations", "").split(","));
        List<Object[]> stations = new ArrayList<>();
        for (String title : STATIONS) {
            if (only.contains(title) || System.getProperty("stations", "").isEmpty()) {
                stations.add(new Object[]{title});
            }
        }
        return stations;
    }

    private final String title;
    private Device device;
    private Application app;
    /**
     * The controller is kept so tests can drive the lifecycle and recreate the screen. After a
     * recreate, activity must be read from it again because get returns the new instance.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public StationTest(String title) {
        this.title = title;
    }

    @Before
    public void open() throws Exception {
        device = new Device();
        app = device.app;
        controller = device.open(title);
        activity = controller.get();
        // More than four rows means the playlist has been loaded and expanded. Tests use rows 0, 1
        // and 2 and the last row.
        pump(() -> rows() > 4);
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void playlistShowsTheStationsTracksWithExpandedEntries() {
        // Both arrays are indexed by playlist entry. The first two rows must show the first two
        // entries' titles as they are.
        String[] titles = stationArray("track_titles");
        String[] types = stationArray("track_types");
        assertEquals(titles[0], rowTitle(0));
        assertEquals(titles[1], rowTitle(1));
        // The playlist and feed entries are replaced by the tracks they list.
        for (int i = 0; i < rows(); i++) {
            for (int entry = 0; entry < types.length; entry++) {
                if (types[entry].equals("playlist") || types[entry].equals("feed")) {
                    // Any row titled like a playlist or feed entry means that entry was shown
                    // instead of being expanded.
                    assertFalse(rowTitle(i).equals(titles[entry]));
                }
            }
        }
    }

    @Test
    public void playPauseAndStopDriveTheServiceAndTheTimeBlinksWhilePaused() {
        // Clicking a view that rowView built starts row 1's track; pump waits until the service is
        // playing an item with that title.
        rowView(1).performClick();
        pump(() -> playing(rowTitle(1)));
        TextView time = activity.findViewById(R.id.time_current);
        // While a track plays, the play button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(rowTitle(1), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        activity.findViewById(R.id.pause).performClick();
        pump(() -> audio().isPaused());
        // Visibility is sampled, then the main looper is advanced 600 ms. A different value
        // afterwards shows that the time toggled at least once in that span.
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertTrue(visibility != time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        pump(() -> audio().isPlaying());
        // After resuming, the time must stay shown.
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.stop).performClick();
        pump(() -> audio().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimeFollowThePosition() {
        // The track is played, stopped and played again, so the position checked below comes from
        // the second start.
        rowView(1).performClick();
        pump(() -> playing(rowTitle(1)));
        activity.findViewById(R.id.stop).performClick();
        pump(() -> audio().isStopped());
        rowView(1).performClick();
        pump(() -> playing(rowTitle(1)));
        // Advancing the main looper five seconds lets the screen's position updates run before the
        // label and seek bar are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        pump(() -> !"0:00".equals(((TextView) activity.findViewById(R.id.time_current)).getText().toString()));
        assertTrue(((android.widget.SeekBar) activity.findViewById(R.id.seekbar)).getProgress() > 0);
    }

    @Test
    public void nextAndPreviousMoveTheCurrentTrack() {
        rowView(1).performClick();
        pump(() -> playing(rowTitle(1)));
        activity.findViewById(R.id.next).performClick();
        // Next moves from index 1 to 2 and previous back to 1. The more-than-four-rows wait in
        // open guarantees index 2 exists.
        pump(() -> audio().getPlaylist().getCurrentIndex() == 2);
        activity.findViewById(R.id.prev).performClick();
        pump(() -> audio().getPlaylist().getCurrentIndex() == 1);
    }

    @Test
    public void shuffleAndRepeatSetThePlaylistModes() {
        // Each tap of the shuffle indicator flips the order, so two taps return to SEQUENTIAL.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist().playbackOrder);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, playlist().playbackOrder);
        // Two taps from the starting repeat mode must reach ALL_TRACKS and show the matching
        // toast.
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The options menu items set the modes directly, whatever the current mode is.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.OFF, playlist().repeatMode);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist().playbackOrder);
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        // Nothing has been played in this test, so there is no current track to go to.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefreshAfterACancelIsReportedCancelledOnce() {
        // The action and broadcast names are built from the screen's class name, so each station's
        // PlaylistManager has names of its own.
        String manager = activity.getClass().getName() + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter(manager + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> errors = Device.record(app, filter);
        // The cancel reaches the screen's PlaylistManager component, named after the screen class
        // plus "_PlaylistManager", before the refresh is asked for.
        app.startService(new Intent(manager + "action.CANCEL").setClassName(app, activity.getClass().getName() + "_PlaylistManager"));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        pump(() -> !errors.isEmpty());
        // After the first error, the device runs up to 500 ms more to give a second report the
        // chance to arrive. The result is ignored because timing out is the expected outcome;
        // exactly one CANCELLED_EXPANDING report must remain.
        device.pump(() -> errors.size() > 1, 500);
        assertEquals(1, errors.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), errors.get(0).getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Refresh is done once the service holds a different Playlist object and the rows are back
        // above four; identity, not equality, is compared.
        Playlist before = playlist();
        String first = rowTitle(0);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        pump(() -> playlist() != before && rows() > 4);
        assertEquals(first, rowTitle(0));
    }

    @Test
    public void aPlayThatWaitsForTheExpandPlaysTheExpandedTrack() {
        // The last row's title is read before the stop, while the row can still be read.
        int last = rows() - 1;
        String title = rowTitle(last);
        activity.findViewById(R.id.stop).performClick();
        pump(() -> audio().isStopped());
        // The service has started anew and the saved playlist is gone: the play waits while the
        // screen expands the playlist again.
        audio().setPlaylist(null);
        // The saved playlist file is named after the screen's class, for example
        // <screen>_playlist.json.
        app.deleteFile(activity.getClass().getSimpleName() + "_playlist.json");
        contextItem(R.string.audio_context_menu_download_and_play, last);
        pump(() -> playing(title));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServersStatus() {
        // The test expects row 0 to be a stream whose server the track info reports on.
        contextItem(R.string.audio_context_menu_track_info, 0);
        pump(this::showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The status text is the assertion message, so a failure shows what was displayed.
        assertTrue(status, status.contains(app.getString(R.string.metadata_status_online)));
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith(rowTitle(0)));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        // The metadata shadow is keyed by the item's URI, so the artist is served for the last
        // row's file only.
        String uri = playlist().getItem(rows() - 1).uri;
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(uri, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        contextItem(R.string.audio_context_menu_track_info, rows() - 1);
        pump(this::showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("The Tones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // A file shows no stream server section.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aFailedStreamShowsTheToastAndIsNotFetchedAgain() {
        // Nothing should be listening on port 1 of localhost, so the info fetch for row 0 fails.
        playlist().getItem(0).uri = "http://localhost:1/stream";
        contextItem(R.string.audio_context_menu_track_info, 0);
        pump(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(showingTrackInfo());

        // Counting toasts before the second request shows that it produces none of its own.
        int toasts = ShadowToast.shownToastCount();
        contextItem(R.string.audio_context_menu_track_info, 0);
        // Shown at once with no stream section, without a fetch.
        assertTrue(showingTrackInfo());
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The dialog title on the second try is the row title.
        assertEquals(rowTitle(0), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        rowView(1).performClick();
        pump(() -> playing(rowTitle(1)));
        // Sharing needs a playing track; its intent is taken from the started activities.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(rowTitle(1)));
    }

    @Test
    public void downloadToTheCacheAndDelete() {
        int last = rows() - 1;
        // The URI is read before the download, since the cache is keyed by it.
        String uri = playlist().getUri(last);
        contextItem(R.string.audio_context_menu_download, last);
        // The file is there from the download's start: the cache tells when it is complete.
        pump(() -> cache().isDownloaded(uri));
        // The cache's path for the URI is the file checked on disk here and after the delete.
        java.io.File file = new java.io.File(cache().getFilePath(uri));
        assertTrue(file.length() > 0);
        contextItem(R.string.audio_context_menu_delete, last);
        // The file goes first, then the cache marks the track as not downloaded.
        pump(() -> !file.exists() && hasContextItem(R.string.audio_context_menu_download, last));
    }

    @Test
    public void aDownloadIsCancelled() throws Exception {
        int last = rows() - 1;
        // Port 0 takes any free port. try-with-resources closes the socket once the test body
        // ends, whatever the outcome.
        try (java.net.ServerSocket stalled = new java.net.ServerSocket(0)) {
            // A server that accepts and never answers keeps the download running.
            String uri = "http://localhost:" + stalled.getLocalPort() + "/track.wav";
            playlist().getItem(last).uri = uri;
            contextItem(R.string.audio_context_menu_download, last);
            // The cancel is sent only once the item is DOWNLOADING, so it acts on a running
            // download.
            pump(() -> cache().getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
            contextItem(R.string.audio_context_menu_cancel, last);
            pump(() -> cache().getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
            // Once cancelled, the row offers download again.
            assertTrue(hasContextItem(R.string.audio_context_menu_download, last));
        }
    }

    @Test
    public void aRowIsSharedWithItsTitle() {
        // Sharing a row needs no playback; the row's title must be in the sent text.
        contextItem(R.string.audio_context_menu_share, 1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(rowTitle(1)));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsCached() {
        int last = rows() - 1;
        // The title is read from the playlist item, not from the row view.
        String title = playlist().getItem(last).title;
        contextItem(R.string.audio_context_menu_download_and_play, last);
        pump(() -> playing(title));
        // After playback starts, the last row's URI must also be cached.
        assertTrue(cache().isDownloaded(playlist().getUri(last)));
    }

    @Test
    public void offWifiTheSyncOnReturnKeepsADownload() {
        int last = rows() - 1;
        contextItem(R.string.audio_context_menu_download, last);
        pump(() -> cache().isDownloaded(playlist().getUri(last)));
        // Leaving and returning to the screen drives it through pause, stop, start and resume; the
        // return starts a sync.
        controller.pause().stop().start().resume();
        // Background tasks run one after another: this one ends after the sync the return started.
        java.util.concurrent.FutureTask<Object> synced = new java.util.concurrent.FutureTask<>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(synced);
        pump(synced::isDone);
        // After the sync, the download is still marked done and the row offers delete.
        assertTrue(cache().isDownloaded(playlist().getUri(last)));
        assertTrue(hasContextItem(R.string.audio_context_menu_delete, last));
    }

    @Test
    public void pauseResetAndStopTheCurrentTrackFromItsRow() {
        rowView(1).performClick();
        pump(() -> playing(rowTitle(1)));
        // Pause is offered only on the current track's row, so row 2 lacks it.
        assertFalse(hasContextItem(R.string.audio_context_menu_pause, 2));
        // Two seconds of main looper time pass, so the position is above zero when paused.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        contextItem(R.string.audio_context_menu_pause, 1);
        pump(() -> audio().isPaused());
        assertTrue(audio().getPosition() > 0);
        contextItem(R.string.audio_context_menu_reset, 1);
        // Reset is checked without waiting, so the position must be 0 as soon as the menu item is
        // handled.
        assertEquals(0, audio().getPosition());
        contextItem(R.string.audio_context_menu_stop, 1);
        pump(() -> audio().isStopped());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Up must start the launcher activity and finish this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRequestedTrackIsNotPlayedAgainAfterARotation() {
        activity.findViewById(R.id.stop).performClick();
        pump(() -> audio().isStopped());
        // A new screen is built from a copy of the current intent with AutoPlayTrack set to 1, and
        // it plays row 1.
        controller = Robolectric.buildActivity(activity.getClass(), new Intent(activity.getIntent()).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        pump(() -> rows() > 4 && playing(rowTitle(1)));
        activity.findViewById(R.id.stop).performClick();
        pump(() -> audio().isStopped());
        // The recreated screen gets the same intent, extra included; the track must not start
        // again.
        controller.recreate();
        activity = controller.get();
        pump(() -> rows() > 4);
        // Once more, so that a play request sent meanwhile reaches the service.
        pump(() -> true);
        // The service must still be stopped after both pumps.
        assertTrue(audio().isStopped());
    }

    @Test
    public void theTrackInfoIsKeptAcrossARotation() {
        contextItem(R.string.audio_context_menu_track_info, 0);
        pump(this::showingTrackInfo);
        String title = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
        // The dialog must be shown again by the new instance with the same title.
        controller.recreate();
        activity = controller.get();
        // Idling lets the recreated screen run its posted work before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showingTrackInfo());
        assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aRotationWhileAnAssetsTrackInfoIsReadKeepsTheScreen() {
        // The item is selected without idling the looper, so the info is still being read when the
        // screen is recreated.
        activity.onContextItemSelected(menuItem(R.string.audio_context_menu_track_info, 1));
        controller.recreate();
        activity = controller.get();
        // Android shows the saved progress dialog again right away, before the playlist is loaded
        // (Robolectric's recreate leaves that out).
        activity.showDialog(3);
        // The test has no assertion beyond this wait: it passes if the new screen still loads more
        // than four rows in time.
        pump(() -> rows() > 4);
    }

    @Test
    public void theTimeStopsBlinkingWhenTheScreenIsClosedWhilePaused() {
        rowView(1).performClick();
        pump(() -> playing(rowTitle(1)));
        activity.findViewById(R.id.pause).performClick();
        pump(() -> audio().isPaused());
        // The view is taken before the screen is destroyed and read again afterwards.
        TextView time = activity.findViewById(R.id.time_current);
        controller.pause().stop().destroy();
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // With the screen gone, 600 ms of looper time must leave the visibility unchanged.
        assertEquals(visibility, time.getVisibility());
    }

    /** The screen hands its playlist to the service once it is loaded. */
    private Playlist playlist() {
        return audio().getPlaylist();
    }

    private AudioService audio() {
        // Device returns the running service instance of the given class.
        return device.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return device.service(AudioCacheService.class);
    }

    private boolean playing(String title) {
        // Both parts must hold: the service is playing and its current item has exactly this
        // title.
        return audio().isPlaying() && title.equals(audio().getCurrentItem().title);
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.recycler);
    }

    private int rows() {
        // Zero while no adapter is set, so pump conditions on rows can run before the playlist
        // loads.
        return recycler().getAdapter() == null ? 0 : recycler().getAdapter().getItemCount();
    }

    private View rowView(int position) {
        // Each call builds a new, unattached view with no view to reuse, so any position can be
        // read, not only rows on screen.
        ListView list = (ListView) recycler().getChildAt(0);
        return list.getAdapter().getView(position, null, list);
    }

    /** The track info dialog (dialog 2) is up. */
    private boolean showingTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title_text check tells the track info dialog apart from other dialogs, such as a
        // progress dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    /** One of the station's arrays, named after its screen: RadioNNNNNN_track_titles ... */
    private String[] stationArray(String name) {
        // getIdentifier returns 0 when no such array exists, and getStringArray then throws
        // Resources.NotFoundException.
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                activity.getClass().getSimpleName() + "_" + name, "array", app.getPackageName()));
    }

    private String rowTitle(int position) {
        return ((TextView) rowView(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** The item with that title in a row's context menu, or null. */
    private MenuItem menuItem(int titleResId, int position) {
        // The menu is built from a fresh row view and items are matched by title text; if several
        // match, the last one wins.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rowView(position).createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(titleResId))) {
                item = menu.getItem(i);
            }
        }
        return item;
    }

    private boolean hasContextItem(int titleResId, int position) {
        return menuItem(titleResId, position) != null;
    }

    /** Opens a row's context menu and selects the item with that title. */
    private void contextItem(int titleResId, int position) {
        MenuItem item = menuItem(titleResId, position);
        // The item's title is the assertion message, so a failure names the item that was not
        // found.
        assertNotNull(app.getString(titleResId), item);
        activity.onContextItemSelected(item);
        // Idling runs the work the selection posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pump(BooleanSupplier done) {
        // Waits up to 30000 ms for the condition.
        assertTrue("timed out", device.pump(done, 30000));
    }
}
