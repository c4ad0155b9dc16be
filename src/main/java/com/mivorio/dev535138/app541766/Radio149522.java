/*
 * Presents a radio playlist in a list with play, pause and stop controls, while playback runs in a
 * bound AudioService and per-track download state lives in a bound AudioCacheService. The playlist
 * is either built at once from resource arrays or, when expandable, loaded from a JSON cache or
 * expanded by the Radio149522_PlaylistManager service, which reports back through local
 * broadcasts. onStart binds both services and registers three local receivers, and onStop saves,
 * cancels the cache sync, unbinds and unregisters, so service state and broadcasts reach the
 * screen only between those calls. Playback UI follows AudioService broadcasts plus a one-second
 * position poll, and the context menu drives downloads, track-info dialogs and a permission chain
 * that ends in SetRingtoneService.
 */
package com.mivorio.dev535138.app541766;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Radio149522 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing "material".
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

    /**
     * Background colour for the music controls, stored by onToolbarSwatchReady only when it
     * receives a colour other than -1.
     */
    private int toolbarSwatch;
    /**
     * Last text handed to setTrackTitle, saved as "StatusText"; Stopped broadcasts and
     * stopped-state text changes compare it to the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Reference obtained from the binder in onServiceConnected; it stays set after
     * onServiceDisconnected and onStop and is cleared only in onDestroy, so callers test it for
     * null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between a cache-service connection and either its disconnect or the unbind in onStop;
     * onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Read from the worker thread by CacheSyncTask as well as from UI code.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Radio149522.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager for all three receivers; obtained in onCreate, before onStart needs
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Running cache reconciliation, started on each cache-service connection and cancelled in
     * onStop.
     */
    private Radio149522.CacheSyncTask cacheSyncTask;

    /**
     * Root of the inflated track-info layout, created by onCreateDialog for dialog 2;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Track-info dialog contents; showTrackInfo fills them, onSaveInstanceState stores each under
     * its own key and onCreate restores them, so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; null when no fetch is
     * pending. Restoring a non-null one makes onCreate ask the cache load for a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch task in flight; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that isNewBadUrl compares against; a live stream with this URL skips the metadata fetch.
     * Saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * Whether the resource arrays describe a playlist the playlist manager must expand; decides
     * between building the list directly and going through load, expand and save.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are available; true only
     * on a fresh create not launched from a notification.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshSpin runs before the options menu exists; onCreateOptionsMenu then
     * starts the spin and the flag is cleared.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be visible; cleared by that dialog's click and
     * cancel listeners.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private PlaylistLoadTask pendingAction;

    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;
    /**
     * -1 until onCreate stores AppInfo.getAppNameResId there; share texts pass it to
     * AppInfo.getAppName when nothing else describes the track.
     */
    int themeColor = -1;
    /**
     * Pending set-as operation (1 ringtone, 2 notification, 3 alarm) and the track index it
     * targets, held across the explanation dialog, the system permission prompt and the
     * write-settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPlayerType = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * Defaults until applyToolbarColor replaces them with theme or swatch colours.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set before the connection arrives, so a second onStart does not bind again
     * while one is pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * With these initial values only sharing is on, so onCreateContextMenu offers track info and
     * share; the other entries need their flag, and the ringtone entry also a telephony radio.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink step applies; flipped on each step.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so work posted to it from fetch
     * callbacks runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 when absent or when the
     * activity is recreated from saved state.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService; on connect they settle which playlist object the service
     * and the list share before any autoplay decision.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes through the binder's serviceRef; each following use checks the
            // result for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redraws time, title and buttons now that the service can be queried.
            updatePlaybackUi();

            // Resumes the paused-time blink if the service was already paused on this playlist
            // when the activity bound.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // The service holds no tracks yet, so it takes this playlist without starting it.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // A track index from the launching intent wins over the default autoplay of track
                // 0. Both flags are cleared, so a later reconnect does not start playback again.
                // As in refreshTrackList, it starts only when the service is stopped, or paused on
                // another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Stores the service, points it at its cache files, then starts a reconciliation pass; the
        // task is created after cacheService is set because doInBackground reads it through the
        // activity.
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.setActiveFile("audio_cache.dat");
            cacheService.requestLoad("Radio149522_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio149522.this;
            cacheSyncTask.execute();
        }

        @Override public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Drops pendingAction together with the connection.
            pendingAction = null;
        }
    };

    // Toggles the current time text to make it blink while paused.
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {

        // Each run flips the time text between visible and invisible; BlinkTimer decides when runs
        // happen.
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once and reposts itself after 1000 ms only while isPlaying() is
     * true, so polling ends by itself when playback pauses or stops. A position of -1 means none
     * is known and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item: the title, then artist, album and year in parentheses as
     * far as present, then the URI for remote items, all passed through the listening_to string.
     * Title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)"; with no
     * title the URI alone is used, and a null item or one without title and URI gives an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist, album = item.album, year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            result = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                result += " (";
                if (hasArtist) {
                    result += artist;
                    if (hasAlbum) {
                        result += ", " + album;
                    }
                    if (hasYear) {
                        result += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    result += album;
                    if (hasYear) {
                        result += ", " + year;
                    }
                }
                else if (hasYear) {
                    result += year;
                }
                result += ")";
            }
            // Remote items get their URI after a space, e.g. "Song (Band)", a space, then the URI.
            if (item.isRemote()) {
                if (result.length() > 0) {
                    result += " ";
                }
                result += item.uri;
            }
        }
        else if (item == null || item.uri == null || item.uri.length() <= 0) {
            result = "";
        }
        else {
            result = item.uri;
        }
        return getString(R.string.listening_to, result);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and with what the service is playing, then has the list redrawn if any entry changed. It
     * reads the activity's playlist and services from the worker thread and checks isCancelled()
     * per item, so the cancel in onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio149522 activity;

        /**
         * Returns Boolean true when at least one entry was changed; with no playlist or no cache
         * service nothing is touched and false is returned.
         */
        @Override protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // "connected" holds general connectivity: queued downloads need only
                // isConnected(). Retained and downloaded entries are kept while the file exists.
                boolean connected = NetworkState.isConnected();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // When the service plays another playlist the comparison item is
                    // AudioItem.empty(); isCurrent is only used together with playingThis, so its
                    // value does not matter then.
                    boolean playingThis = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A retained entry loses its retained flag once its file is gone.
                                if (cacheItem.retained) {
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemRetained(url, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canPlay = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (canPlay) {
                                        activity.cacheService.setItemRetained(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading only with connectivity, and
                                // only for downloadable items that are not live streams.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !isCurrent) {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left as
                            // is and no change is counted.
                            if (playingThis && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.retained) {
                                    boolean canRetain = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (canRetain) {
                                        continue;
                                    }
                                    activity.cacheService.setItemRetained(url, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canPlay = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (canPlay) {
                                        activity.cacheService.setItemRetained(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(modified);
        }

        @Override protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; redraws all rows only when the pass finished uncancelled and
         * changed something.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled()) {
                if (modified && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace the activity's
     * playlist and are handed to the service; a failed load falls back to expansion; the end or
     * failure of an expansion stops the refresh spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio149522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or the same one as this screen.
                boolean firstLoad = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF, while the playback order comes from getPlaylistMode
                // while the old playlist is still in the field, so a shuffle choice survives the
                // reload.
                Playlist.RepeatMode rmode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder pmode = getPlaylistMode();

                Playlist currentPlaylist = Radio149522_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.playbackOrder = pmode;
                    // Order matters: the service adopts the new list first, refreshTrackList may
                    // then autoplay on it, and the loaded list is saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistToFile();

                    // When the service was on this playlist, or on none, it is given the new
                    // instance again after the sync.
                    if (firstLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Restores buttons, time and blinking for a service already paused on this
                    // playlist.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev535138.app541766.Radio149522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached list, so the list is expanded from the resource arrays instead;
                // that also starts the refresh spin.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev535138.app541766.Radio149522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save, which the expansion request already
                // asked for; the spin stops even when no playlist came back.
                boolean firstLoad = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rmode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder pmode = getPlaylistMode();

                Playlist currentPlaylist = Radio149522_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.playbackOrder = pmode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    if (firstLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpin();
            }
            else if ("com.mivorio.dev535138.app541766.Radio149522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev535138.app541766.Radio149522.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; Enum.valueOf throws
                // IllegalArgumentException for any other string. Only an expansion error needs
                // action here, stopping the spin.
                String message = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshSpin();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but returns at once unless the service's
     * playlist is this screen's playlist, so playback of another list leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);

                // A missing state extra makes Enum.valueOf throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // A new track is loading: title from the service, pause shown, blinking stopped
                // and time reset to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkRunnable != null && currentTimeView != null) {
                        blinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    // The seek bar is looked up again because onStop drops the reference.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkRunnable != null && currentTimeView != null) {
                        blinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked unless it already shows the no_track message, which is
                    // kept.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // updatePlaybackUi also restarts the one-second position poll.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkRunnable != null && currentTimeView != null) {
                        blinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws all rows so each row's playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; both branches show it as time, only the first
                // also moves the seek bar.
                int pos = 0;
                if (seekBar != null) {
                    pos = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    pos = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track message. Non-empty text while the service is
                // stopped is replaced by "" unless the title shows no_track; e.g. stopped with
                // title "Song" and new text "Other" gives an empty title.
                String text = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                // Service errors replace the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Layout hook for MivorioActivity; sets audio_main as the content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the screen and decides where the playlist comes from. Saved state restores dialog and
     * refresh flags first, the launching intent then sets autoplay, and last the playlist is
     * either awaited from a busy playlist manager, requested from its cache, or built at once from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio149522_activity_title);

        // The stub is swapped for the radio controls; with NO_ID as inflated id the inflated view
        // keeps the id from its own layout. A null result hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not yet known; missing buttons are tolerated here and in
        // updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }
        // True when the activity is recreated with the info dialog open or a fetch pending; the
        // cache load below then asks for a maximum age of 0.
        boolean needAlert = false;
        if (savedInstanceState != null) {
            boolean isShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingInfo;
            needAlert = isShowingInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needAlert = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intentLaunchers = getIntent();
        if (intentLaunchers != null) {
            // Read only on a fresh create, so recreating the activity after rotation does not
            // restart the chosen track.
            autoPlayTrack = savedInstanceState == null ? intentLaunchers.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intentLaunchers.getBooleanExtra("fromNotification", false);
        }
        // Launches from the notification and recreations do not autoplay.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // The manager is already working, so no new request is sent; the result arrives through
        // PlaylistManagerReceiver once onStart registers it, and the spinner starts only when
        // expansion is in progress.
        if (Radio149522_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio149522_track_types, R.array.Radio149522_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio149522_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio149522_track_types, R.array.Radio149522_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 0 while the info dialog is shown or pending, otherwise 86400000 ms, which is 24
                // hours.
                long age = showingTrackInfo || needAlert ? 0L : 86400000L;
                loadPlaylistFromCache(age);
            }
            else {
                // Non-expandable lists are built synchronously from the resource arrays, with
                // repeat OFF and the id set to the class name, the same id refreshPlaylist gives
                // its builder.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio149522/radio_playlist_541766_535138_149522";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio149522_track_files,
                        R.array.Radio149522_track_titles, R.array.Radio149522_track_descriptions,
                        R.array.Radio149522_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playbackOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Content ad loaded into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, contentLayout);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Storage step of the set-as chain. Records the operation and track index, then, if storage
     * access is missing, asks for it either after an explanation dialog or directly, using the
     * operation as request code so onRequestPermissionsResult can finish the job. With access
     * already granted it calls setAsRingtone at once and clears the pending values.
     */
    private void requestStorageThenSetAs(int operation, int index) {
        pendingRequestCode = operation;
        pendingPlayerType = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingPlayerType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the stored operation, 1 to 3, matching the cases
                            // in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(Radio149522.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingPlayerType = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPlayerType = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        operation);
            }
        }
        else {
            // Operations 1, 2 and 3 map to the ringtone, notification and alarm types; any other
            // value does nothing but still clears the pending values.
            switch (operation) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingPlayerType = -1;
        }
    }

    /**
     * First step of the set-as chain when system settings cannot be written: explains, then opens
     * the system write-settings screen for this app with request code 50. onActivityResult reads
     * the pending values kept here, so declining or cancelling clears them.
     */
    private void requestWriteSettingsThenSetAs(int operation, int index) {
        pendingRequestCode = operation;
        pendingPlayerType = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingPlayerType = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intentSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI selects which app's entry the settings screen opens.
                    intentSettings.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                    startActivityForResult(intentSettings, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingPlayerType = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPlayerType = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Shows the explanation with the given message; the same click listener is passed twice and
     * its switch tells the buttons apart by the which argument, while the cancel listener covers a
     * dismissed dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message)
            .a(listener)
            .b(listener)
            .a(cancelListener)
            .b()
            .show();
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing maxAgeMillis as the age
     * limit; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149522.PlaylistManager.action.LOAD", null, this, Radio149522_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149522_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Always returns "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String getEventName() {
        String className = "Radio";
        return className.toLowerCase() + "_event";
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
        // Delegates to the shared checker with the key "material".
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149522_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Starts a fresh expansion from the resource arrays. A bare playlist with this screen's path,
     * order and id is set as the manager's current list before the service starts, and the array
     * ids travel as extras; the expanded list is saved to the same JSON file and reported as
     * PLAYLIST_EXPANDED. The spinner starts right away and stops on that broadcast or an expansion
     * error.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149522.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio149522_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio149522/radio_playlist_541766_535138_149522";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio149522_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149522_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149522_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149522_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149522_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149522_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. The scroll
     * position saved under "listIndex" by savePlaybackState is restored here. Pending autoplay
     * runs only when the service is stopped, or when it is paused on a different playlist.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio149522);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Per-activity preferences; "listIndex" defaults to 0, the top of the list.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int position = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Autoplay runs once: the track branch also clears autoPlayOnStart, and with neither
        // request pending the method returns. E.g. autoPlayTrack 4 with the service stopped plays
        // track 4, after which both requests are cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Preferences file holding the chosen playback order under "PLAYLIST_MODE" and the repeat mode
     * under "REPEAT_MODE".
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the order to this screen's playlist and to the service's playlist, which may be the
     * same object, stores it, and shows message when it is not empty.
     */
    private void setPlaylistMode(final Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.playbackOrder = mode;
        }
        SharedPreferences pref = getPlayerPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously before returning.
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode and to the local playlist, then is stored;
     * message is shown when not empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences pref = getPlayerPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Order comes from this screen's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.playbackOrder;
            }
            else if (audioService != null) {
                result = audioService.getPlaybackOrder();
            }
            else {
                result = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row under "listIndex" for refreshTrackList to scroll back to,
     * plus the playlist's playback state and current index. Without a layout manager nothing is
     * saved.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int posn = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, e.g. a single row taller than the list; the top is
            // stored instead.
            if (posn == -1) {
                posn = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", posn);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * For expandable playlists only, picks the next step from the manager's last status: an
     * expanded list is expanded again, a saved one is reloaded with a 24-hour age limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio149522_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Syncs time, title and buttons with the service, but only while the service holds this
     * screen's playlist. The title is taken from the service only when trackTitleView is null,
     * which playTrack and onStop arrange, and the one-second poll is started when the service is
     * playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Only tells whether the service holds this screen's playlist; the service may be stopped or
     * paused.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A true argument still counts only if the service is on this playlist; play and pause are
     * then shown exclusively, pause while playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlaylistPlaying();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks a configuration-change recreation; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The info scroll offset is written only while the dialog
     * is visible; onCreate falls back to 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService unless already bound or binding, and registers the
     * three local receivers, each only if not already registered. Binding completes later, so the
     * closing UI sync matters only when audioService is still set from earlier; otherwise
     * onServiceConnected does it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            // The service is started with player type 3, the same value assigned to its playerType
            // elsewhere.
            serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149522.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio149522_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // cancel(true) lets the sync loop's isCancelled() checks end it and keeps onPostExecute
        // from running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling the views makes the next use look them up again; a null trackTitleView also
        // makes updatePlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    /**
     * Negative positions are ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(int track) {
        if (track < 0) {
            return;
        }

        playTrack(track);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the track index and group ids the action, which onContextItemSelected reads
     * back. Invalid indexes get no entries; the track-info entry needs an item, and the ringtone
     * entry also needs a telephony radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int track) {
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int posn = item.getItemId();
        // -1 is not a track index, so the base class handles it.
        if (posn == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id tells which context menu action was chosen, the item id is the track index.
        switch (item.getGroupId()) {
        // If system settings are writable the chain goes straight to the storage step, otherwise
        // it starts with the write-settings screen; either way it ends in setAsRingtone. Groups 2
        // and 3 do the same for notification and alarm sounds.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSetAs(1, posn);
                }
                else {
                    requestWriteSettingsThenSetAs(1, posn);
                }
            }
            return true;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSetAs(2, posn);
                }
                else {
                    requestWriteSettingsThenSetAs(2, posn);
                }
            }
            return true;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSetAs(3, posn);
                }
                else {
                    requestWriteSettingsThenSetAs(3, posn);
                }
            }
            return true;
        case 4:
            // Shares the item's description from buildNowPlayingText as plain text, or shows an
            // error toast when there is no playlist or no item.
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(posn);
                    if (track != null) {
                        String title = buildNowPlayingText(track);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            return true;
        // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts the
        // fetch.
        case 6:
            if (playlist != null) {
                AudioItem track = playlist.getItem(posn);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        // Download then play: a PLAY intent for this track is wrapped in a PendingIntent together
        // with a second PendingIntent that reloads the saved playlist, and handed to the cache
        // service, directly when bound or through a DOWNLOAD start intent. Each PendingIntent
        // takes a fresh request code from RequestCodes.next() so they stay distinct.
        case 11:
            if (playlist != null) {
                AudioItem track = playlist.getItem(posn);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    final int downloadedRequestCode = RequestCodes.next();
                    final Playlist downloadPlaylist = playlist;
                    final String downloadTitle = track.title;

                    Intent localIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
                    localIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", posn);
                    localIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    if (downloadPlaylist != null) {
                        localIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", downloadPlaylist.id);
                    }
                    localIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149522_PlaylistManager.getActionPrefix());
                    if (downloadTitle != null && !downloadTitle.isEmpty()) {
                        localIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", downloadTitle);
                    }

                    Intent loadPlaylistIntent = Radio149522_PlaylistManager.createLoadIntent(this, "Radio149522_playlist.json");
                    localIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, downloadedRequestCode, localIntent, 0);
                    if (pendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(track.uri, false, true, pendingIntent);
                        }
                        else {
                            localIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            localIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
                            localIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                            localIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(localIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
        // Download only, without autoplay, through the bound service or a DOWNLOAD start intent.
        case 12:
            if (playlist != null) {
                AudioItem track = playlist.getItem(posn);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(track.uri);
                    }
                    else {
                        Intent localIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        localIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
                        localIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                        startService(localIntent);
                    }
                }
            }
            return true;
        case 13:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && cacheService != null) {
                AudioItem track = playlist.getItem(posn);
                if (track != null) {
                    cacheService.cancelDownload(track.uri);
                }
            }
            return true;
        case 14:
        case 15:
            playTrack(posn);

            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause acts only on the row that is the current track of the playlist the service is
        // playing.
        case 16:
            if (audioService != null && playlist != null) {
                boolean isPlaylistPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isPlaylistPlayer && playlist.isCurrentIndex(posn)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent localIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(localIntent);
                }
            }
            return true;
        // Stop, with the same current-row condition.
        case 17:
            if (audioService != null && playlist != null) {
                boolean isPlaylistPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isPlaylistPlayer && playlist.isCurrentIndex(posn)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(localIntent);
                }
            }
            return true;
        // Resets saved progress to 0. The current row of the playing list also has its playback
        // reset; other rows need the cache service. The list is redrawn only if something was
        // reset.
        case 18:
            if (audioService != null && playlist != null) {
                boolean reset;
                boolean isPlaylistPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isPlaylistPlayer && playlist.isCurrentIndex(posn)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();

                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(posn), 0);
                    }
                    reset = true;
                }
                else {
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(posn), 0);
                        reset = true;
                    }
                    else {
                        reset = false;
                    }
                }
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        // Deletes the cached file for the row's URI, directly or through a DELETE start intent.
        case 19:
            if (playlist != null) {
                AudioItem track = playlist.getItem(posn);
                if (track != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(track.uri);
                    }
                    else {
                        Intent localIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        localIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
                        startService(localIntent);
                    }
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Last step of the set-as chain. Checks, in order, that external storage is mounted, a
     * playlist exists, the index gives an item, the item is not a live stream, and for ringtones
     * that the device has telephony; each failed check shows its toast and stops. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Label for the three RingtoneManager types used here; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Moves this playlist's current index first, even without a service, then, when the adapter
     * has an item at index and the service is set, hands the playlist to the service and starts
     * PLAY with TRACK_INDEX. If the service is not bound it is bound with the same intent and the
     * UI waits for onServiceConnected; otherwise the UI is updated now.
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
            // Makes the next updatePlaybackUi fetch the new title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state carries the latest
     * text.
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

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Makes the service adopt the reloaded playlist, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // A current index is carried over only when the service's list differs from this
                // screen's list but is the same playlist; another playlist returns without handing
                // over. The service's index is kept if it still names the service's current item,
                // otherwise that item is looked up in the new list by item and then by URI.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int pos = svcPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(svcPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes over the service's playback state before the service adopts
                // it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the service gives for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Writing system settings needs a runtime grant only from API 23; older versions count as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as having
     * phone service.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * The list to save is passed as the manager's current playlist before the service starts; the
     * resulting PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149522.PlaylistManager.action.SAVE", null, this, Radio149522_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149522_playlist.json");
        Radio149522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the refresh spinner on the menu item if the menu exists; otherwise leaves a request
     * for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // The menu is not created yet; start spinning once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the spinner and drops any request still waiting for the menu.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True for a non-null URL other than lastBadUrl; a null URL counts as not new.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Callback target of the info fetches, which may run off the UI thread. It clears the fetch
     * state at once and posts the dialog work to handler, where the progress dialog is removed,
     * the info fields are filled and dialog 2 is shown for onPrepareDialog to fill.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        final AudioItem i = item;
        final ShoutcastInfo info = shoutcastInfo;
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    // Stream metadata, unless null or the ShoutcastInfo.empty() instance, adds the
                    // current song to the title plus a status block; e.g. title "Station" and song
                    // "Tune" give "Station", a blank line, then "Tune". An empty song title leaves
                    // just "Station".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        String title = description.length() > 0 ? i.title + newline + newline + description : i.title;
                        trackInfoTitle = title;
                        StringBuilder statusText = new StringBuilder();
                        statusText.append(getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        statusText.append(newline);
                        statusText.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        statusText.append(newline);
                        statusText.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        statusText.append(newline);
                        statusText.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));
                        statusText.append(newline);
                        statusText.append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        trackInfoShoutcast = statusText.toString();
                    }
                    else {
                        trackInfoTitle = i.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so their sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = i.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(i.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, each of the five sections hidden with its
     * heading and line when its text is empty. Dialog 3 is the progress dialog, and preparing it
     * starts the fetch for pendingTrackInfoItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String message = trackInfoTitle;
                    // An empty title shows the track_has_no_title text instead.
                    if (message == null || message.length() <= 0) {
                        message = getString(R.string.track_has_no_title);
                    }
                    tv.setText(message);
                }
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                View heading, line;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after layout, restoring the offset
                            // saved in onSaveInstanceState, or 0 for a new dialog.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        case 3:
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;

                // Live streams are queried only when their URL differs from lastBadUrl; otherwise
                // the dialog opens at once without stream details.
                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio149522$15(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new Radio149522$16(this, item);
                    // Asset tracks are opened with AssetManager.openFd, prefixed by the playlist
                    // folder when it is set; e.g. folder "radio" and URI "a.mp3" open
                    // "radio/a.mp3". An IOException clears the fetch state and posts a runnable
                    // for the item instead.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);

                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio149522$17(this, item));
                            }
                        }
                    }
                    else {
                        // Other tracks are read from their URI in the background.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // No pending item, so the progress dialog is removed; posting defers removal until
                // this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Dialog 2 wraps a freshly inflated track-info view, kept in trackInfoView, with listeners
     * that clear showingTrackInfo on click or cancel. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the fetch.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {

        case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        @Override public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).a(new DialogInterface.OnCancelListener() {

                        @Override public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).b();
        }
        case 3: {
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling while a fetch runs stops it and forgets the item; with no fetch
                    // running the listener does nothing further.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });

            return dlg;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Empty or null messages are ignored.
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
     * Saves scroll position and playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    /**
     * Share stays as an always-visible action when enabled, and refresh stays only when
     * needRefresh is set. A spinner requested before the menu existed starts here now that
     * refreshMenuItem is known.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled items return true; others, including both shuffle items, which leave handled false,
     * go on to the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.refresh: {
            // Scroll position is saved first because refreshTrackList restores it once the new
            // list arrives.
            savePlaybackState();
            refreshPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
            break;

        case R.id.share: {
            // With a service track the text is the now-playing line in listening_to, plus the URI
            // for remote items; e.g. "Tune" from a remote stream gives the formatted line, a space
            // and the URI. Otherwise the current playlist item is described, and as a last resort
            // the app name is used.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, track);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item2.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        }
            break;

        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
            break;

        case R.id.shuffle_mode_on: {
            setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
        }
            break;

        case R.id.shuffle_mode_off: {
            setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        }
            break;

        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
            break;

        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
            break;

        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
            break;

        case R.id.stop: {
            if (audioService != null) {
                Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(localIntent);
            }
            handled = true;
        }
            break;

        default:
            break;
        }
        if (handled) {
            return true;
        }
        else if (super.onOptionsItemSelected(item)) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the set-as operations; a grant calls setAsRingtone with the stored
     * track index. An empty result array, as for an interrupted request, does nothing. Pending
     * values are cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPlayerType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPlayerType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPlayerType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingPlayerType = -1;
    }

    /**
     * Stops the info fetch and the blink before the activity goes, and drops the service
     * reference.
     */
    @Override protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Play hands this screen's playlist to the service and starts PLAY at its current index, or 0
     * without a playlist. Previous and next go to the service while it holds this playlist,
     * otherwise they only move the local cursor and redraw. Shuffle toggles the order, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
     */
    @Override
    public void onClick(View control) {
        if (control != null) {
            int id = control.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    localIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    localIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    startService(localIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent localIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(localIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(localIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent localIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(localIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent localIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(localIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode rmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rmode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Colours the controls background with the swatch when one is given, then applies the swatch
     * text colour; -1 falls back to the theme.
     */
    @Override protected void onToolbarSwatchReady(int color, int swatchTextColor) {
        if (color != -1) {
            toolbarSwatch = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    /**
     * -1 takes the text colour from the toolbar theme; if no theme is set, the previous textColor
     * remains. That colour tints play, pause, stop, title and time, and a secondary colour derived
     * from it is stored in toolbarTextColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeStyle));
                textColor = color;
            }
        }
        else {
            textColor = color;
        }

        toolbarTextColor = textColor;
        int themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeStyle), textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Return from the write-settings screen opened with code 50. The result code is not used;
     * canWriteSettings() decides between continuing with the storage step for the stored operation
     * and track, and clearing them.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                int operation = pendingRequestCode;
                int playerType = pendingPlayerType;
                if (operation != -1 && playerType != -1) {
                    requestStorageThenSetAs(operation, playerType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPlayerType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }
}
