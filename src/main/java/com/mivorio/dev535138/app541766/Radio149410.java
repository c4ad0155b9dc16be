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

public class Radio149410 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Every service broadcast is ignored unless the service's playlist is this screen's
            // playlist. Without this check, playback started from another screen would drive these
            // controls, the blinking and the list.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                int streamType = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant. A missing
                // extra or an unknown name throws here and stops this receiver.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    case Paused:

                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // stop blinking
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:

                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        // stop blinking
                        stopBlinking();

                        break;
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        // stop blinking
                        stopBlinking();

                        // On Stopped the title is cleared, unless it already shows the no-track
                        // placeholder. In that case it is left as is, so the placeholder survives
                        // a stop.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // already displaying it
                        } else {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;

                }
                // redraw list
                RecyclerView.Adapter adapt = recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop until resetProgress looks it up again, so only the
                // time text is updated then.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track placeholder. If the service is
                // already stopped and the title is something other than the placeholder, the title
                // is blanked instead. This matches what the Stopped state does above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio149410.this.statusText != null && !Radio149410.this.statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs in the background and reconciles the cache service's per-item flags with the network
     * state and the current playback. The activity field must be set before execute. The Boolean
     * result only tells onPostExecute whether the list needs a redraw.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio149410 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is touched and the result is
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean connected = NetworkState.isConnected();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // When the service plays another playlist, an empty item stands in for the
                    // current track. Status updates for the current track below also require
                    // playingThisPlaylist, so no row here is marked as playing.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop re-checks isCancelled so a cancel from onStop ends the scan between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A retained item stays retained only with its file still on disk;
                                // otherwise the flag is cleared. A downloaded, unretained item
                                // becomes retained under the same condition, or is reset to NONE if
                                // it fails. Both outcomes count as a change.
                                if (cacheItem.retained) {
                                    if (!activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Live sources and items that are not downloadable are never
                                    // handed to the download call.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache status mirrors the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. When the service is
                            // neither, continue skips the update and leaves changed as it was.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState status;
                                if (audioService.isPlaying()) {
                                    status = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemRetained(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so the untyped AsyncTask can carry it; onPostExecute casts it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapt = activity.recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            boolean passToService = false;

            if ("com.mivorio.dev535138.app541766.Radio149410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the playlist shown
                // until now. The new list goes to the service only when the service has no
                // playlist or already has this one. This way a load never takes over playback
                // started elsewhere.
                passToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Every load resets repeat to OFF and the order to getShuffleMode, overriding
                // whatever the saved file carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist newPlaylist = Radio149410_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // we've loaded a new version of the playlist from the saved file
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Must run after the field is assigned, because setCurrentPlaylistFromLoad
                    // reads the field as well as its argument.
                    setCurrentPlaylistFromLoad(playlist);

                    updatePlaylistView();

                    // Writes the loaded playlist back with the modes just applied.
                    savePlaylist();

                    if (passToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // Restores the blinking time display when the service is paused on this
                    // playlist.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays;
                // the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev535138.app541766.Radio149410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                passToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist newPlaylist = Radio149410_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    setCurrentPlaylistFromLoad(playlist);

                    updatePlaylistView();

                    if (passToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress is hidden after an expansion whether or not a playlist came
                // back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev535138.app541766.Radio149410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.Radio149410.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; an unknown name throws
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error changes the screen: it ends the refresh
                        // progress. Load and save errors are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    private CacheUpdateTask cacheTask;
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean autoPlayOnStart;
    /**
     * -1 means no track was requested. Any value from 0 up is played once the service and the
     * playlist are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * This may be swapped for the service's own instance in onServiceConnected, so index and mode
     * changes made here also reach the service.
     */
    private Playlist playlist; // the playlist for the view

    private boolean playlistExpandable;
    private boolean refreshNeeded;

    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private String statusText;
    /**
     * Set when refresh progress is requested before the options menu exists. onCreateOptionsMenu
     * consumes it. It is saved with the instance state so it survives rotation.
     */
    private boolean startProgressWhenReady;
    private TextView trackTitleView;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Holds the uri last marked bad; hasNewHtml compares each uri against it before a live stream
     * is queried again. Volatile because it is compared from the dialog path and may be written
     * from elsewhere.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    int trackInfoScrollY;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private static boolean dynamicTheme = true;
    private int initialRotation = -1;
    int themeColor = -1;
    private int toolbarColor;
    private PlaylistLoadTask pendingCacheTask;

    /**
     * Both are -1 when no sound change is pending. They are always set and cleared together: the
     * menu group of the requested action and the track index it applies to.
     */
    private int pendingPermissionType = -1, pendingPermissionIndex = -1;
    /**
     * These three values are used three ways: as context menu group ids, as permission request
     * codes, and as the cases in setSoundWithPermission. Changing one changes all three.
     */
    private static final int RC_SET_RINGTONE = 1;
    private static final int RC_SET_NOTIFICATION = 2;
    private static final int RC_SET_ALARM = 3;
    /**
     * Activity result code for the system write-settings page, kept apart from the permission
     * request codes above.
     */
    private static final int RC_CHANGE_SETTINGS = 50;

    /**
     * Each tick flips the time display between visible and invisible. blinkVisible changes only
     * when the view exists, so the phase does not drift while the view is missing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so it stops on its
     * own after a pause or stop. A position of -1 means the service has none, and the text shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    // This branch posts on currentTimeView, which setTimeText has just looked up.
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service behind a reference that can yield null, which is why
            // the steps below check audioService again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given ours. If it already holds
                // the same playlist, our field and the adapter switch to the service's instance so
                // both share one current index and state. A different playlist in the service is
                // left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service doesn't yet have the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Replace the local playlist with the one the service is now managing
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent takes precedence over plain
                // autoplay. Both are cleared afterwards so a reconnect does not start playback
                // again. As in updatePlaylistView, it starts only when the service is stopped, or
                // paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }


    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The active file is set before the load is requested.
            audioCacheService.setActiveFile("audio_cache.dat");

            // load the cache from the file
            audioCacheService.requestLoad("Radio149410_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Radio149410.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Any pending load task is dropped with the connection.
            pendingCacheTask = null;
        }

    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149410_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        // -1 means no swatch was found. The control bar keeps its background then, and
        // applyThemeColor(-1) falls back to a color derived from the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout ctrlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (ctrlLayout != null) {
                ctrlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(iconColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio149410_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);

            // With NO_ID the inflated root keeps whatever id the radio_controls layout gives it,
            // instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);

            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated controls, so they can only be found after the stub has
        // been inflated above.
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

        // The recycler must exist in audio_main; several methods below use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        boolean showingTrackInfoInitial = false;
        if (savedInstanceState != null) {
            showingTrackInfoInitial = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoInitial;

            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch that was still running counts as showing track info, so the age
            // limit for the playlist load below drops to 0.
            if (pendingTrackInfoItem != null)
                showingTrackInfoInitial = true;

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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // check intent for pending track or station to play automatically
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Plain autoplay applies only to a fresh launch that did not come from the notification.
        // Rotation, restore and notification taps never start track 0. An explicit AutoPlayTrack
        // applies to every fresh launch, a notification tap included.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // If the playlist manager is already loading or expanding, nothing new is started. Its
        // result is picked up by the receiver registered in onStart.
        if (!Radio149410_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio149410_track_types, R.array.Radio149410_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms. While the track-info dialog is up or
                // pending, 0 is passed instead.
                long maxAgeMillis = 24 * 60 * 60 * 1000;  // 24 hours in milliseconds
                if (showingTrackInfo || showingTrackInfoInitial) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // build playlist from files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Key and id must match those in expandPlaylist, so that both code paths build
                // what isSameAs treats as the same playlist.
                expander.path = "Radio149410/radio_playlist_541766_535138_149410";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Radio149410_track_files, R.array.Radio149410_track_titles, R.array.Radio149410_track_descriptions, R.array.Radio149410_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.playbackOrder = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();

                updatePlaylistView();
            }
        } else {
            // Reconnect to the playlist loader/expander
            if (savedInstanceState == null) {
                // Only needed on a fresh start; after a restore these values come from the saved
                // state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio149410_track_types, R.array.Radio149410_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio149410_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            initialRotation = d.getRotation();
        }

        // -1 makes applyThemeColor derive the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, for example from a row without a position, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        String name = getEventName();
        String target = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        AudioItem item;

        // Nothing is added for an invalid index. The item id carries the track index, and the
        // group selects the action in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio;
            // startSetRingtoneService rejects ringtones without one as well.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(RC_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(RC_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(RC_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Radio context menu
        int index = item.getItemId();
        if (index != -1) {
            int menuId = item.getGroupId();
            switch (menuId) {
                case RC_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // From API 23 on, changing system sounds needs the write-settings grant
                        // from the system page. Without it, the dialog path records the pending
                        // action so onActivityResult can resume it.
                        if (canWriteSettings()) {
                            setSoundWithPermission(RC_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(RC_SET_RINGTONE, index);
                        }
                    }
                    break;
                case RC_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RC_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(RC_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case RC_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RC_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(RC_SET_ALARM, index);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent;

                        shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareAudio = playlist.getItem(index);
                            if (shareAudio != null) {

                                String msg = getNowPlayingText(shareAudio);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(Radio149410.this, themeColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(Radio149410.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio149410.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem itemToAdd = playlist.getItem(index);
                        if (itemToAdd != null) {
                            itemToAdd.type.isLiveStream();
                            pendingTrackInfoItem = itemToAdd;
                            // Dialog 3 is the progress dialog. Preparing it starts the fetch for
                            // pendingTrackInfoItem, so the item must be set first.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // download the track and play it once it is cached
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Two separate request codes keep the play and load PendingIntents
                            // from matching each other, since the request code is part of a
                            // PendingIntent's identity.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149410_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio149410_PlaylistManager.createLoadIntent(this, "Radio149410_playlist.json");
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise the same request
                            // is sent by starting the service with the uri and autoplay data as
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when this playlist is the service's and the chosen
                    // row is its current track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Restarting the service's current track resets playback and zeroes its saved
                    // progress. Any other row only has its progress zeroed, and only when the
                    // cache service is bound.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Groups not listed here are passed to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Progress dialog shown while track info is fetched. Cancelling it stops the task,
            // clears the pending item and removes the dialog so the next showDialog(3) builds a
            // fresh one.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // stop task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });

                return dialog;
            // Track info dialog. Closing or cancelling it clears showingTrackInfo so it is not
            // re-created after rotation.
            case 2:
                trackInfoView = LayoutInflater.from(Radio149410.this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // So we can re-show the dialog when coming back from rotation
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        });

                return builder.b();
        }

        return super.onCreateDialog(id);
    }

    /**
     * The pending pair is stored before the dialog appears so onActivityResult can resume the
     * action after the system page returns. Any answer other than the positive button clears it.
     */
    private void requestWriteSettingsPermission(int menuId, int index) {
        pendingPermissionType = menuId;
        pendingPermissionIndex = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show permission settings page for app
                        Intent permissionSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this uri must be the application id, or the system page
                        // opens for another app.
                        permissionSettingsIntent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                        startActivityForResult(permissionSettingsIntent, RC_CHANGE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Records the pending action, then either asks for storage permission or acts at once. The
     * request code is the menu group, so onRequestPermissionsResult can tell which sound type was
     * wanted. Once the action has run, the pair is cleared.
     */
    private void setSoundWithPermission(int menuId, int index) {
        pendingPermissionType = menuId;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored menu group as request code, so the result maps
                                // back to the same sound type.
                                ActivityCompat.requestPermissions(Radio149410.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuId);

                // result is delivered to onRequestPermissionsResult
            }
        } else {
            switch (menuId) {
                case RC_SET_RINGTONE:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_SET_NOTIFICATION:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_SET_ALARM:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(listener).b(listener)
                .a(cancelListener)
                .b().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // An empty result array means the request was cancelled; no sound is set then.
            case RC_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RC_SET_NOTIFICATION:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RC_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes handed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_CHANGE_SETTINGS:{
                // Resumes through setSoundWithPermission, which still checks storage permission.
                // If write-settings access was not granted, the pending action is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // Defaults to true when no telephony manager is available.
        boolean hasService = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            hasService = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasService;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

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
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Its reference is kept so
        // updateRefreshProgress and hideRefreshProgress can act on it, and progress requested
        // earlier is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean retval = super.onCreateOptionsMenu(inflater, menu, false);

        return retval;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.PlaybackOrder shuffleMode;

        switch (item.getItemId()) {
            case R.id.share:
                String msg = "";

                // share the service's track when it has one, otherwise the playlist's current track
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        msg = getNowPlayingText(track);
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem shareTrack = audioService.getCurrentItem();
                    if (shareTrack != null && shareTrack.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += shareTrack.uri;
                    }
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");

                share.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(share);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt.
                savePlaybackState();

                expandPlaylist();

                String name = getEventName();
                String target = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Radio149410.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
        }

        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playlist state are written on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's last status decides the step on return. An
        // EXPANDED result is expanded again; a SAVED one is reloaded with the 86,400,000 ms (24
        // hour) limit.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus requestStatus = Radio149410_PlaylistManager.getStatus(this);

            if (requestStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (requestStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // start audio service
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent i = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered and nulled in onStop, so a
        // start never registers it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149410.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Not saved while the manager is already saving or expanding, so two writes of the
        // playlist file do not overlap.
        if (playlistExpandable && !Radio149410_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling ends the scan between items and suppresses the redraw in onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // These views are looked up again on demand, and updateNowPlayingUi sets the title only
        // when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so it cannot post its result to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing, because trackInfoView may
        // belong to a dialog that has already closed.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isCachedFile(String path) {
        // Null or empty paths and an unbound cache service give false without touching the file
        // system.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Only stops when the time view exists, so the display is always left visible after
        // stopping.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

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
     * Builds an empty playlist with the same key and id as onCreate. It is handed to the manager
     * through its static holder. The manager fills it from the resource arrays and, because of
     * SAVE_AFTER_EXPANDING, writes it out. The result returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio149410_PlaylistManager.class);
        // construct the new playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149410/radio_playlist_541766_535138_149410";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist playlist = expander.build();

        Radio149410_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149410_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149410_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149410_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149410_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149410_playlist.json");

        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshProgress();
    }

    /**
     * The result arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR through the receiver
     * registered in onStart.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149410.PlaylistManager.action.LOAD", null, this, Radio149410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149410_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track.
     * Callers assign the field to the loaded playlist before calling, so the field and the
     * argument are the same object here. The service receives the loaded playlist unless it is
     * playing an unrelated playlist. In that case the method returns early and the other playback
     * is left alone.
     */
    private void setCurrentPlaylistFromLoad(Playlist loadedPlaylist) {
        // hand the loaded playlist to the service, keeping the service's current track if it plays this playlist
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist is not equal to ours but is the same playlist, the
                // current index is carried over. The service's own index is used if it still
                // points at the service's current item. Otherwise the current item is searched for
                // in the loaded copy, first by item and then by uri. -1 means not found.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the loaded copy, including -1, leaves its
                    // current index unchanged rather than pointing it past the end.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded copy takes over the service's playback state, so the list rows and
                // the saved "playerState" reflect what is actually playing.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // display the playlist
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once; later calls only swap its playlist.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149410);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // scroll to proper position in list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the scroll position saved by savePlaybackState, defaulting to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or when it is paused on
                // another playlist. Because && binds tighter than ||, a pause on this playlist is
                // never interrupted. The request is cleared either way so it fires at most once.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev535138.app541766.Radio149410.PlaylistManager.action.SAVE", null, this, Radio149410_PlaylistManager.class);
        i.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149410_playlist.json");

        // The manager reads the playlist from its static holder, so the holder must be set before
        // the service starts.
        Radio149410_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;

        // get initial shuffle mode
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    private void savePlaybackState() {
        int lastIndex;

        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (lastIndex == -1) {
                // no scroll
                lastIndex = 0;
            }
        } else
            return;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", lastIndex);

                // store playlist playback status and position
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity
                // stops.
                prefsEditor.commit();
            }
        }
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Below API 23 the permission is granted at install time.
        return true;
    }

    private void startSetRingtoneService(int index, int type) {
        AudioItem item;

        // Requires mounted external storage. Live items are refused, and so are ringtones on
        // devices without a phone radio. An invalid index gets the same error as a missing item.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the ringtone, notification and alarm types have a label; any other type
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so it is saved and restored with the
        // instance state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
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

    private void playTrack(int trackIndex) {
        // The local index changes even when nothing can be played below.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            // Returns when the adapter has no item at this index.
            item = playlistAdapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }

        if (audioService == null)
            return;

        if (audioService != null) {
            // The service gets the playlist before the play intent, so TRACK_INDEX refers to this
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", trackIndex);
            startService(i);

            // Nulled so updateNowPlayingUi, which sets the title only when the view is unset,
            // shows the new track's title.
            trackTitleView = null;

            // The service is started before binding, so it keeps running after the activity
            // unbinds.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        String name;
        String target;

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Uses the current track, or 0 when there is no playlist.
                i.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                startService(i);

                name = getEventName();
                target = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, the service moves the track. Otherwise only
            // the local selection moves and the list is redrawn; nothing starts playing.
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                // manual
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                // manual
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaybackOrder playbackOrder = getShuffleMode();
            if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                setPlaylistMode(playbackOrder, getString(R.string.audio_shuffle_is_on));
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaylistMode(playbackOrder, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // repeat
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            // Applied to the service, the local playlist and the REPEAT_MODE preference, so the
            // choice survives a restart.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setPlaylistMode(final Playlist.PlaybackOrder playbackOrder, String toastText) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }

        if (audioService != null) {
            // The service may hold a different Playlist instance than ours, so the order is set on
            // both before the PLAYLIST_MODE preference is stored.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.playbackOrder = playbackOrder;
            }
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playbackOrder.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // One Toast is reused, so quick toggles replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(Radio149410.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void updateNowPlayingUi() {
        int position;
        // Only acts when the service plays this playlist. The title is set only when the view has
        // not been looked up yet.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared before posting so a rotation in between does not start the fetch again.
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (handler == null) {
            return;
        }
        // Listeners may call this from a worker thread, so the dialog work is posted to the main
        // thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                removeDialog(3);

                // the first line of the description is the title if available
                String linesep = System.getProperty("line.separator");

                // An info object identical to ShoutcastInfo.empty() counts as no stream data.
                boolean gotShoutcastInfo = ((info != null) && (info != ShoutcastInfo.empty()));

                if (gotShoutcastInfo) {
                    trackInfoTitle = info.getSongTitle();
                    // With a description the title becomes the item title, two line separators,
                    // then the description. Without one it is the item title alone.
                    if (trackInfoTitle.length() > 0) {
                        trackInfoTitle = item.title + linesep + linesep + trackInfoTitle;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Five stream lines joined by the line separator, with no trailing separator
                    // after the bitrate.
                    StringBuffer sb = new StringBuffer(100);

                    String statusString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    String currentListenersString = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    String peakListenersString = getString(R.string.metadata_peak_listeners, info.peakListeners);
                    String maxListenersString = getString(R.string.metadata_max_listeners, info.maxListeners);
                    String metadataBitrateString = getString(R.string.metadata_bitrate, info.bitrate);

                    sb.append(statusString).append(linesep);
                    sb.append(currentListenersString).append(linesep);
                    sb.append(peakListenersString).append(linesep);
                    sb.append(maxListenersString).append(linesep);
                    sb.append(metadataBitrateString);
                    trackInfoShoutcast = sb.toString();
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // showingTrackInfo is saved with the instance state so the dialog can be re-created
                showingTrackInfo = true;

                showDialog(2);

                hasNewHtml(item.uri);
            }

        });
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // When a dialog is prepared, set title and description information
        if (id == 2) {
            // Nothing is filled in unless the dialog is meant to be showing and its view was
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView mTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (mTitleText != null) {
                mTitleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View mArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View mArtistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView mArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section, with its heading and divider, is shown only when its text is
            // non-empty. Otherwise all three are hidden.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (mArtistHeading != null) {
                    mArtistHeading.setVisibility(View.VISIBLE);
                }
                if (mArtistLine != null) {
                    mArtistLine.setVisibility(View.VISIBLE);
                }
                if (mArtistText != null) {
                    mArtistText.setText(trackInfoArtist);
                    mArtistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (mArtistHeading != null) {
                    mArtistHeading.setVisibility(View.GONE);
                }
                if (mArtistLine != null) {
                    mArtistLine.setVisibility(View.GONE);
                }
                if (mArtistText != null) {
                    mArtistText.setVisibility(View.GONE);
                }
            }

            View mAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
            View mAlbumLine = trackInfoView.findViewById(R.id.album_line);
            TextView mAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (mAlbumHeading != null) {
                    mAlbumHeading.setVisibility(View.VISIBLE);
                }
                if (mAlbumLine != null) {
                    mAlbumLine.setVisibility(View.VISIBLE);
                }
                if (mAlbumText != null) {
                    mAlbumText.setText(trackInfoAlbum);
                    mAlbumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (mAlbumHeading != null) {
                    mAlbumHeading.setVisibility(View.GONE);
                }
                if (mAlbumLine != null) {
                    mAlbumLine.setVisibility(View.GONE);
                }
                if (mAlbumText != null) {
                    mAlbumText.setVisibility(View.GONE);
                }
            }

            View mYearHeading = trackInfoView.findViewById(R.id.year_heading);
            View mYearLine = trackInfoView.findViewById(R.id.year_line);
            TextView mYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (mYearHeading != null) {
                    mYearHeading.setVisibility(View.VISIBLE);
                }
                if (mYearLine != null) {
                    mYearLine.setVisibility(View.VISIBLE);
                }
                if (mYearText != null) {
                    mYearText.setText(trackInfoYear);
                    mYearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (mYearHeading != null) {
                    mYearHeading.setVisibility(View.GONE);
                }
                if (mYearLine != null) {
                    mYearLine.setVisibility(View.GONE);
                }
                if (mYearText != null) {
                    mYearText.setVisibility(View.GONE);
                }
            }


            View mShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View mShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView mShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            // hide shoutcast label and line if no status data available
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (mShoutcastHeading != null) {
                    mShoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (mShoutcastLine != null) {
                    mShoutcastLine.setVisibility(View.VISIBLE);
                }
                if (mShoutcastText != null) {
                    mShoutcastText.setText(trackInfoShoutcast);
                    mShoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (mShoutcastHeading != null) {
                    mShoutcastHeading.setVisibility(View.GONE);
                }
                if (mShoutcastLine != null) {
                    mShoutcastLine.setVisibility(View.GONE);
                }
                if (mShoutcastText != null) {
                    mShoutcastText.setVisibility(View.GONE);
                }
            }


            View mDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View mDescriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView mDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (mDescriptionHeading != null) {
                    mDescriptionHeading.setVisibility(View.VISIBLE);
                }
                if (mDescriptionLine != null) {
                    mDescriptionLine.setVisibility(View.VISIBLE);
                }
                if (mDescriptionText != null) {
                    mDescriptionText.setText(trackInfoDescription);
                    mDescriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved offset is applied after the new text has been laid
                        // out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (mDescriptionHeading != null) {
                    mDescriptionHeading.setVisibility(View.GONE);
                }
                if (mDescriptionLine != null) {
                    mDescriptionLine.setVisibility(View.GONE);
                }
                if (mDescriptionText != null) {
                    mDescriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {

            // show progress dialog after pressing track info menu item or when rotating due to
            // needing to re-create dialog
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // A live stream is queried only when its uri differs from lastBadHtml. Otherwise
                // the dialog opens at once with empty stream data.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        StreamInfoTask streamTask = new StreamInfoTask(new Radio149410$15(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoCallback listener = new Radio149410$16(this, item);

                if (item.isAsset()) {

                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        // Asset paths are resolved relative to the playlist folder when one is
                        // set.
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                            path = playlist.folder + "/" + path;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // couldn't open asset

                        // Reset
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // show whatever track info is available without the asset
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }

                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            } else {
                // With no pending item the progress dialog is removed. This is posted, so removal
                // happens after the current prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio149410.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Always returns the listening_to string. Example: title "Song" with artist "Band" only gives
     * "Song (Band)". With album, artist and year all present it gives "Song (album, artist,
     * year)", the uri appended after a space for items that show a subtitle. Without a title the
     * uri is used on its own.
     */
    private String getNowPlayingText(AudioItem nowPlaying) {
        String nowPlayingText = "";

        if (nowPlaying != null) {
            String titleText = nowPlaying.title;
            boolean gotTitle = (titleText != null && titleText.length() > 0);
            if (gotTitle) {
                // begin building str
                String s = titleText;

                // add album, artist, year if present
                String album, artist, year;
                album = nowPlaying.album;
                artist = nowPlaying.artist;
                year = nowPlaying.year;

                boolean gotAlbum, gotArtist, gotYear;
                gotAlbum = (album != null && album.length() > 0);
                gotArtist = (artist != null && artist.length() > 0);
                gotYear = (year != null && year.length() > 0);

                if (gotAlbum || gotArtist || gotYear) {

                    s += " (";

                    if (gotAlbum) {
                        s += album;
                        if (gotArtist) {
                            s += ", ";
                            s += artist;
                        }
                        if (gotYear) {
                            s += ", ";
                            s += year;
                        }
                    } else if (gotArtist) {
                        s += artist;
                        if (gotYear) {
                            s += ", ";
                            s += year;
                        }
                    } else if (gotYear) {
                        s += year;
                    }

                    s += ")";
                }
                titleText = s;

                if (nowPlaying.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += nowPlaying.uri;
                }

                nowPlayingText = titleText;
            } else {
                titleText = nowPlaying.uri;
                if (titleText != null && titleText.length() > 0)
                    nowPlayingText = nowPlaying.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Update the basic media controls buttons
        int playVis, pauseVis;
        playVis = View.VISIBLE;
        pauseVis = View.GONE;

        // Pause is shown only while playing and only when the service plays this playlist.
        if (isPlaying && isPlayingPlaylist()) {
            playVis = View.GONE;
            pauseVis = View.VISIBLE;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playVis);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(pauseVis);
        }
    }

    private boolean hasNewHtml(String html) {
        // A null uri never counts as new.
        boolean newHtml = (html != null && !html.equals(lastBadHtml));
        return newHtml;
    }

    private void updateRefreshProgress() {
        boolean pending;
        // With the refresh item present, it is acted on now. Otherwise the flag is set so
        // onCreateOptionsMenu applies it once the menu exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            pending = false;
        } else {
            // menu not created yet; start progress once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void applyThemeColor(int color) {
        // -1 derives the color as a contrast to the toolbar theme background. Without a toolbar
        // theme, primaryColor keeps its previous value.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor equals primaryColor unless a toolbar theme exists to blend with.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

}
