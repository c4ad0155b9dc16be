/*
 * An Android activity that shows one radio playlist in a RecyclerView and drives playback through
 * a bound AudioService, while a bound AudioCacheService tracks downloaded copies of tracks.
 * onStart binds both services and registers three local broadcast receivers; onStop saves the
 * playlist when it is expandable, cancels the cache sync task, unbinds the services and
 * unregisters the receivers. The playlist is either built directly from resource arrays in
 * onCreate or loaded and expanded by Radio149603_PlaylistManager, which answers through
 * PlaylistManagerReceiver; each result is handed to the service by applyPlaylist and shown by
 * refreshList. Service broadcasts drive the play and pause buttons, seek bar, time text and title,
 * and they only take effect when isCurrentPlaylist reports that the service holds the playlist
 * shown here. The context menu sets ringtones after a chain of permission checks, shares text,
 * fetches track info into dialogs 3 and 2, and starts or cancels cache downloads.
 */
package com.mivorio.dev535138.app541766;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshList, so taps and long presses on rows come back to
 * onItemClick and onCreateContextMenu here.
 */
public class Radio149603 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds -1 until onCreate resolves it with AppInfo.getAppNameResId. The share paths use it for
     * the fallback text built from the app name.
     */
    int appId = -1;
    private static boolean firstRun = true;
    /**
     * Set once in onCreate from the default display's rotation, when a display is available.
     */
    private int rotation = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false,
     * it removes the item from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Stores the swatch color from onToolbarSwatchReady and paints the controls bar with it. It is
     * only updated when the swatch is not -1.
     */
    private int toolbarColor;
    /**
     * Controls both the share entry that onCreateContextMenu adds and the group 4 branch of
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * Null until playerConnection connects, and set back to null in onDestroy. Callers either
     * check it for null themselves or go through isCurrentPlaylist, which does the check.
     */
    private AudioService audioService;
    /**
     * The last text passed to setTrackTitle, even when no title view was found. It is saved and
     * restored with the instance state. The Stopped and NOW_PLAYING paths compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each control view is looked up by id only while its field is null. onStop nulls
     * trackTitleView and seekBar, so they are looked up again after a restart, and playTrack nulls
     * trackTitleView so that updatePlayerState writes a fresh title.
     */
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean serviceBound = false;

    /**
     * Ignores negative positions such as -1. Any other row goes to playTrack, which starts
     * playback only when the adapter has an item at that index and the service is bound.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the event name by lowercasing the prefix, which gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private SeekBar seekBar;
    /**
     * Toggled on every blink tick, so consecutive runs alternate the time text between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity. showTrackInfo and onPrepareDialog use it
     * to post dialog changes so they run after the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Makes the elapsed-time text flash while playback is paused: startBlinking runs it on Paused,
     * and stopBlinking stops it and forces the text visible again. It does nothing while timeView
     * has not been looked up yet.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The item id of every entry is the row index, so onContextItemSelected can fetch the track
     * again. The group id selects the action: 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. With no playlist or an invalid index, no header or entries are added.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int i) {
        final Playlist playlist = this.playlist;
        if (playlist == null || !playlist.isValidIndex(i)) {
            return;
        }
        final AudioItem audioItem = playlist.getItem(i);
        // A row with an item gets the track title as header plus a track-info entry. A null item
        // only gets the generic title.
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a telephony-capable device as reported by
        // hasPhone; the other sound types need only their flag.
        if (this.ringtoneEnabled && hasPhone()) {
            contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * True on a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected consumes it to auto-play row 0 once, then clears it.
     */
    private boolean startPlayback;

    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests sent to the playlist manager
     * service. The playlist itself is taken from the static
     * Radio149603_PlaylistManager.getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio149603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced. It is true when the service has no
                // playlist or holds the same playlist as the one shown, so a service busy with
                // another playlist does not get the loaded list forced on it.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded lists get repeat OFF and the current playback order. getPlaybackOrder
                // reads it from the old playlist, then the service, then falls back to SEQUENTIAL.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                final Playlist loaded = Radio149603_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Order matters: applyPlaylist carries the service's current track index into
                    // the new object, refreshList rebinds the adapter and may auto-play, and
                    // savePlaylist writes the merged list back to the json file.
                    applyPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerState();
                    // The blink restarts for a service already paused on this playlist, because no
                    // Paused broadcast will arrive to start it.
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no usable saved copy, the list is rebuilt from the
                // resource arrays. The EXPANDED branch below then picks up the result.
                expandPlaylist();
            } else if ("com.mivorio.dev535138.app541766.Radio149603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the LOADED branch, without the save and without a player-state
                // refresh. The EXPAND request already asked the manager to save through
                // SAVE_AFTER_EXPANDING.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                final Playlist expanded = Radio149603_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    applyPlaylist(playlist);
                    refreshList();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not an expanded list was available, so the refresh progress
                // indicator stops in both cases.
                hideRefreshMenu();
            } else if ("com.mivorio.dev535138.app541766.Radio149603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.mivorio.dev535138.app541766.Radio149603.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus constant name; Enum.valueOf throws
                // IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING
                // changes the UI, by stopping the refresh progress.
                final String status = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Obtained in onCreate. All three receivers register on it, so they only get broadcasts sent
     * inside this app process.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Updates the controls from player broadcasts. Every action is dropped unless
     * isCurrentPlaylist holds, so playback of a different playlist never moves this screen's
     * buttons, seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must carry a PlaybackState constant name; Enum.valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // A paused player shows the play button and makes the time text blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // On stop, progress goes back to 0:00. The title is blanked unless it already
                    // shows the no_track text, which stays as is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and zeroes the seek bar and time,
                    // so the UI reflects the request before audio starts. The title comes from the
                    // service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // After any state change the adapter rebinds every row, so row views are redrawn
                // against the new player state. recyclerView is set in onCreate before any
                // receiver is registered.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0. The seek bar moves only if it has been
                    // looked up; the time text updates in either branch.
                    final int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. If the service is stopped and
                // the title is not already no_track, the text is blanked instead. For example,
                // "Song" arriving while stopped with statusText "Song" sets the title to "".
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    s = "";
                }
                setTrackTitle(s);
            } else if (!"com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED falls through with no action. ERROR shows its message in the title
                // slot when one is present.
                String s = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * The list shown on screen. It is replaced by manager results, and in onServiceConnected by
     * the service's own instance, so that both sides then share one object and its current index.
     */
    private Playlist playlist;

    /**
     * The static current playlist has to be set before the SAVE intent is started, because the
     * manager reads the list from there rather than from the intent. The file name matches the one
     * used by loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149603.PlaylistManager.action.SAVE", null, this, Radio149603_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149603_playlist.json");
        Radio149603_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Sends the manager a playlist shell built by the expander together with the resource ids of
     * the track files, titles, descriptions and types. SAVE_AFTER_EXPANDING makes the manager
     * store the result under the same json name. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149603.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio149603_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio149603/radio_playlist_541766_535138_149603";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.playbackOrder = getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        // The shell is stored statically before the service starts, because the manager reads it
        // from there.
        Radio149603_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149603_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149603_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149603_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149603_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149603_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows refresh progress right away, or marks it pending when the menu item does not exist
        // yet.
        this.updateRefreshMenu();
    }

    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Created and started on each cache service connection, and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * These fields hold what dialog 2 displays. fillTrackInfo fills them, onPrepareDialog reads
     * them, and they round-trip through the saved instance state so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. While it is non-null a lookup is pending; onCreate
     * treats a restored value as an in-flight lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup. Cancelling dialog 3 or destroying the activity cancels it and
     * clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI by isNewUrl: equal values skip a new stream lookup in
     * onPrepareDialog. It is saved under "LastBad7Html". The field is volatile, so a write made on
     * one thread is visible to readers on another.
     */
    volatile String lastHtml;

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Has to be assigned before execute, because doInBackground reads the playlist, services
         * and helper methods through it; cacheConnection sets it right after construction.
         */
        Radio149603 owner;

        /**
         * Returns a Boolean that is true when any cache entry's state or retained flag was
         * written. The loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                // Queued entries start downloading only while NetworkState reports a connection.
                final boolean autoDownload = NetworkState.isConnected();
                final AudioService audioService = this.owner.audioService;
                if (audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // current item, and samePlaylist also guards every play-state write below.
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrent = track.isSameAs(currentItem);
                            // Only tracks that already have a cache entry get their flags and
                            // state reconciled; tracks without one are skipped.
                            if (this.owner.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                // A cached flag survives only while the cache file still exists.
                                if (cacheItem.retained) {
                                    if (!this.owner.cacheFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.owner.cacheFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Reads the state from the CacheItem fetched above, before the
                                // writes made in this iteration.
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued track is downloaded only when it is downloadable and
                                // not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // service's current one in this playlist is reset to STOPPED.
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, or PAUSED while it is paused. In any other player state the
                            // continue leaves the entry as it is and does not set changed.
                            if (samePlaylist && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the retained and downloaded reconciliation runs:
                    // there are no downloads and no play-state marks.
                    final int size = playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem track = playlist.getItem(j);
                        if (track != null) {
                            final String uri = track.uri;
                            if (this.owner.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                // A retained entry whose file still exists needs no write; if the
                                // file is gone, the flag is cleared and that counts as a change.
                                if (cacheItem.retained) {
                                    if (this.owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemRetained(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.owner.cacheFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                final AudioCacheService audioCacheService = this.owner.audioCacheService;
            }
            // AsyncTask is used raw here, so the flag is boxed into an Object for onPostExecute to
            // cast back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. The adapter rebinds only when something changed and the task was
         * not cancelled meanwhile.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Set when a bind request goes out and cleared in onStop, so onStart does not bind a second
     * time while a connection is pending.
     */
    private boolean serviceBinding = false;

    /**
     * On connect, it stores the service, refreshes the controls, reconciles the playlists and then
     * runs the one-shot auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The service instance is taken from the binder's serviceRef; the null checks that
            // follow allow for the result being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerState();
            if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty list that is the same playlist, the screen
            // adopts the service's object and rebinds the adapter to it. If the service has no
            // list or an empty one, it is given this screen's list. A different non-empty list is
            // left in the service.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack from the launch intent wins over startPlayback. Both
                // are cleared so playback starts only once per launch. As in refreshList, it runs
                // only when the service is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this same playlist gives false, so an earlier pause
                // is not overridden. A service paused on another playlist, or a stopped one, gives
                // true.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                    return;
                }
                if (startPlayback) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect, it sets the active file, asks the service to load this activity's cache file,
     * then starts a CacheSyncTask to reconcile entries against files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Radio149603.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio149603.this.cacheBound = true;
            Radio149603.this.audioCacheService.setActiveFile("audio_cache.dat");
            Radio149603.this.audioCacheService.requestLoad("Radio149603_cache.dat");
            Radio149603.this.cacheSyncTask = new CacheSyncTask();
            Radio149603.this.cacheSyncTask.owner = Radio149603.this;
            Radio149603.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only flags are reset here; audioCacheService keeps its value.
            Radio149603.this.cacheBound = false;
            Radio149603.this.playlistLoadTask = null;
        }
    };

    /**
     * Polls the player once a second and re-posts itself only while isPlaying holds, so polling
     * ends by itself on pause or stop. A position of -1 shows 0:00, and ProgressBar.setProgress
     * clamps the -1 to the bar's minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int position;
            if (Radio149603.this.audioService != null) {
                if (Radio149603.this.seekBar != null) {
                    position = Radio149603.this.audioService.getPosition();
                    if (position != -1) {
                        Radio149603.this.seekBar.setProgress(position);
                        Radio149603.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio149603.this.seekBar.setProgress(position);
                        Radio149603.this.setTimeText("0:00");
                    }
                    // The seek bar posts the next tick when it exists; otherwise timeView posts
                    // it.
                    if (Radio149603.this.audioService.isPlaying()) Radio149603.this.seekBar.postDelayed(Radio149603.this.progressRunnable, 1000L);
                } else {
                    position = Radio149603.this.audioService.getPosition();
                    if (position != -1) {
                        Radio149603.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio149603.this.setTimeText("0:00");
                    }
                    if (Radio149603.this.audioService.isPlaying()) Radio149603.this.timeView.postDelayed(Radio149603.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text: the title followed by any of artist, album and year in parentheses joined
     * by ", ", with the URI appended for remote items. For example, title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". Without a title, the URI alone is used. The
     * result is always wrapped in the listening_to string.
     */
    private String describeItem(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail exists; a bare title
                // stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        final String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    text = details + ")";
                }
                // Remote items get a space and then their URI after the text, for example "Song
                // (A, 1999)" followed by the stream URI.
                s = audioItem.isRemote() ? (text.length() > 0 ? text + " " : text) + audioItem.uri : text;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each control id maps to one service intent or one local change. Play, pause and stop do
     * nothing until the service is bound.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands this playlist to the service first, then sends its play action with the
        // playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int c;
                if (this.playlist != null) {
                    c = this.playlist.getCurrentIndex();
                }
                else {
                    c = 0;
                }
                intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", c);
                intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves back a track. Otherwise only
            // the local current index moves and the rows redraw, without starting playback.
            if (this.isCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (this.isCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two orders. The toast text states the new mode, and
            // setPlaybackOrder persists it.
            if (this.getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                this.setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True when the resource arrays describe a list the manager can expand. It decides whether
     * onCreate loads or builds the list, whether onRestart re-syncs, and whether onStop saves.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the refresh menu item existed, so onCreateOptionsMenu
     * can replay it. It is also saved in the instance state.
     */
    private boolean refreshProgress;
    boolean showingTrackInfo;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * These three flags gate the matching context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Remembers a ringtone request across the write-settings screen or the storage permission
     * prompt; -1 means none is pending. Every outcome path resets both fields.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Row number from the launch intent's AutoPlayTrack extra, read only on a fresh creation; -1
     * means none. It is consumed once by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Colors used by applyToolbarColors for the icon tints and text.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * One Toast is reused, so a new message replaces the visible text instead of queueing another
     * toast.
     */
    private Toast toast = null;

    /**
     * The steps follow a fixed order: the control stub is inflated before the buttons are looked
     * up, and the RecyclerView and its layout manager exist before any path reaches refreshList.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio149603_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file.
            viewStub.setInflatedId(-1);
            // The stub is hidden (8 is View.GONE) if inflation yields no view.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appId == -1) {
            this.appId = AppInfo.getAppNameResId(this);
        }
        boolean b2;
        // b2 records whether a track-info lookup was in flight when the instance state was saved.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            b2 = (this.trackInfoItem != null);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A saved status text is shown again right away, before any service broadcast arrives.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            b2 = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honored only on the first creation, so recreation after rotation
            // does not replay it.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Auto-play is only armed for a fresh launch that did not come from the notification.
        this.startPlayback = bundle == null && !fromNotification;
        // If the manager is idle, an expandable list is loaded from its saved json and an
        // unexpandable one is built synchronously from the resource arrays. If the manager is
        // already busy, no new request is sent; its result reaches PlaylistManagerReceiver once
        // onStart registers it.
        if (!Radio149603_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio149603_track_types, R.array.Radio149603_track_files);
            if (this.playlistExpandable) {
                long n;
                // The saved copy may be up to 86400000 ms (one day) old. While a track-info lookup
                // or dialog is being restored, 0 is passed instead.
                if (!b2 && !this.showingTrackInfo) {
                    n = 86400000L;
                }
                else {
                    n = 0L;
                }
                this.needRefreshAction = true;
                this.loadPlaylist(n);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio149603/radio_playlist_541766_535138_149603";
                final Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio149603_track_files, R.array.Radio149603_track_titles, R.array.Radio149603_track_descriptions, R.array.Radio149603_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.playbackOrder = this.getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshList();
            }
        }
        else {
            // On a first creation during a busy manager only the flags are computed. A running
            // expansion also shows refresh progress.
            if (bundle == null) {
                boolean playlistExpandable = false;
                if (Playlist.isExpandable(this, R.array.Radio149603_track_types, R.array.Radio149603_track_files)) {
                    playlistExpandable = true;
                }
                this.needRefreshAction = playlistExpandable;
                this.playlistExpandable = playlistExpandable;
            }
            if (Radio149603_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is read through the window service's default display, when one is
        // available.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the track info view inflated here; both its button and cancellation clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog, and its lookup is started in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio149603.this.showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Radio149603.this.showingTrackInfo = false;
                    }
                }).b();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog(3) creates it again and onPrepareDialog starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    /**
     * Inflates the radio options menu, then applies the share and refresh rules before handing off
     * to the base class overload.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only when a refresh action is needed; a pending
        // progress request is replayed now that the item exists.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgress) {
                this.updateRefreshMenu();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup, stops the blink timer and drops the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; unhandled ones, and the two shuffle items, go to the base
     * implementation after any local work.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh stores the list scroll position, then rebuilds the playlist through the
            // manager.
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text comes from the service's now-playing text when a track is loaded,
                // plus the URI for remote items. Otherwise it comes from describeItem on the
                // current row.
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    String s2;
                    // For a remote current item the URI follows after a space, or stands alone
                    // when there is no now-playing text.
                    if (currentItem != null && currentItem.isRemote()) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append(s);
                        if (s.length() > 0) {
                            s2 = " ";
                        }
                        else {
                            s2 = "";
                        }
                        sb.append(s2);
                        sb.append(currentItem.uri);
                        s = sb.toString();
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.describeItem(this.playlist.getCurrentItem());
                }
                // With no text at all, the share falls back to listening_to with the app's name.
                String s3 = s;
                if (s.length() == 0) {
                    s3 = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s3);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // These two cases change the order and still return false, so the base class also
            // receives the item.
            case R.id.shuffle_mode_off: {
                this.setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the scroll row and player state, then clears the retaining flag set by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.retaining = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. For dialog 3, preparing the progress dialog is
     * what starts the matching info lookup.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Each section (artist, album, year, stream metadata, description) has its heading,
            // divider line and text shown (0 is VISIBLE) when its value is non-empty, and hidden
            // (8 is GONE) otherwise. fillTrackInfo sets artist, album and year to empty strings,
            // so after a fresh lookup those three sections are hidden.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(8);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(0);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(8);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(0);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(8);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(0);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(8);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(0);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the text;
                            // scrolling earlier would have no content height to apply
                            // trackInfoScrollY against.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio149603.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(8);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
            }
        }
        else if (n == 3) {
            // The lookup depends on the item kind: live streams use StreamInfoTask, assets use
            // AssetInfoTask on an opened file descriptor, and any other item uses RemoteInfoTask
            // on its URI. Each callback finishes through showTrackInfo.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    // If the stream URI equals lastHtml, no new request is made, and the dialog
                    // opens with empty stream metadata.
                    if (this.isNewUrl(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio149603$15(this, trackInfoItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { trackInfoItem.uri });
                        return;
                    }
                    this.showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = trackInfoItem;
                final TrackInfoCallback listener = new Radio149603$16(this, trackInfoItem);
                if (trackInfoItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String path = trackInfoItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // An asset path is prefixed by the playlist folder when one is set, for
                        // example folder "radio" and URI "a.mp3" give "radio/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, the pending state is cleared and the
                        // dialog opens with null info. The work is posted to the handler so it
                        // runs after this preparation returns.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(trackInfoItem, null);
                                }
                            });
                        }
                    }
                    return;
                }
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { trackInfoItem.uri });
                return;
            }
            // With no pending item the progress dialog is removed from a posted runnable, after
            // preparation finishes.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context menu group (1, 2 or 3), and those groups map to ringtone
     * types 1, 2 and 4. A first grant result of 0 is PackageManager.PERMISSION_GRANTED. The
     * pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For an expandable list, this re-syncs with the manager's last status: EXPANDED runs the
     * expansion again, and SAVED reloads the json with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Radio149603_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is taken from the live view only while dialog 2 is showing;
        // otherwise the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binding only happens when there is no bound or pending connection. Receivers are created and
     * registered only when their field is null, and onStop nulls them, so each start registers a
     * fresh set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and the player type extra go with the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev535138.app541766.Radio149603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev535138.app541766.Radio149603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev535138.app541766.Radio149603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev535138.app541766.Radio149603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev535138.app541766.Radio149603.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.updatePlayerState();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * sync task, unbinds both services and unregisters all receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio149603_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these views makes the next setTrackTitle and resetProgress look them up again
        // after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenu();
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged. The second color is always
     * passed on, where -1 means the theme's text color is used.
     */
    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(n2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The item id is the row index, so -1 goes straight to the base class. Group 6 opens track
     * info. Groups 1 to 4 come from onCreateContextMenu. Groups 11 to 19 act on downloads and
     * playback, and groups outside every case go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean listChanged = false;
                menuSwitch: switch (groupId) {
                    // Ringtone, notification and alarm requests check WRITE_SETTINGS first: when
                    // allowed, they go on to the storage permission step; when not, the user is
                    // asked to grant it in system settings.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestSetRingtone(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestSetRingtone(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestSetRingtone(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    // Share builds the text with describeItem for the chosen row. A missing
                    // playlist or item shows an error toast instead of sending anything.
                    case 4:
                        if (shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String s = describeItem(track);
                                    String text = s.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appId)) : s;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            switch (groupId) {
                                // Download-then-play: a PLAY PendingIntent carrying the row,
                                // playlist id, manager prefix and title is handed to the cache
                                // service together with the download request, along with a nested
                                // PendingIntent that reloads the playlist json.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                            // RequestCodes.next gives each PendingIntent its own
                                            // request code, so two intents that differ only in
                                            // extras are not merged into one PendingIntent.
                                            int requestCode = RequestCodes.next();
                                            Playlist currentPlaylist = this.playlist;
                                            String title = track.title;
                                            Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio149603_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio149603_PlaylistManager.createLoadIntent(this,
                                                    "Radio149603_playlist.json");
                                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                // A bound cache service takes the request directly.
                                                // Otherwise the same request is sent as a DOWNLOAD
                                                // intent with AUTOPLAY set to true.
                                                if (audioCacheService != null) {
                                                    audioCacheService.startDownload(track.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
                                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break menuSwitch;
                                // Plain download of a downloadable, non-live track, either
                                // directly or through a DOWNLOAD intent with AUTOPLAY set to
                                // false.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(track.uri);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break menuSwitch;
                                // Cancelling only works with a bound cache service.
                                case 13:
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null) {
                                            audioCacheService.cancelDownload(track.uri);
                                            return true;
                                        }
                                    }
                                    break menuSwitch;
                                // Both groups play the chosen row through playTrack.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause and stop act only when the row is the service's current
                                // track in this same playlist.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break menuSwitch;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break menuSwitch;
                                // Reset progress: when the row is the service's current track,
                                // playback is reset and its cached progress is set to 0. Other
                                // rows only get their cached progress zeroed, which needs the
                                // cache service. The rows redraw after either change.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoPlay(false);
                                            audioService.resetPlayback();
                                            if (audioCacheService != null) {
                                                audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                            }
                                            listChanged = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                            listChanged = true;
                                        }
                                        if (listChanged) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break menuSwitch;
                                // Deletes the cached copy either directly or through a DELETE
                                // intent.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCached(track.uri);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break menuSwitch;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            // Reached when an inner case ends with a plain break, as the play and
                            // download-then-play groups do.
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Track info stores the item and shows dialog 3; onPrepareDialog then starts the
                // lookup.
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149603_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings. If writing is now
     * allowed, a pending ringtone request continues to the storage permission step; otherwise it
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestSetRingtone(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the request first, so the permission result and the rationale dialog can finish it
     * later. With storage permission already granted (0), it maps group 3 to alarm type 4 and sets
     * the sound right away.
     */
    private void requestSetRingtone(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform asks for a rationale, a dialog explains why first; its positive
            // button (-1) requests the permission using the pending type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio149603.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The group number doubles as the permission request code, and
            // onRequestPermissionsResult maps it back.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * The manager replies with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR. maxAge is in
     * milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149603.PlaylistManager.action.LOAD", null,
                this, Radio149603_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149603_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The pending state is cleared at once, and the dialog work is posted to the handler: remove
     * the progress dialog, fill the fields, reset the scroll and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * With stream info, the title gets the current song after a blank line, for example "Station",
     * two separators, then "Song". A status block lists online or offline (status not 0), current
     * and unique listeners, peak, max and bitrate. Otherwise only the item title is used and the
     * metadata stays empty.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the order to both the local list and the service's list, and stores its name under
     * PLAYLIST_MODE. commit writes it synchronously.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode through the service and on the local list, then stores its name under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a two-button dialog in which both buttons share one click listener that tells them
     * apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while this playlist is playing in the
     * service, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    /**
     * False without a bound cache service or with an empty name; the service turns the name into a
     * full path, which is then checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL counts as not new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * The positive button (-1) opens the system screen for this package's write-settings
     * permission with request code 50. Any other button, or cancelling, drops the pending request.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands the playlist to the service, keeping the service's current track when it plays the same playlist.
    private void applyPlaylist(Playlist newPlaylist) {
        // If the service has no list, the new one is handed over without touching its index.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list matches the one shown, index syncing is skipped.
                // Otherwise a list that is not the same playlist is left in the service and the
                // method returns without handing the new one over.
                if (!current.matches((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is searched for in the new list,
                    // first by item and then by URI. Example: playing item at old index 4 and
                    // found at 2 gives setCurrentIndex(2).
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so saveListState records
                // the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty messages are ignored; otherwise the shared Toast's text is replaced and shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means the color is derived from the toolbar theme's text color. If the theme cannot be
     * resolved, primaryColor keeps its previous value. The play, pause and stop icons are tinted
     * with SRC_IN, and the title and time text are colored.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requires mounted external storage, a valid row, a non-live track, and a phone for ringtone
     * type 1. SetRingtoneService receives the item, the playlist folder and the type. Each failing
     * check shows its own toast.
     */
    private void setRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use; text is dropped while the view is missing.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The local index moves even when playback cannot start. Playback starts only when the adapter
     * has an item at the index and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the view makes updatePlayerState write the service's now-playing text as the
            // title.
            trackTitleView = null;
            // If the connection is not currently bound, the play intent is also used to bind
            // again, and onServiceConnected refreshes the UI instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerState();
        }
    }

    /**
     * statusText is stored first, so the text survives in the saved state even when the view is
     * absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps type 1 to ringtone, 2 to notification sound and 4 to alarm sound. Any other value, such
     * as 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The adapter is created on first use and reused afterwards. The scroll position saved under
     * "listIndex" is restored. Auto-play runs only when both a playlist and a service exist, so
     * otherwise startPlayback and autoPlayTrack wait for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149603));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending AutoPlayTrack wins over startPlayback; both use the same stopped, or
        // paused-on-another-list, rule before playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending start, the flags are left as they are and nothing plays.
                if (!startPlayback) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            startPlayback = false;
        }
    }

    /**
     * Playback order and repeat mode are stored in this named preferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", 0);
    }

    /**
     * Precedence: the shown playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Stores the first completely visible row, with -1 (none fully visible) stored as 0. It also
     * stores the playlist's playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service holds the same
     * playlist.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing until timeView exists; otherwise stops the timer and forces the time visible
     * (0).
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(0);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; a phone type of 0 (PHONE_TYPE_NONE)
     * means no telephony.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the menu item present it is passed to MenuItemCompat and nothing stays pending. Without
     * it, refreshProgress records the request so onCreateOptionsMenu replays it.
     */
    private void updateRefreshMenu() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshProgress = pending;
    }

    /**
     * Looks up the seek bar if needed, then zeroes both the bar and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The pending flag is cleared even when no menu item exists.
     */
    private void hideRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        }
        refreshProgress = false;
    }

    /**
     * Acts only for the playlist the service holds. A loaded track shows its position, or 0:00 for
     * -1, and starts the one-second polling while playing. The buttons follow isPlaying either
     * way.
     */
    private void updatePlayerState() {
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only after the view field was cleared (by onStop or
                // playTrack), so a title already on screen is kept.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Starts the timer whose runnable alternates the time text's visibility.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
}
