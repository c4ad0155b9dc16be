/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time. Screens drive it by starting
 * it with action intents, which onStartCommand routes to play, pause, stop and moving through the
 * list, and by calling the getters and setters once bound. Each track goes through startTrack,
 * which replaces the player and prepares it asynchronously; onPrepared starts it, and onCompletion
 * asks the playlist for the next track or stops. Every state change passes through setState, which
 * copies the state into the playlist, broadcasts it and updates or removes the foreground
 * notification. A play request for a playlist the service doesn't hold fires that playlist's load
 * intent and waits; the static onPlaylistLoaded hook reaches the running instance and plays the
 * remembered track once a playlist with the matching id arrives.
 */
package com.mivorio.dev535138.app541766;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a station's playlist. The screens bind to it for its state and send it the play, pause,
 * stop, next and previous actions; it reports each change as a local broadcast and shows a
 * notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the starting state and the only one in which setState removes the notification;
     * Preparing lasts from prepareAsync until onPrepared or onError.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * onStartCommand has no branch for START, so a START intent only updates playerType; the other
     * five are handled there, and the getters below hand the same strings to bound screens.
     */
    public static final String ACTION_START = "com.mivorio.dev535138.app541766.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev535138.app541766.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev535138.app541766.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev535138.app541766.audio.action.STOP";
    public static final String ACTION_NEXT = "com.mivorio.dev535138.app541766.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev535138.app541766.audio.action.PREVIOUS";

    /**
     * Sent only through broadcast(), so each carries CATEGORY_DEFAULT and stays inside the app.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev535138.app541766.broadcast.ERROR";

    /**
     * EXTRA_STATE holds the PlaybackState's name(), not its ordinal.
     */
    public static final String EXTRA_STATE = "com.mivorio.dev535138.app541766.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev535138.app541766.extra.PLAYER_TYPE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev535138.app541766.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev535138.app541766.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The channel is created in onCreate on Android O and later; setState posts the notification
     * on it.
     */
    private static final String CHANNEL_ID = "audio_player";

    // The running service, for the playlist managers, which report to it without binding.
    private static WeakReference<AudioService> runningService = new WeakReference<>(null);

    // Player type the screens ask for; sent with every state change.
    public int playerType;

    /**
     * Null until setPlaylist or a pending load supplies one; the action handlers check for null
     * before using it.
     */
    private Playlist playlist;
    /**
     * Null means no track is loaded; hasTrack, isStreaming and moveTo rely on that. startTrack
     * creates a new player for every track rather than reusing one.
     */
    private MediaPlayer player;
    // Track the player holds, so that play resumes it only while it is still the one asked for.
    private AudioItem playerItem;
    private PlaybackState state = PlaybackState.Stopped;
    // Set while a play request waits for its playlist to be loaded (see onPlaylistLoaded).
    private boolean autoPlay;
    /**
     * pendingPlaylistId and pendingTrack are read only by playPending, and only while autoPlay is
     * true.
     */
    private String pendingPlaylistId;
    private int pendingTrack;
    private LocalBroadcastManager broadcastManager;

    /**
     * A station's playlist manager loaded a playlist. If a play request waits for it, it plays.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        // The weak reference doesn't keep a destroyed service alive; with no running service the
        // loaded playlist is ignored.
        AudioService service = runningService.get();
        if (service != null) {
            service.playPending(loaded);
        }
    }

    /**
     * A station's playlist manager expanded a playlist; a play request waiting for it plays it.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O on; older versions post the notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action does nothing beyond returning.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // A missing extra keeps the previous player type, so any action intent may update it.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (action.equals(ACTION_PLAY)) {
            // Without an index extra the current track is played again, or track 0 when no
            // playlist is held.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // For example, if the service holds playlist "a" and the intent names "b" with a load
            // intent, "b" is loaded and track index is remembered; if it already holds "b", the
            // track plays at once.
            if ((playlistId != null) && (loadIntent != null)
                    && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // The screen that asked is gone: its playlist is loaded first, then played.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the request without broadcasting an error.
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (action.equals(ACTION_PAUSE)) {
            pause();
        } else if (action.equals(ACTION_STOP)) {
            stop();
        } else if (action.equals(ACTION_NEXT)) {
            if (playlist != null) {
                // moveTo uses whatever current index the playlist holds after advance, whether or
                // not it moved.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                moveTo(playlist.getCurrentIndex());
            }
        } else if (action.equals(ACTION_PREVIOUS)) {
            if (playlist != null) {
                playlist.previous();
                moveTo(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still refers to this instance, so a newer instance keeps its
        // registration.
        if (runningService.get() == this) {
            runningService = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    public final String getStopAction() {
        return ACTION_STOP;
    }

    public final String getNextAction() {
        return ACTION_NEXT;
    }

    public final String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public final Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist takes the player's state, so that its rows show it.
     */
    public final void setPlaylist(Playlist newPlaylist) {
        // The loaded track keeps playing; a later play(index) continues it if the new playlist's
        // item at index isSameAs it.
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /**
     * Setting false cancels a waiting play request; setting true plays only when a later load
     * matches pendingPlaylistId.
     */
    public final void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public final void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public final Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public final PlaybackState getPlaybackState() {
        return state;
    }

    public final boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public final boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public final boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the loaded track comes over the network rather than from the app's assets.
     */
    public final boolean isStreaming() {
        return (player != null) && (playerItem != null) && !playerItem.isAsset();
    }

    public final boolean hasTrack() {
        return player != null;
    }

    public final AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * The loaded track's title, or its address when it has none; empty without a track.
     */
    public final String getNowPlayingText() {
        if (playerItem == null) {
            return "";
        }
        // For example, a track with title "" and uri "song.mp3" gives "song.mp3".
        return (playerItem.title != null) && (playerItem.title.length() > 0) ? playerItem.title : playerItem.uri;
    }

    /**
     * Playback position in milliseconds, or -1 without a playing or paused track.
     */
    public final int getPosition() {
        // While Preparing the player isn't asked for a position.
        if ((player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused))) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Rewinds the playing or paused track to its start.
     */
    public final void resetPlayback() {
        if ((player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused))) {
            player.seekTo(0);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, 0);
            broadcast(intent);
        }
    }

    private void playPending(Playlist loaded) {
        // A loaded playlist with another or null id leaves the request waiting. autoPlay is
        // cleared first, so a second load of the same playlist doesn't start it again.
        if (autoPlay && (loaded != null) && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            setPlaylist(loaded);
            play(pendingTrack);
        }
    }

    /**
     * Plays the track at index: a paused track resumes, the track already playing goes on.
     */
    private void play(int index) {
        // An invalid index leaves the state unchanged and only broadcasts an error.
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.audio_service_no_track));
            return;
        }
        AudioItem item = playlist.getItem(index);
        // isSameAs compares type, uri and title. For that track, Paused resumes, while Playing or
        // Preparing is left alone without a broadcast.
        if ((player != null) && (playerItem != null) && playerItem.isSameAs(item)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // Set before startTrack, so the TRACK_CHANGED broadcast there carries the new index.
        playlist.setCurrentIndex(index);
        startTrack(item);
    }

    /**
     * After next or previous: plays the new current track if a track was loaded, or else only
     * tells the screens that the current track changed.
     */
    private void moveTo(int index) {
        // A paused or preparing track also counts as loaded, so next or previous while paused
        // starts the new track, which plays once prepared.
        if (player != null) {
            startTrack(playlist.getItem(index));
        } else {
            Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcast(intent);
        }
    }

    private void startTrack(AudioItem item) {
        // Releasing first keeps a single MediaPlayer alive; it also clears playerItem, which is
        // set again below before any broadcast reads it.
        releasePlayer();
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        playerItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset tracks lie under the playlist's folder: folder "jazz" and uri "a.mp3" open
                // "jazz/a.mp3"; a null or empty folder opens the uri alone.
                String path = (folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The platform's docs allow closing the descriptor as soon as setDataSource
                // returns.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows on the callback thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError(getString(R.string.audio_service_unable_to_play, item.title));
            return;
        }
        // Screens get the track index, then the now-playing text, then the Preparing state, in
        // that order.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcast(trackChanged);
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textChanged);
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        // A pause during Preparing is ignored, so the track still starts when prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The service ends here only once no screen is bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        playerItem = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that startTrack has already replaced are ignored.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At a track's end the playlist moves on by its order and repeat mode; playback stops where
     * it has no next track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // advance returns false when the playlist has no next track; playback then stops and the
        // notification goes, but the service is not stopped as it is by the stop action.
        if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentItem());
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before releasePlayer clears playerItem.
        String title = playerItem != null ? playerItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.audio_service_unable_to_play, title));
        // Returning true marks the error as handled, so the player doesn't also call onCompletion.
        return true;
    }

    /**
     * Records the state in the playlist, tells the screens and shows it in the notification,
     * which stays while a track is loaded.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            // Each change reposts the notification under the same id; setOnlyAlertOnce keeps the
            // updates from alerting again.
            startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getNowPlayingText())
                    .setContentText(getString(newState == PlaybackState.Paused ? R.string.audio_service_paused : R.string.audio_service_playing))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        }
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT to match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
