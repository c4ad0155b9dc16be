/*
 * Drives the player service against the local StationServer, binding a fresh service per test and
 * building a three-track playlist of server files. send starts the service with an intent as a
 * screen does and then runs the main looper for 100 ms; playFrom first hands the service the
 * playlist and player type. states reads the recorded state broadcasts back in order, checking
 * each one's player type. Tests cover play, pause and resume, stop, next, previous, tracks running
 * out, play with no playlist, and a play that first has to load its playlist through a
 * PendingIntent.
 */
package com.mivorio.dev535138.app541766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stationserver.StationServer;

/**
 * AudioService's jobs, driven as the screens drive it: bound for its state, started with the
 * actions it names, its broadcasts read as a screen's AudioServiceReceiver reads them. Robolectric's
 * MediaPlayer plays each track for two seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String SERVER = "http://localhost:" + StationServer.port() + "/audio/";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source reports a 2000 ms duration and a 10 ms preparation delay, so 100 ms of
        // looper time is enough to reach playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts = Device.record(app, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // The binding intent carries ACTION_START, as a screen binding to the service does.
        Intent bind = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        playlist = new Playlist(new ArrayList<>(Arrays.asList(
                new AudioItem(SERVER + "one.wav", "One", "", AudioItem.Type.FILE),
                new AudioItem(SERVER + "two.wav", "Two", "", AudioItem.Type.FILE),
                new AudioItem(SERVER + "three.wav", "Three", "", AudioItem.Type.FILE))));
        // The id that the playlist-loading test passes as EXTRA_PLAYLIST_ID and expects back from
        // onPlaylistLoaded.
        playlist.id = "Radio149407";
    }

    /** Sends an action as the screens do, then lets the player and the broadcasts run. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no track extra, for actions that act on the current track.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        // Player type 3 goes with each command; states checks that every state broadcast echoes
        // it.
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        controller.withIntent(intent).startCommand(0, 1);
        // 100 ms covers the 10 ms preparation set up in setUp, so a play has reached Playing
        // before the test checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void playFrom(int index) {
        service.setPlaylist(playlist);
        service.playerType = 3;
        service.setAutoPlay(false);
        send(service.getPlayAction(), index);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                // A broadcast with no player type reads as 0 here and fails the check.
                assertEquals(3, intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    @Test
    public void playStartsTheTrackAndTellsTheScreens() {
        playFrom(1);

        // One broadcast per state change: preparing the track, then playing it.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void pauseHoldsTheTrackAndPlayResumesIt() {
        playFrom(0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // The position held at pause; after resume it must not have gone back.
        int position = service.getPosition();

        send(service.getPlayAction(), playlist.getCurrentIndex());

        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertTrue(service.getPosition() >= position);
    }

    @Test
    public void stopReleasesThePlayer() {
        playFrom(0);

        send(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // With the player released there is no track, and the position reads -1.
        assertEquals(-1, service.getPosition());
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void nextPlaysTheFollowingTrack() {
        playFrom(0);

        send(service.getNextAction(), -1);

        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
    }

    @Test
    public void previousPlaysTheTrackBefore() {
        playFrom(2);

        send(service.getPreviousAction(), -1);

        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
    }

    @Test
    public void trackEndsMoveOnAndTheListEndStops() {
        playFrom(1);
        // 2100 ms runs past the 2000 ms track, so track 1 ends and track 2 starts; the second wait
        // ends the last track, leaving the index at 2 and the service stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void playWithoutAPlaylistReportsAnError() {
        send(AudioService.ACTION_PLAY, 0);

        assertTrue(service.isStopped());
        // The error is the last broadcast recorded, after any state change the failed play sent.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertEquals(app.getString(R.string.audio_service_no_track), error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void downloadedTrackPlaysOnceItsPlaylistIsLoaded() {
        // With no playlist held under that id, the service sends this PendingIntent, which shows
        // up as a started Radio149407_PlaylistManager and leaves playback stopped until the list
        // arrives.
        Intent load = new Intent("load", null, app, Radio149407_PlaylistManager.class);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        assertTrue(service.isStopped());

        // Delivers the loaded playlist to the service, which then plays the track index from the
        // earlier play intent.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertSame(playlist, service.getPlaylist());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
