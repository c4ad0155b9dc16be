package com.mivorio.dev535138.app541766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

/**
 * The jobs of the Radio149407 screen, opened from the launcher as Android would: the launcher's
 * row is tapped, the started intent opens the screen, and the services it starts are run.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio149407Test {
    private Application app;
    private ServiceController<AudioService> audio;
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private ActivityController<Radio149407> controller;
    private Radio149407 activity;

    @Before
    public void open() throws Exception {
        StationServer.start();
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class, audio);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (app.getString(R.string.Radio149407_activity_title).equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
            }
        }
        controller = Robolectric.buildActivity(Radio149407.class, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        pump(() -> rows() > 4);
    }

    @Test
    public void playlistShowsTheStationsTracksWithExpandedEntries() {
        assertEquals("Live stream", rowTitle(0));
        assertEquals("Station jingle", rowTitle(1));
        // The playlist and feed entries are replaced by the tracks they list.
        for (int i = 0; i < rows(); i++) {
            assertFalse(rowTitle(i).equals("Shows") || rowTitle(i).equals("Podcast"));
        }
    }

    @Test
    public void playPauseAndStopDriveTheServiceAndTheTimeBlinksWhilePaused() {
        activity.onItemClick(1);
        pump(() -> playing("Station jingle"));
        TextView time = activity.findViewById(R.id.time_current);
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Station jingle", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        activity.findViewById(R.id.pause).performClick();
        pump(() -> audio.get().isPaused());
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertTrue(visibility != time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        pump(() -> audio.get().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.stop).performClick();
        pump(() -> audio.get().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimeFollowThePosition() {
        activity.onItemClick(1);
        pump(() -> playing("Station jingle"));
        activity.findViewById(R.id.stop).performClick();
        pump(() -> audio.get().isStopped());
        activity.onItemClick(1);
        pump(() -> playing("Station jingle"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        pump(() -> !"0:00".equals(((TextView) activity.findViewById(R.id.time_current)).getText().toString()));
        assertTrue(((android.widget.SeekBar) activity.findViewById(R.id.seekbar)).getProgress() > 0);
    }

    @Test
    public void nextAndPreviousMoveTheCurrentTrack() {
        activity.onItemClick(1);
        pump(() -> playing("Station jingle"));
        activity.findViewById(R.id.next).performClick();
        pump(() -> audio.get().getPlaylist().getCurrentIndex() == 2);
        activity.findViewById(R.id.prev).performClick();
        pump(() -> audio.get().getPlaylist().getCurrentIndex() == 1);
    }

    @Test
    public void shuffleAndRepeatSetThePlaylistModes() {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist().playbackOrder);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, playlist().playbackOrder);
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.OFF, playlist().repeatMode);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist().playbackOrder);
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        Playlist before = playlist();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        pump(() -> playlist() != before && rows() > 4);
        assertEquals("Live stream", rowTitle(0));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServersStatus() {
        contextItem(R.string.audio_context_menu_track_info, 0);
        pump(() -> activity.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains(app.getString(R.string.metadata_status_online)));
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith("Live stream"));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        String uri = playlist().getItem(rows() - 1).uri;
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(uri, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        contextItem(R.string.audio_context_menu_track_info, rows() - 1);
        pump(() -> activity.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("The Tones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aFailedStreamShowsTheToastAndIsNotFetchedAgain() {
        playlist().getItem(0).uri = "http://localhost:1/stream";
        contextItem(R.string.audio_context_menu_track_info, 0);
        pump(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.showingTrackInfo);

        int toasts = ShadowToast.shownToastCount();
        contextItem(R.string.audio_context_menu_track_info, 0);
        // Shown at once with no stream section, without a fetch.
        assertTrue(activity.showingTrackInfo);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("Live stream", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        activity.onItemClick(1);
        pump(() -> playing("Station jingle"));
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Station jingle"));
    }

    @Test
    public void downloadToTheCacheAndDelete() {
        int last = rows() - 1;
        AudioCacheMap cache = new AudioCacheMap(null);
        java.io.File file = new java.io.File(cache.getFilePath(cache.createCacheName(playlist().getUri(last))));

        contextItem(R.string.audio_context_menu_download, last);
        pump(file::exists);
        contextItem(R.string.audio_context_menu_delete, last);
        pump(() -> !file.exists());
    }

    @Test
    public void upReturnsToTheLauncher() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTrackInfoIsKeptAcrossARotation() {
        contextItem(R.string.audio_context_menu_track_info, 0);
        pump(() -> activity.showingTrackInfo);
        String title = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.showingTrackInfo);
        assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    /** The screen hands its playlist to the service once it is loaded. */
    private Playlist playlist() {
        return audio.get().getPlaylist();
    }

    private boolean playing(String title) {
        return audio.get().isPlaying() && title.equals(audio.get().getCurrentItem().title);
    }

    private int rows() {
        return activity.recyclerView.getAdapter() == null ? 0 : activity.recyclerView.getAdapter().getItemCount();
    }

    private View rowView(int position) {
        ListView list = (ListView) activity.recyclerView.getChildAt(0);
        return list.getAdapter().getView(position, null, list);
    }

    private String rowTitle(int position) {
        return ((TextView) rowView(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Opens a row's context menu and selects the item with that title. */
    private void contextItem(int titleResId, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rowView(position).createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(titleResId))) {
                item = menu.getItem(i);
            }
        }
        assertNotNull(app.getString(titleResId), item);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the services the screen starts until done holds. */
    private void pump(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                run(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs a started service's command; a service keeps its one instance, as on a device. */
    private void run(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            services.computeIfAbsent(type, t -> Robolectric.buildService(t).create()).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
