/*
 * Runs one radio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloaded copies, and follows both through local
 * broadcasts. The playlist is either built straight from resource arrays in onCreate or loaded or
 * expanded by Radio149518_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts
 * hand over its static current playlist; setPlaylistOnService then passes that on to the service.
 * onStart binds the services and registers the receivers, and onStop undoes all of it, so
 * service-dependent work only happens between the two. Launch-time autoplay is done once by
 * whichever of refreshPlaylistView or onServiceConnected first sees both a playlist and a service.
 * Track info runs from context-menu group 6 to progress dialog 3, whose onPrepareDialog starts a
 * lookup task; the result reaches showTrackInfo, which swaps in dialog 2.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio149518 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;

    /**
     * One checker shared by every instance; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker materialChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the share actions
     * later pass it to AppInfo.getAppName for the fallback "listening to" text.
     */
    int themeColor = -1;

    /**
     * refreshPlaylistView uses it to scroll to the saved "listIndex", and savePlaybackState uses
     * it to read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it stays set after
     * onServiceDisconnected, so most methods test it for null instead of testing serviceBound.
     */
    private AudioService audioService;

    /**
     * For each of the three receivers, non-null means registered with localBroadcastManager;
     * onStart registers only when null and onStop unregisters and nulls, so each start/stop pair
     * registers exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, before onStart needs it to register the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list being shown; the adapter and, after setPlaylist, the audio service may hold the
     * same object. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it, and onServiceConnected swaps
     * in the service's copy when both name the same playlist.
     */
    private Playlist playlist;

    private AudioCacheMap.CacheEventListener cacheListener;

    /**
     * Started when the cache service connects; cancelled and cleared in onStop so the background
     * loop stops at its next isCancelled check.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) kept across the write-settings
     * screen and permission dialogs; -1 means nothing pending, and every cancel or result resets
     * it.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist position that goes with pendingRequestCode; -1 when nothing is pending.
     */
    private int pendingRequestArg = -1;

    /**
     * Read again in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast created on first use by showToast and reused afterwards, so a new shuffle or
     * repeat message updates the same toast through setText.
     */
    private Toast toast = null;

    /**
     * Toolbar swatch colour from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Default accent used when no toolbar theme attribute resolves; applyToolbarTheme overwrites
     * it with the contrast colour or the themed text colour.
     */
    private int accentColor = 0xDFFFFFFF;

    private int textColor = 0xDFFFFFFF;

    /**
     * Last text passed to setTrackTitle, kept even while the view is missing so that
     * onSaveInstanceState can store it under "StatusText"; the Stopped and now-playing handlers
     * compare it with the no_track string.
     */
    private String statusText;

    /**
     * serviceStarting is set before bindService and serviceBound is set when the connection
     * arrives; onStart binds only when both are false, so a second bind is not issued while one is
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;

    private boolean serviceStarting = false;

    /**
     * These four flags decide which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; only share starts enabled.
     */
    private boolean showRingtoneAction = false;

    private boolean showNotificationAction = false;

    private boolean showAlarmAction = false;

    private boolean showShareAction = true;

    private boolean showShareMenu = true;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read on first creation only;
     * -1 means none, and the autoplay code resets it to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * True on a first creation that was not opened from the notification; cleared after the first
     * autoplay attempt so track 0 starts at most once.
     */
    private boolean autoPlayPending;

    /**
     * True while track-info dialog 2 is meant to be shown; the dialog's click and cancel listeners
     * reset it, and it survives recreation through the bundle.
     */
    boolean showingTrackInfo;

    /**
     * The six trackInfo strings are written by fillTrackInfo, read by onPrepareDialog for dialog
     * 2, and saved and restored through the bundle.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose details are being fetched; non-null means dialog 3 is in progress. It is saved as
     * a Parcelable so that onCreate can tell a lookup was running.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Running metadata lookup; cancelled when dialog 3 is cancelled or in onDestroy, and cleared
     * by showTrackInfo when a result arrives.
     */
    TrackInfoTask metadataTask;

    /**
     * A URL equal to this makes shouldQueryShoutcast return false, so no Shoutcast query is
     * started for it; volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastFailedUrl;

    /**
     * Vertical scroll of the description in dialog 2, taken from the live view in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Whether the refresh menu item is kept; it is true whenever the playlist is expandable.
     */
    private boolean needRefresh;

    private boolean playlistExpandable;

    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressWhenReady;

    private MenuItem refreshMenuItem;

    private View trackInfoView;

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The control views below are looked up lazily and cached; onStop clears trackTitleView and
     * seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    private SeekBar seekBar;

    /**
     * Flipped by the blink runnable; it holds the visibility that the next tick will apply.
     */
    private boolean timeTextVisible = false;

    /**
     * Created while the activity is being constructed, so posted runnables run on that thread;
     * showTrackInfo and onPrepareDialog use it to switch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Runs the runnable below repeatedly to make the elapsed time blink; the Paused state starts
     * it and Preparing, Stopped and Playing stop it and force the time visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Applies the stored flag first and then inverts it, for example false hides the time
            // and sets the flag true so the next tick shows it. Without a time view the flag stays
            // unchanged.
            boolean visible = timeTextVisible;
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !visible;
            }
        }
    });

    // Refreshes the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing until the service is bound. A position of -1 means there is no
            // position: the text shows "0:00" and -1 is passed to the seek bar as is.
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
                    // Reschedules itself only while the service reports playing, so a pause or
                    // stop ends the one-second loop without an explicit removal.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Same update without a seek bar; the next tick is posted on the time view
                // instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "radio_event" by lower-casing "Radio" and appending "_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149518_activity_title);
    }

    /**
     * True when there is no TelephonyManager or its phone type is anything but PHONE_TYPE_NONE;
     * setRingtone and the context menu use it to refuse or hide the ringtone option on devices
     * without telephony.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reacts to Radio149518_PlaylistManager broadcasts: loaded or expanded playlists replace the
     * shown one, a failed load starts an expansion, and an expanding error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // playingThisPlaylist is worked out before the playlist field is replaced, because
            // isSamePlaylist afterwards would compare against the new list. A service with no
            // playlist counts as playing this one.
            String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio149518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    playingThisPlaylist = (current == null || current.isSamePlaylist(playlist));
                } else {
                    playingThisPlaylist = false;
                }
                // Repeat goes back to OFF, and the playback order is read through getShuffleMode
                // before the assignment below, so the order comes from the previous playlist.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getShuffleMode();
                Playlist newPlaylist = Radio149518_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.playbackOrder = order;
                    // The service is handed the list first, then the adapter is refreshed and the
                    // list is saved; savePlaylist also sets it as the manager's current playlist.
                    setPlaylistOnService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // When the service was on this playlist it is given the new object again with
                    // player type 3, even if setPlaylistOnService returned early.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackViews();

                    // If the service is paused on this playlist, the elapsed time resumes blinking
                    // just as after a fresh connection.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored copy could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev535138.app541766.Radio149518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without saving here, because
                // expandPlaylist asks the manager to save after expanding, and without refreshing
                // the playback views.
                boolean playingThisPlaylist;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    playingThisPlaylist = (current == null || current.isSamePlaylist(playlist));
                } else {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getShuffleMode();
                Playlist newPlaylist = Radio149518_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.playbackOrder = order;
                    setPlaylistOnService(playlist);
                    refreshPlaylistView();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager holds no playlist, so the spinner stops after every
                // expansion.
                hideRefreshAction();
            } else if ("com.mivorio.dev535138.app541766.Radio149518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No UI update for this case
            } else if ("com.mivorio.dev535138.app541766.Radio149518.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
                // changes the UI, by stopping the spinner.
                String status = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Nothing to do for these errors
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Update playlist reference on audio service, trying to
    // preserve the currently playing song, if any.
    private void setPlaylistOnService(Playlist newPlaylist) {
        // Does nothing without a service or a new list. If the service has no playlist, the new
        // one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceCurrent = audioService.getPlaylist();
            if (serviceCurrent != null) {
                Playlist.prepare();
                // When the service's list does not match the activity's playlist field and is not
                // the same playlist as the new one, the method returns and the service keeps its
                // other playlist.
                if (!serviceCurrent.matches(playlist)) {
                    if (!serviceCurrent.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current playlist is the same, but has been updated
                    int index = serviceCurrent.getCurrentIndex();
                    // The service's own index is kept while it still points at the item being
                    // played. Otherwise the item is searched in the new list, first as an item and
                    // then by URI; for example a service index of -1 with the current item at row
                    // 2 of the new list gives index 2.
                    if (index == -1 || !AudioItem.areSame(serviceCurrent.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so that the new list's rows show whether it
                // is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list, when its list matches, or when it is an
            // updated copy of the same playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder carries a reference to the service; get() supplies the instance, and it
            // is then checked for null before use.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The views are refreshed before the playlists are reconciled, so the buttons reflect
            // whatever the service is doing right now.
            updatePlaybackViews();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Update playlist reference on audio service, trying to
            // preserve the currently playing song, if any.
            if (playlist != null && audioService != null) {
                Playlist serviceCurrent = audioService.getPlaylist();
                // An empty or missing service playlist simply takes this one, with autoplay turned
                // off on the service.
                if (serviceCurrent == null || serviceCurrent.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceCurrent)) {
                    // The current playlist is the same, but has been updated
                    playlist = serviceCurrent;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is null when refreshPlaylistView has not run yet, for example
                    // while the manager is still loading.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceCurrent);
                    }
                }

                // An explicit track from the launching intent wins over plain autoplay of track 0,
                // and both flags are cleared so it fires once. refreshPlaylistView clears the same
                // flags, so whichever of the two first sees both a playlist and a service performs
                // the autoplay. As there, it starts only if the service is stopped, or paused on a
                // different playlist.
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist);
                // Example: AutoPlayTrack = 3 with the service stopped plays track 3. Both flags
                // are cleared even when playback was refused, so a later connection does not
                // retry.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    /**
     * On connection the service gets its active cache file and a request to load this screen's
     * cache file; the sync task starts after audioCacheService is set, because its background loop
     * needs that field.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder cacheBinder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149518_cache.dat");
            cacheTask = new CacheSyncTask(Radio149518.this);
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost cache service also drops the cache listener.
            cacheListener = null;
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio149518_activity_title);

        // The stub in audio_main is replaced with the radio_controls layout; if inflation yields
        // nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id from radio_controls instead of
            // taking one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and is wired to onClick, which
        // dispatches on the view id.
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
        // setHasFixedSize tells the RecyclerView that content changes do not change its own size,
        // so item updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }
        // True when a track-info lookup was running at the time of saving; together with
        // showingTrackInfo it makes the playlist load below use a maximum age of 0.
        boolean wasGettingTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState; a missing
        // TrackInfoScrollY falls back to 0.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastFailedUrl = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            wasGettingTrackInfo = gettingTrackInfoItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // A restored status text is put back on the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Check if we need to autoplay the first track
        boolean launchedByNotification = false;
        Intent callerIntent = getIntent();
        if (callerIntent != null) {
            // Without the extra the index is -1, meaning no specific track.
            autoPlayTrack = bundle == null ? callerIntent.getIntExtra("AutoPlayTrack", -1) : -1;

            // Check if the activity was launched from a notification
            launchedByNotification = callerIntent.getBooleanExtra("fromNotification", false);
        }
        // Plain autoplay happens only on a first creation not opened from the notification, so
        // recreation after rotation, or returning through the notification, doesn't restart track
        // 0. autoPlayTrack, too, is read from the intent on a first creation only.
        autoPlayPending = bundle == null && !launchedByNotification;

        // When the manager is not already loading, the playlist either comes from storage
        // (expandable case) or is built here.
        if (!Radio149518_PlaylistManager.isLoading(this)) {
            // No playlist loaded yet
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio149518_track_types, R.array.Radio149518_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                boolean canLoadPlaylist = showingTrackInfo || wasGettingTrackInfo;
                // A maximum age of 0 when track info was showing or being fetched, otherwise one
                // day: 24 × 60 × 60 × 1000 = 86,400,000 ms. The answer comes back as
                // PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
                long maxAgeMilliseconds = canLoadPlaylist ? 0L : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Use the playlist data from resources directly instead of from storage
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio149518/radio_playlist_541766_535138_149518";
                expander = expander.withResources(this, R.array.Radio149518_track_files,
                        R.array.Radio149518_track_titles,
                        R.array.Radio149518_track_descriptions,
                        R.array.Radio149518_track_types);

                // Apply defaults
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // On a fresh instance both playlist and audioService are still null here, so
                // getShuffleMode returns SEQUENTIAL.
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The activity's class name is the playlist id that isSamePlaylist and the service
                // use to recognise this playlist.
                expander.id = getClass().getName();

                playlist = expander.build();
                // The service is not bound yet, so any autoplay waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // Restore playlist from persistence
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio149518_track_types, R.array.Radio149518_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner while an expansion is running; the menu item does not exist yet,
            // so this only sets progressWhenReady.
            if (Radio149518_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation of the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the accent from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Requires mounted external storage and a valid index; live streams are refused, and so is the
     * ringtone type on devices that are not phones. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // ringtoneTypeName throws for an unknown type; the callers in this class
                        // pass only the three RingtoneManager constants.
                        Toast.makeText(Radio149518.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio149518.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(Radio149518.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent is reachable.
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Looks the time view up once and caches it; when the layout has no such view the text is
     * silently dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The current index is set before the adapter item is read; if the adapter has no item or the
     * service is unbound, nothing is sent, but the index change remains.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // The service gets this playlist and player type 3 before the play intent, so
            // TRACK_INDEX refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio149518.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackViews set the title again from
            // the service's now-playing text, since it does so only when the view is null.
            trackTitleView = null;
            // If the bound flag is false, it binds again and lets onServiceConnected refresh the
            // views; otherwise the views are refreshed straight away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackViews();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState can still save it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        final int id;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Seeds the manager's static current playlist with an empty playlist that has only path and
     * defaults, then starts the EXPAND action with the resource array ids, the JSON file name and
     * save-after-expanding. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149518.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio149518_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149518/radio_playlist_541766_535138_149518";
        // Apply defaults
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio149518_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149518_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149518_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149518_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149518_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149518_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner until PLAYLIST_EXPANDED or an expanding error hides it.
        showRefreshAction();
    }

    /**
     * Only expandable playlists react to a restart: status EXPANDED starts another expansion,
     * SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Radio149518_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Creates the adapter once, with this activity as both click and context-menu listener; later
     * calls only swap the playlist. It then scrolls to the saved row and tries the pending
     * autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149518));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity; "listIndex" is written by savePlaybackState,
        // and 0 is used before anything is saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int currentIndex = 0;
        if (prefs != null) {
            // Get the index we should be on
            currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }

        // Autoplay needs both a playlist and a bound service; when either is missing the flags
        // stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Autoplay the specified track
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist, so a
                // user's pause on this list is respected.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Autoplay the first track
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file, separate from getPreferences, that holds the PLAYLIST_MODE and
     * REPEAT_MODE choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The order comes from the shown playlist first, then from the service, and otherwise falls
     * back to SEQUENTIAL; mode starts as null, so the branch below always runs.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the order on both the activity's and the service's playlist (these may be the same
     * object), stores its name with a synchronous commit, and shows a toast only for a non-empty
     * message; the menu callers pass null.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service is told through setRepeatMode
     * instead of by changing its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single shared toast shows the new text.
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
     * Builds "title (artist, album, year)" from the parts that are non-empty, for example title
     * "News", artist "A", no album, year "2001" gives "News (A, 2001)". Remote items get their URI
     * appended, an empty title falls back to the URI alone, and the result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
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
                    title = details + ")";
                }
                // The title is non-empty on this branch, so a remote item reads "title uri" with
                // one space between.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * False for a null URL or for the URL stored as lastFailedUrl, so a URL equal to that value is
     * not queried again.
     */
    private boolean shouldQueryShoutcast(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Clears the task state straight away, then on the handler's thread swaps progress dialog 3
     * for info dialog 2 and resets the description scroll to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldQueryShoutcast(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String summary;
        // The second test compares the object identity with the instance ShoutcastInfo.empty()
        // returns. Non-empty info adds the song title after two line separators and builds a
        // five-line summary of status, current/unique listeners, peak, maximum and bitrate.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            summary = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            // Without stream info only the item title is used and the Shoutcast section stays
            // empty, so onPrepareDialog hides it.
            trackInfoTitle = item.title;
            summary = "";
        }
        trackInfoShoutcast = summary;
        // Artist, album and year are cleared each time, so dialog 2 hides those three sections for
        // every track shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Background pass that reconciles cache entries for the rows of the playlist with files on
     * disk and with what the service is playing; it returns a Boolean that is true when rows
     * changed and onPostExecute then redraws the list. It reads the activity's fields from a
     * worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio149518 activity;

        CacheSyncTask(Radio149518 activity) {
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;

            boolean needUpdate = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Queued downloads are started only while NetworkState reports a connection.
                boolean connected = NetworkState.isConnected();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist an empty item stands in for the
                    // playing one, so no row matches.
                    AudioItem itemBeingPlayed = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    // Checks isCancelled on each row so that onStop's cancel ends the loop early.
                    for (int i = 0, count = activity.playlist.size(); !isCancelled() && i < count; ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean itemIsPlaying = audioItem.isSameAs(itemBeingPlayed);
                            // For each row, a retained entry loses retention when its file is
                            // gone. A downloaded entry becomes retained if its file exists;
                            // otherwise it returns to NONE.
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(itemUri);
                                if (item.retained) {
                                    if (!activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemRetained(itemUri, false);
                                        needUpdate = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemRetained(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // A queued, downloadable, non-live item is handed to the cache
                                // service for download.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !itemIsPlaying)) {
                                    // The item is no longer being played, so mark it as stopped.
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The playing row gets STREAMING or PLAYING, or PAUSED when paused,
                            // even when the cache had no entry for it.
                            if (playingThisPlaylist && itemIsPlaying) {
                                if (audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(itemUri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    needUpdate = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the retained and downloaded entries are
                    // reconciled; playback states are left alone.
                    for (int i = 0, count = activity.playlist.size(); !isCancelled() && i < count; ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemRetained(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed to Boolean here and unboxed in onPostExecute.
            return needUpdate ? true : false;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean needUpdate = (Boolean) result;
            // A cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, and ignores every broadcast unless the
     * service is on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState name; valueOf throws for a missing or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops the
                    // blinking and resets the progress to 0.
                    case Preparing: {
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);

                        // Stop blinking and keep the time visible
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Update the seekbar, if it exists
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the progress and shows the play button; the title is cleared
                    // unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Stop blinking and keep the time visible
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updatePlaybackViews also schedules progressUpdater, which keeps the time
                    // moving while playing.
                    case Playing: {
                        updatePlaybackViews();
                        updatePlayPauseButtons(true);

                        // Stop blinking and keep the time visible
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and starts the elapsed time blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws all rows so that the per-row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar when there is one and updates the time text, with 0 when the
                // extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setTimeText(timeText);
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    setTimeText(timeText);
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // is replaced by "" unless the current title is null or no_track, for example a
                // stopped "Song A" followed by "Song B" leaves the title blank.
                String trackTitle = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            } else if (!"com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    /**
     * The pause button is shown only when asked for and the service is on this playlist; in every
     * other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean update = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (update) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (update) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is on this playlist. The title is taken from the service
     * only while trackTitleView is null, and progressUpdater is posted one second ahead when
     * playing.
     */
    private void updatePlaybackViews() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Dispatches the control buttons by view id; prev and next move the service when it plays this
     * playlist and otherwise only move the local current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist, with
                    // player type 3.
                    intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                // Without the service on this list, only the shown highlight moves; nothing starts
                // playing.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it
                // starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, unless we already are
        if (!serviceBound && !serviceStarting) {
            // Binding with START and player type 3 creates the service if needed; serviceStarting
            // blocks a second bind until the connection arrives or onStop runs.
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binds only while cacheBound is false; onServiceConnected sets it.
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager, so it only gets broadcasts
        // sent within this app process.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149518.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev535138.app541766.Radio149518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev535138.app541766.Radio149518.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev535138.app541766.Radio149518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev535138.app541766.Radio149518.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // Refreshes the controls in case the service is already bound from an earlier start.
        updatePlaybackViews();
    }

    /**
     * Shows share as an action with an icon when enabled and removes it otherwise; keeps refresh
     * only when needRefresh is set, and replays a spinner request that arrived before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; the rest go to the superclass. The two shuffle items leave
     * handled false, so the superclass still sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio149518.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(order, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(order, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            // With a current service track the text is "listening to" plus the now-playing text,
            // plus the URI for remote items; otherwise the playlist's current item is described.
            // An empty result falls back to the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // This option always just shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Stores the list position and playback state before the playlist is rebuilt through
            // expandPlaylist.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager reports saving or expanding, then cancels
     * the cache task, unbinds both services, unregisters the receivers, drops cached views and
     * hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            if (!Radio149518_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before the cache service is unbound, so the background loop stops at its next
        // isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Stops the metadata lookup and the blinking and drops the service reference before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if (blinkController != null) {
            blinkController.stop();
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When the menu item exists it is passed to MenuItemCompat.b and no replay is needed;
     * otherwise progressWhenReady stays true so onCreateOptionsMenu can call this again.
     */
    private void showRefreshAction() {
        boolean spin = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            spin = false;
        }
        progressWhenReady = spin;
    }

    /**
     * Passes the menu item to MenuItemCompat.a when it exists and cancels any pending replay.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the contrast colour is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int contrastColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(contrastColor);
    }

    /**
     * With theme -1 the accent comes from the text colour of the toolbar_theme attribute, or stays
     * unchanged when that attribute is missing; any other value is used as the accent. The buttons
     * are tinted with SRC_IN and the title and time text take the same colour.
     */
    private void applyToolbarTheme(int theme) {
        int accentColor;
        if (theme != -1) {
            accentColor = theme;
            this.accentColor = accentColor;
        } else {
            int accentThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (accentThemeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, accentThemeResId));
                this.accentColor = accentColor;
            } else {
                accentColor = this.accentColor;
            }
        }
        // textColor starts as the accent and becomes the themed secondary text colour when the
        // attribute resolves.
        textColor = this.accentColor;
        int textThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (textThemeResId != 0) {
            textColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, textThemeResId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected decodes both. Only valid positions get entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone, matching the check in setRingtone.
            if (showRingtoneAction && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the row position; INVALID_POSITION means the item did not come from a
        // row and goes to the superclass.
        int position = menuItem.getItemId();
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem audioItem;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound: with write-settings
            // access the flow continues with storage permission, otherwise it asks for write
            // settings first.
            case 1:
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the description of the chosen row as plain text, or shows an error toast when
            // there is no playlist or no item.
            case 4:
                if (showShareAction) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                String appName = AppInfo.getAppName(this, themeColor);
                                text = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the item and opens progress dialog 3; onPrepareDialog then starts the lookup.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and plays it afterwards: the pending intent carries the track
            // index, player type, playlist id, manager prefix, title and a pending load intent, so
            // the service can reload the playlist file first.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        PendingIntent intent;

                        // A fresh request code for each PendingIntent keeps the system from
                        // treating this one as the same as an earlier intent that differs only in
                        // extras.
                        int intentId = RequestCodes.next();

                        // Create an intent to play the track once its data is downloaded
                        Playlist playingPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                        if (playingPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", playingPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149518_PlaylistManager.actionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio149518_PlaylistManager.buildLoadIntent(this, "Radio149518_playlist.json");
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        intent = PendingIntent.getService(this, intentId, playIntent, 0);
                        if (intent != null) {
                            // With a bound cache service the download is started directly;
                            // otherwise a DOWNLOAD intent starts the service with the autoplay
                            // intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, intent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download path without autoplay.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (group 17) act only when the row is the current item of the playlist
            // the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio149518.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio149518.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // On the playing row, playback is reset and the cached progress goes to 0; on any
            // other row only the cached progress is reset. The list is redrawn only when something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the first fully visible row as "listIndex" (0 when none is fully visible), plus the
     * playlist's playback state name and current track, with a synchronous commit.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }

        // Save current adapter position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * False when either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * The maximum age goes with the LOAD request; the manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149518.PlaylistManager.action.LOAD", null, this, Radio149518_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149518_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149518.PlaylistManager.action.SAVE", null, this, Radio149518_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149518_playlist.json");
        // The manager's static current playlist is set first, so the SAVE action writes this
        // activity's list.
        Radio149518_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Keeps the ringtone type and position, then confirms before opening the system write-settings
     * screen for this package with request code 50; any other button or a cancel clears the
     * pending pair.
     */
    private void requestSettingsPermission(final int ringtoneType, final int position) {
        pendingRequestCode = ringtoneType;
        pendingRequestArg = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 (Marshmallow) there is no runtime check, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * The permission request code is the ringtone type itself (1, 2 or 3), so
     * onRequestPermissionsResult can map it back. When the permission is already granted the
     * ringtone is set straight away and the pending pair is cleared.
     */
    private void requestStoragePermission(int ringtoneType, final int position) {
        pendingRequestCode = ringtoneType;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale, the app explains first and requests only after a
            // positive answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio149518.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm; any other code goes to the
        // superclass. The pending pair is cleared after every result.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is ignored and write access is checked again; if it is now granted and a
        // request is pending, the flow continues with the storage permission.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                        requestStoragePermission(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other click plays that row.
        if (position < 0) {
            return;
        }
        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dialog 2 shows track info in an inflated view that is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both listeners given to the support AlertDialog builder clear showingTrackInfo,
                // so a closed dialog is not shown again after recreation.
                return new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).b();
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does something only while a lookup task exists; it stops the
                        // task, forgets the item and removes the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, line and text are shown only when its string is non-empty and
        // hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the previous scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a lookup for the stored item: live streams query Shoutcast unless
            // the URL matches lastFailedUrl, in which case empty info is shown; assets are read
            // from their file descriptor; anything else is fetched by URL.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (shouldQueryShoutcast(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamInfoTask.DownloadListener2 shoutcastListener = new Radio149518$15(this, item);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                TrackInfoCallback trackInfoListener = new Radio149518$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes the URI, for example folder "tracks" and
                        // uri "a.mp3" give "tracks/a.mp3"; a null or empty folder leaves the URI
                        // as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            // Fall back to the details known from the playlist
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(trackInfoListener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item the progress dialog is removed on the handler's thread.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Writes the same keys that onCreate reads. The scroll position is stored only while dialog 2
     * is showing, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * The same click listener is given to both buttons, and its switch tells BUTTON_POSITIVE apart
     * from the other button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(onClickListener)
                .b(onClickListener)
                .a(onCancelListener)
                .b()
                .show();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout as in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so refreshPlaylistView can scroll back to it.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
