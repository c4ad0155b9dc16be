/*
 * Shows a radio playlist in a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks downloaded copies
 * of tracks. The playlist is either built at once from resource arrays, or loaded and expanded by
 * Radio149536_PlaylistManager; results return as local broadcasts to PlaylistManagerReceiver,
 * which installs the playlist, syncs it with the service and rebuilds the list. Player broadcasts
 * reach AudioServiceReceiver, which updates the controls only while the service is using this
 * activity's playlist. Services and receivers are bound and registered in onStart and released in
 * onStop, so the fields holding them are valid only between those calls. Long presses open a
 * context menu for track information, ringtone, notification and alarm sounds, caching and
 * sharing, each with its own dialog or permission flow.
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
import android.graphics.Color;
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

/**
 * Receives clicks from the player buttons through View.OnClickListener, and row taps and long
 * presses from PlaylistAdapter through its two listener interfaces. The track index given to those
 * callbacks is the position in the current playlist, and it is used as the key for every per-track
 * action below.
 */
public class Radio149536
        extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /** Permission request code for setting a ringtone. */
    private static final int SET_RINGTONE_REQUEST = 1;

    /** Permission request code for setting a notification sound. */
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;

    /** Permission request code for setting an alarm sound. */
    private static final int SET_ALARM_SOUND_REQUEST = 3;

    /** Request code for the write settings screen. */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /** Dialog showing the track information. */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /** Dialog shown while the track information is loading. */
    private static final int PROGRESS_MESSAGE_DIALOG = 3;

    // Context menu groups
    private static final int AUDIO_CONTEXT_MENU_RINGTONE_GROUP = 1;
    /**
     * Context menu group ids pick the action in onContextItemSelected, while the item id of each
     * menu entry carries the track index. Because of this split, one group value stands for the
     * action for every track.
     */
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP = 4;
    /**
     * The track information group starts the progress dialog whose preparation launches the
     * background info task for the chosen item.
     */
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP = 6;
    /**
     * The ids from here on are matched as group ids in onContextItemSelected and drive playback
     * and cache actions on the track whose index is the menu item's id.
     */
    private static final int AUDIO_CONTEXT_MENU_AUDIO_ITEM_PLAY_TAP_CACHE = 11;
    private static final int AUDIO_CONTEXT_MENU_AUDIO_ITEM_ADD_TO_CACHE = 12;
    private static final int AUDIO_CONTEXT_MENU_AUDIO_ITEM_REMOVE_FROM_CACHE = 13;
    private static final int AUDIO_CONTEXT_MENU_AUDIO_ITEM_PLAY = 14;
    private static final int AUDIO_CONTEXT_MENU_AUDIO_ITEM_PLAY_NORMAL = 15;
    private static final int AUDIO_CONTEXT_MENU_AUDIO_ITEM_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_AUDIO_ITEM_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_AUDIO_ITEM_DELETE_CACHE_FILE = 18;
    private static final int AUDIO_CONTEXT_MENU_AUDIO_ITEM_DELETE = 19;

    /** Checks the theme used to decide whether the parent is reachable. */
    private static MivorioActivity.ParentChecker themeInfo = new MivorioActivity.ParentChecker();

    /** The seek bar. */
    private SeekBar                 seekBar;

    /** The track title view. */
    private TextView                trackTitleView;

    /** The current time view. */
    private TextView                currentTimeView;

    /** The play button. */
    private ImageButton             playButton;

    /** The pause button. */
    private ImageButton             pauseButton;

    /** The stop button. */
    private ImageButton             stopButton;

    /** Id used to look up the app label for sharing (-1 = not yet known). */
    int appLabelId = -1;

    /** The current status text. */
    private String                  statusText;

    /** The toolbar color. */
    private int                     toolbarColor;

    /** Pending permission request code. */
    private int                     pendingPermissionRequest     = -1;

    /** Pending permission request type. */
    private int                     pendingPermissionType        = -1;

    /** The default player type. */
    private PlayerType              playerType                   = PlayerType.STREAM;

    /** The toast messages. */
    private Toast                   toast                        = null;

    /** Cleared when the cache service disconnects. */
    private PlaylistLoadTask        serviceHelper;

    /** The player icon color. */
    private int                     playIconColor                = -536870913;

    /** The play/pause/stop indicator color. */
    private int                     themeColor                   = -536870913;

    /** Bound to the player service? */
    private boolean                 serviceBound                 = false;

    /** Bind requested, but not yet complete? */
    private boolean                 bindRequested                = false;

    /** Bound to the cache service? */
    private boolean                 cacheBound;

    /** Ringtone context menu allowed? */
    private boolean                 ringtoneAllowed              = false;

    /** Notification sound context menu allowed? */
    private boolean                 notificationAllowed          = false;

    /** Alarm context menu allowed? */
    private boolean                 alarmAllowed                 = false;

    /** Share context menu allowed? */
    private boolean                 shareAllowed                 = true;

    /** Show the share action? */
    private boolean                 shareVisible                 = true;

    /** Playlist can ever be refreshed? */
    private boolean                 playlistExpandable;

    /** Autoplay when service bound? */
    private boolean                 autoPlayPending;

    /** Autoplay track (-1 = none). */
    private int                     autoPlayTrack                = -1;

    /** Set while the instance is retained across a configuration change. */
    private boolean                 retainedInstance;

    /** The local broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** The broadcast receiver for the player service. */
    private AudioServiceReceiver audioReceiver;

    /** The broadcast receiver for the ringtone service. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** The broadcast receiver for the playlist load/save service. */
    private PlaylistManagerReceiver playlistReceiver;

    /** The player service. */
    private AudioService audioService;

    /** The cache service. */
    private AudioCacheService audioCacheService;

    /** The playlist. */
    private Playlist playlist;

    /** The background task which syncs the cache states with the playlist. */
    private CacheSyncTask cacheTask;

    /** The list. */
    protected RecyclerView recyclerView;

    /** The list's layout manager. */
    protected LinearLayoutManager layoutManager;

    /** The refresh menu item while the refresh button is visible */
    private MenuItem refreshMenuItem;

    /** Show the refresh progress once the action is ready? */
    private boolean refreshSpinning;

    /** Show the refresh action? */
    private boolean refreshNeeded;

    /** The current blink phase of the time view. */
    private boolean blinkOn = false;

    /** The blink timer. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time view between visible and invisible, so the elapsed time flashes
        // while playback is paused; the timer is started on the Paused state and stopped when
        // playback resumes or stops.
        @Override
        public void run()
        {
            // The time view is looked up lazily in setCurrentTimeText, so it can still be null
            // when the timer first fires.
            if (currentTimeView != null)
            {
                // blinkOn starts as false, so the first tick hides the time and the next one shows
                // it again.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE
                                                      : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /** Last orientation. */
    private int lastRotation          = -1;

    /** The handler to use for posting Runnable objects from this thread */
    private final Handler handler = new Handler();

    /** The view to fill with track information. */
    private View infoView;

    /** The scroll position of the track information, restored when it is recreated. */
    int infoScrollY;

    /** The updated title of the track whose information is shown. */
    String trackInfoTitle;

    /** The updated album of the track whose information is shown. */
    String trackInfoAlbum;

    /** The updated artist of the track whose information is shown. */
    String trackInfoArtist;

    /** The updated year of the track whose information is shown. */
    String trackInfoYear;

    /** The updated Shoutcast information of the track whose information is shown. */
    String trackInfoShoutcast;

    /** The updated description of the track whose information is shown. */
    String trackInfoDescription;

    /** The item we are getting information for. */
    AudioItem pendingItem;

    /** The async info task. */
    TrackInfoTask infoTask;

    /** The last bad URL. */
    volatile String lastBadUrl;

    /** Showing track information? */
    boolean showingTrackInfo;

    // ===============================
    // Inner class - Service Connection
    // ===============================

    /**
     * Service connection for the player service. Keeps the service's playlist
     * in step with this activity's playlist and starts any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs once the bind requested in onStart or playTrack completes, and is where pending
        // autoplay is carried out, because only then can the activity see which playlist the
        // service is already playing.
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // The service object comes from the binder's reference; later steps check it for null
            // before use.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

            // serviceBound must be set before refreshPlayerUi and the autoplay steps, since
            // playTrack decides from it whether to bind again.
            serviceBound = true;

            refreshPlayerUi();

            // If the service was left paused on this playlist, the blinking time is restarted so
            // the paused state is visible after the activity comes back.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    if (blinkTimer != null)
                        blinkTimer.start();
            }

            // Both sides must be known before deciding which playlist instance to keep.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist means something is loaded there; an empty or
                // missing one means the service is idle and can take this activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Sharing one instance means index changes made by the service are seen
                    // directly by the adapter and by later isPlayingThisPlaylist checks. If the
                    // service holds a different non-empty playlist, neither side is changed here.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The service is playing this playlist, so share its instance.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is given the service's instance so the rows show that
                        // object's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Nothing playing now, so pass the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track named by the starting intent wins over plain autoplay. Since && binds
                // tighter than ||, playback starts when the service is stopped, or when it is
                // paused on another playlist; for example, a service playing another station
                // leaves both conditions false and nothing starts.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() ||
                        audioService.isPaused() &&
                        !isPlayingThisPlaylist())
                        playTrack(autoPlayTrack);
                    // Both autoplay fields are cleared whether or not playback started, so a later
                    // reconnect cannot start the track a second time.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Plain autoplay starts from the top of the list under the same
                    // stopped-or-paused-elsewhere rule.
                    if (audioService.isStopped() ||
                        audioService.isPaused() &&
                        !isPlayingThisPlaylist())
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; the audioService reference stays as it was.
            serviceBound = false;
        }
    };

    /**
     * Service connection for the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Each connection to the cache service selects the cache files and starts a fresh sync
        // task that aligns the playlist's cache states with the files on disk.
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            // The active file is set before the load is requested, so the load applies to the
            // selected cache file.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149536_cache.dat");
            // A new task is created per connection because an AsyncTask can execute only once;
            // onStop cancels it.
            cacheTask = new CacheSyncTask();
            // The activity reference must be set before execute, since doInBackground reads the
            // playlist and both services through it.
            cacheTask.activity = Radio149536.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the cache bound flag so the next onStart binds again.
            cacheBound = false;
            serviceHelper = null;
        }
    };

    // ===============================
    // Override Methods - Toolbar
    // ===============================

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the toolbar offers navigation to the parent is decided by the shared checker for
        // the named theme.
        return themeInfo.isReachable(this, "material");
    }

    // ===============================
    // Override Methods - Layout
    // ===============================

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Initialize the player's activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup order matters: the controls stub is inflated before the buttons are looked up,
        // saved state is read before the playlist is chosen, and the playlist is loaded or built
        // last.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio149536_activity_title);

        // The player controls are a ViewStub that is replaced by the radio controls layout.
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (playerControlsStub != null)
        {
            playerControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id they have in their own layout, which
            // later lookups by id rely on.
            playerControlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = playerControlsStub.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (inflatedControls == null)
                playerControlsStub.setVisibility(View.GONE);
        }

        // Listen for clicks on the player buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Buttons are looked up only after the controls were inflated; each is null-guarded
        // because the layout may lack it.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout manager is kept in a field because savePlaylistIndex and setupList read and
        // set the first visible row through it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label resource id is found once and later used for the fallback share text.
        if (appLabelId == -1)
            appLabelId = AppInfo.getAppNameResId(this);

        boolean fromNotification = false;
        boolean restoringTrackInfo = false;

        // Restores the values written by onSaveInstanceState under the same keys, including the
        // state of the track information dialogs.
        if (savedInstanceState != null)
        {
            // restoringTrackInfo becomes true either when the info dialog was showing or when an
            // item was still loading behind the progress dialog; it shortens the allowed playlist
            // age below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view at once, so the title is not
            // blank until the service reports again.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The requested track is honoured only on a fresh start; after recreation it is -1, so
            // rotating the screen does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Automatic play in onServiceConnected, so we can get the playlist that is playing
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the playlist manager is idle, an expandable playlist is loaded from its saved file
        // and any other playlist is built here from resources; when it is busy, its broadcast will
        // supply the playlist instead.
        if (!Radio149536_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is worked out from the track type and file arrays; an expandable
            // playlist is loaded through the manager rather than built directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio149536_track_types, R.array.Radio149536_track_files);
            if (playlistExpandable)
            {
                // refreshNeeded keeps the refresh item in the options menu.
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; the product fits in an int before
                // it is widened to long.
                long maxPlaylistAgeMillis = 24 * 60 * 60 * 1000;

                // While track information is being restored the maximum age passed to the manager
                // is zero instead of one day.
                if (showingTrackInfo || restoringTrackInfo)
                    maxPlaylistAgeMillis = 0L;

                loadPlaylist(maxPlaylistAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built from the four resource arrays under a fixed
                // path; since neither the playlist nor the service is set yet, getPlaybackOrder
                // yields SEQUENTIAL here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio149536/radio_playlist_541766_535138_149536";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio149536_track_files, R.array.Radio149536_track_titles, R.array.Radio149536_track_descriptions, R.array.Radio149536_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.playbackOrder = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity's class name, the same id refreshPlaylist gives, so both
                // ways of building the list produce the same id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // The list is filled at once since no broadcast will follow for a playlist built
                // here.
                setupList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, both flags are recomputed; after
            // recreation the restored values are kept.
            if (savedInstanceState == null)
                refreshNeeded
                        = playlistExpandable
                        = Playlist.isExpandable(this,
                                                R.array.Radio149536_track_types,
                                                R.array.Radio149536_track_files);

            // If an expansion is still running, the refresh action is shown as busy, or marked to
            // be shown once the menu exists.
            if (Radio149536_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // The content ad is loaded into the layout container found just above.
        AdManager.loadContentAd(this, adLayout);

        // Remember the display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Color.WHITE asks applyToolbarTheme for the theme's default colors rather than a swatch
        // color.
        applyToolbarTheme(Color.WHITE);
    }

    /**
     * Completes a storage permission request started by requestStoragePermission;
     * pendingPermissionType holds the track index recorded there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_REQUEST:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Request codes other than the three sound types belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions,
                                                 grantResults);
        }

        // The pending request is cleared after every result, granted or not, so a later settings
        // result cannot replay it.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio149536_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    // ===============================
    // Override Methods - Analytics
    // ===============================

    private static String analyticsEventName()
    {
        // Lowercases the activity type and appends a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // ===============================
    // Override Methods - Called by Android
    // ===============================

    /**
     * Create the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share and refresh items are adjusted after inflation; the refresh item is kept so the
        // busy state can be applied to it later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu,
                         menu);

        // When sharing is enabled the item is forced into the toolbar with an icon; otherwise it
        // is removed from the menu.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // If a refresh was started before the menu existed, refreshSpinning was set instead, and
        // the busy state is applied now that the item is available.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshAction();
        }
        else
        {
            // With no refresh item, showRefreshAction and hideRefreshAction only set the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,
                                         menu,
                                         false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad when the superclass signals a delayed ad load.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancel the track information task and drop the service reference.
     */
    @Override
    protected void onDestroy()
    {
        // The info task is cancelled with interruption so a pending lookup does not call back into
        // a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        // Dropping the pending item and service reference stops later callbacks from acting on
        // them.
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handle options menu item selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for items handled here; the shuffle items and anything unknown are then
        // offered to the superclass.
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion
                // result.
                savePlaylistIndex();
                refreshPlaylist();

                // Analytics event
                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                // Share text comes, in order, from the service's now-playing text, from the
                // playlist's current item, or from a generic line naming the app; a remote item's
                // URI is appended, so "Song" from a stream becomes the listening text followed by
                // a space and the URI.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    // The placeholder shown when nothing plays is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = describeItem(playlist.getCurrentItem());

                // When nothing else produced text, the app name stands in as what is being
                // listened to.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;

            // The current track item only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // handled stays false for the shuffle items, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            // Repeat items count as handled only when a playlist exists; otherwise they go on to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stopping goes through startService with the service's stop action, so it works
                // only once a service object was obtained.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
        }

        // Anything not handled here is offered to the superclass, and its answer becomes the
        // result.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                handled = true;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The user is returning from the system write settings screen opened by
        // requestWriteSettingsPermission.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            // If writing is now allowed, the stored sound request continues with the storage
            // permission step; otherwise it is dropped.
            if (canWriteSettings())
            {
                // Resume the pending request. Let it ask for our permission if necessary.
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
            }
            else
                pendingPermissionRequest = pendingPermissionType = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Save the list position when the activity is paused.
     */
    @Override
    protected void onPause()
    {
        // Saving the first visible row here lets setupList scroll back to it on the next build of
        // the list.
        super.onPause();

        savePlaylistIndex();
        retainedInstance = false;
    }

    /**
     * Save states for recreating the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Keys written here must match those read in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // The loading item is saved so the progress dialog, when restored, can start its info task
        // again for the same track.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is written.
        if (showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds both services and registers the three receivers; onStop undoes each step.
        super.onStart();

        // The player type is re-read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the local media player service if not yet bound. The bind
        // will be removed in onStop when the activity is no longer needed.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not yet bound; its connection starts the cache
        // sync task.
        if (!cacheBound)
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only when their field is null; onStop unregisters them and
        // clears the field, so each start registers them once.
        if (audioReceiver == null)
        {
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");

            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, playerFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev535138.app541766.Radio149536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev535138.app541766.Radio149536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev535138.app541766.Radio149536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev535138.app541766.Radio149536.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Brings the controls up to date in case the service was already bound and playing this
        // list.
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        // Saves, cancels background work and releases services and receivers acquired in onStart.
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, which
        // would overlap with this save.
        if (playlistExpandable && !Radio149536_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling stops the sync loop between items, and onPostExecute then skips the list
        // refresh.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the player service
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes the next refresh look them up again and makes
        // refreshPlayerUi set the title anew.
        trackTitleView = null;
        seekBar = null;
        // Hides the refresh busy state and clears the pending flag.
        hideRefreshAction();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the track info dialog from the trackInfo fields set by showTrackInfo or restored
        // from saved state, and starts the loading task when the progress dialog is shown.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                // Each section below shows its heading, divider and text together when the value
                // is non-empty and hides all three otherwise.
                if (showingTrackInfo && infoView != null)
                {
                    TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // A missing or empty title is replaced by a fixed "no title" string so the
                        // title row is never blank.
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0)
                            title = getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

                    // Artist, album, year, Shoutcast and description follow the same show-or-hide
                    // rule, each with its own three views.
                    if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null &&
                        trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is restored only in the branch where a description is
                            // shown.
                            final ScrollView scrollView
                                    = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scrolling is posted so it runs after the dialog has been laid
                                // out; infoScrollY is 0 for fresh information and the saved offset
                                // after recreation.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // onPrepareDialog runs each time the progress dialog is shown, including its restore
            // after recreation, so the lookup task for pendingItem is started here rather than
            // where the dialog is requested.
            case PROGRESS_MESSAGE_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams get Shoutcast data, unless the URL equals lastBadUrl, in which
                    // case the dialog opens at once with empty info.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadUrl(item.uri))
                        {
                            pendingItem = item;
                            // The task is kept in infoTask so onDestroy and the dialog's cancel
                            // listener can cancel it.
                            StreamInfoTask.DownloadListener2 listener
                                    = new Radio149536DownloadListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{ item.uri });
                        }
                        else
                            showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    else
                    {
                        // Other items are read either from an app asset or from a remote URI.
                        pendingItem = item;
                        TrackInfoCallback listener = new Radio149536TrackInfoCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            try
                            {
                                // The asset path is the playlist folder joined to the item's URI;
                                // for a folder "music" and URI "a.mp3" it is "music/a.mp3", and
                                // with no folder the URI is used alone.
                                String fullFilename = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;

                                if (audioFolder != null &&
                                    !"".equals(audioFolder))
                                {
                                    fullFilename = audioFolder + "/" + fullFilename;
                                }

                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the fallback below.
                                AssetFileDescriptor afd = getAssets().openFd(fullFilename);

                                assetTask.execute(new AssetFileDescriptor[]{ afd });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // On failure the task and item are cleared, and the dialog still
                                // opens, showing the item's own title and description through a
                                // null info.
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{ item.uri });
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(PROGRESS_MESSAGE_DIALOG);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Delegates unchanged to the superclass.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds each dialog once; later showDialog calls reuse it until removeDialog discards it.
        Dialog dialog = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                // infoView is kept because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(infoView)
                        .a(new DialogInterface.OnClickListener()
                        {
                            // Both the button and a cancel clear showingTrackInfo, so the dialog
                            // is not restored after a later recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).b();
                break;

            case PROGRESS_MESSAGE_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog
                // so the next request creates it fresh.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the running task and drop this dialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_MESSAGE_DIALOG);
                        }
                    }
                });

                dialog = progress;
                break;

            default:
                // Other dialog ids are created by the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onRestart()
    {
        // For an expandable playlist, a restart re-checks the manager: an expanded result triggers
        // another expansion, a saved one is loaded with the one-day age limit, and other states
        // change nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio149536_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                long maxPlaylistAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxPlaylistAgeMillis);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * User is leaving this activity by choice.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set while the instance is kept across a configuration change and cleared
        // again in onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor)
    {
        // A muted swatch color other than white becomes the controls' background; the vibrant
        // color then recolors icons and text.
        if (mutedColor != Color.WHITE)
        {
            toolbarColor = mutedColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(vibrantColor);
    }

    /**
     * Apply the UI theme on the button bar
     * @param color The replacement color to use. Use Color.WHITE to
     *              restore the default.
     */
    private void applyToolbarTheme(int color)
    {
        // Select theme
        if (color == Color.WHITE)
        {
            // For white, the colors come from the theme named by the toolbar_theme attribute; if
            // that attribute resolves to 0, playIconColor keeps its previous value.
            int themeResID = ThemeUtils.getThemeResId(this,
                                                          R.attr
                                                                  .toolbar_theme);
            if (themeResID != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResID));
                playIconColor = color;
            }
        }
        else
        {
            // Any other color is used as given for the icons and text.
            playIconColor = color;
        }

        // Set theme color from buttons
        themeColor = playIconColor;
        // themeColor is the theme's secondary text color derived from the icon color, or the icon
        // color itself when no toolbar theme is set.
        int themeResID = ThemeUtils.getThemeResId(this,
                                                      R.attr
                                                              .toolbar_theme);
        if (themeResID != 0)
        {
            themeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResID), playIconColor);
        }

        // Each control is tinted only if present in the inflated layout.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(playIconColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(playIconColor);

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onBackPressed()
    {
        // Delegates unchanged to the superclass.
        super.onBackPressed();
    }

    /**
     * Handle clicks of the buttons in the media player controller.
     * @param event Information about the click.
     */
    @Override
    public void onClick(View event)
    {
        // Dispatches by the clicked view's id; playback buttons act only when the service object
        // is known.
        if (event != null)
        {
            int id = event.getId();
            if (id == R.id.play)
            {
                // The playlist is handed over before the play intent, so the index sent refers to
                // this list; a missing playlist sends index 0.
                if (audioService != null)
                {
                    // Ensure the player has the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Analytics event
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only when it is playing this list; otherwise
                // the local playlist moves and the rows are redrawn to mark the new current track.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between sequential and shuffle, with a message saying which is now on.
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL)
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // ===============================
    // Override Methods - Context Menu
    // ===============================

    /**
     * Fill the context menu for a long click on a track.
     *
     * @param menu The context menu to fill.
     * @param track The index of the track.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu,
                                              int track)
    {
        // Returns an empty menu for an invalid index; otherwise each entry's id is the track
        // index, which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(track))
            return;

        AudioItem selectedItem = playlist.getItem(track);

        if (selectedItem != null)
        {
            menu.setHeaderTitle(selectedItem.title);

            menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP,
                     track,
                     0,
                     R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs telephony, since a device without a phone has no ringtone
        // to set.
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(AUDIO_CONTEXT_MENU_RINGTONE_GROUP,
                     track,
                     0,
                     R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP,
                     track,
                     0,
                     R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP,
                     track,
                     0,
                     R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP,
                     track,
                     0,
                     R.string.audio_context_menu_share);
        }
    }

    /**
     * Handle a context menu selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Reads the track index from the item id and the action from the group id.
        int itemId = item.getItemId();

        // If the user tapped on the background, there is no track selected.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        // Group ids from the constants select the action; groups not listed go to the superclass.
        int groupId = item.getGroupId();

        switch (groupId)
        {
            case AUDIO_CONTEXT_MENU_AUDIO_ITEM_PLAY:
            case AUDIO_CONTEXT_MENU_AUDIO_ITEM_PLAY_NORMAL:
                playTrack(itemId);
                break;

            // Pause and stop act only when the service is playing this list and the pressed row is
            // its current track, so a long press on another row does nothing.
            case AUDIO_CONTEXT_MENU_AUDIO_ITEM_PAUSE:
                if (audioService != null && playlist != null)
                {
                    // Only pause the playlist if the service is playing this list.
                    boolean isPlayingThisList = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));

                    if (isPlayingThisList)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseAudioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseAudioIntent);
                    }
                }
                return true;

            case AUDIO_CONTEXT_MENU_AUDIO_ITEM_STOP:
                if (audioService != null && playlist != null)
                {
                    // Only stop the playlist if the service is playing this list.
                    boolean isPlayingThisList = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));

                    if (isPlayingThisList)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopAudioIntent);
                    }
                }
                return true;

            // Resets the item's cached progress to 0; if the item is the one now playing, playback
            // is reset first.
            case AUDIO_CONTEXT_MENU_AUDIO_ITEM_DELETE_CACHE_FILE:
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;

                    boolean isPlayingThisList = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));

                    if (isPlayingThisList)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);

                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);

                        updated = true;
                    }

                    // Rows are redrawn only after a change was actually made.
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // pendingItem is set before showDialog so that onPrepareDialog, which starts the
            // lookup, finds the item.
            case AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        // Kept so that onPrepareDialog can load the item's information,
                        // also after the progress dialog is restored.
                        pendingItem = selectedItem;

                        showDialog(PROGRESS_MESSAGE_DIALOG);
                    }
                }
                return true;

            // Only downloadable, non-stream items are cached; without a bound cache service the
            // download is requested by intent with autoplay off.
            case AUDIO_CONTEXT_MENU_AUDIO_ITEM_ADD_TO_CACHE:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selectedItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
                                            selectedItem.uri);
                            intent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case AUDIO_CONTEXT_MENU_AUDIO_ITEM_REMOVE_FROM_CACHE:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
                return true;

            // Deletion falls back to an intent to the cache service when it is not bound.
            case AUDIO_CONTEXT_MENU_AUDIO_ITEM_DELETE:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(selectedItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
                                            selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Downloads the track and attaches a PendingIntent that asks the player service to
            // play it, carrying the index, playlist id, manager prefix, title and a nested
            // PendingIntent that loads the saved playlist.
            case AUDIO_CONTEXT_MENU_AUDIO_ITEM_PLAY_TAP_CACHE:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Separate request codes from RequestCodes.next() are used for the two
                        // PendingIntents; PendingIntent matching ignores extras, so equal intents
                        // under one code would resolve to a single PendingIntent.
                        int handlerId = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;

                        Intent onTapIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY",
                                                        null,
                                                        this,
                                                        AudioService.class);
                        onTapIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", itemId);
                        onTapIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                            onTapIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID",
                                                 currentPlaylist.id);

                        onTapIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
                                             Radio149536_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            onTapIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);

                        Intent loadIntent = Radio149536_PlaylistManager.createLoadIntent(this, "Radio149536_playlist.json");
                        int loadRequestId = RequestCodes.next();
                        onTapIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                             PendingIntent.getService(this, loadRequestId, loadIntent, 0));

                        PendingIntent onTapPendingIntent = PendingIntent.getService(this,
                                                                                    handlerId,
                                                                                    onTapIntent,
                                                                                    0);

                        // With a bound cache service the download starts directly; otherwise the
                        // autoplay intent travels as an extra of a download intent.
                        if (onTapPendingIntent != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.startDownload(selectedItem.uri,
                                                                false,
                                                                true,
                                                                onTapPendingIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
                                                        selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT",
                                                        onTapPendingIntent);

                                startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    else
                        return true;
                }
                else
                    return true;
                // This break, like the one after the plain play case, leads to the shared ending
                // that returns true; every other case returns inside the switch.
                break;

            // Sound settings need the write settings permission first; when it is already granted
            // the flow goes on to the storage permission, with the track index carried along.
            case AUDIO_CONTEXT_MENU_RINGTONE_GROUP:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermission(SET_RINGTONE_REQUEST, itemId);
                    else
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, itemId);
                }
                return true;

            case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermission(SET_NOTIFICATION_SOUND_REQUEST, itemId);
                    else
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, itemId);
                }
                return true;

            case AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermission(SET_ALARM_SOUND_REQUEST, itemId);
                    else
                        requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, itemId);
                }
                return true;

            // Shares the chosen item's description, or shows a message when the playlist or item
            // is missing.
            case AUDIO_CONTEXT_MENU_SHARE_GROUP:
                if (shareAllowed)
                {
                    Intent intent = null;
                    int resID = -1;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null)
                        {
                            String description = describeItem(selectedItem);

                            if (description.length() == 0)
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else
                            resID = R.string.error_could_not_get_selected_item;
                    }
                    else
                        resID = R.string.error_no_playlist;

                    if (intent != null)
                        startActivity(intent);
                    else
                        Toast.makeText(this, resID, Toast.LENGTH_LONG).show();
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Analytics event
        analyticsEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    // ===============================
    // Utility Methods
    // ===============================

    private boolean isNewBadUrl(String trackUrl)
    {
        // True for any non-null URL different from lastBadUrl; with lastBadUrl null every non-null
        // URL counts as new.
        boolean isNewBadUrl = trackUrl != null && !trackUrl.equals(lastBadUrl);
        return isNewBadUrl;
    }

    /**
     * @return True if the cache service has the named file on disk.
     */
    private boolean isCacheFilePresent(String fileName)
    {
        // The checks short-circuit, so no file path is requested without a bound service or
        // without a non-empty file name.
        return audioCacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Show track information.
     * @param item The audio item whose information should be added to the dialog.
     * @param info The returned information.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Clearing the task and item first marks the lookup as finished before the UI update is
        // queued.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // The dialog work is posted to the handler created with this activity, so it runs on
            // that thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(PROGRESS_MESSAGE_DIALOG);

                    // With no Shoutcast data the item's own title is used and the Shoutcast
                    // section is left empty, so it is hidden.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        // Keep the one we have
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Use the updated versions
                        String paragraphSeparator = System.getProperty("line.separator");
                        // A non-empty song title is added under the station title after two line
                        // separators, giving for example the station name, a blank line, then the
                        // song.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + paragraphSeparator + paragraphSeparator + info.getSongTitle() : item.title;

                        StringBuilder shoutcastBuilder = new StringBuilder();

                        // Builds five lines: online or offline from status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online
                                                                           : R.string.metadata_status_offline));

                        shoutcastBuilder.append(paragraphSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                                                          info.currentListeners,
                                                          info.uniqueListeners));

                        shoutcastBuilder.append(paragraphSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners,
                                                          info.peakListeners));

                        shoutcastBuilder.append(paragraphSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners,
                                                          info.maxListeners));

                        shoutcastBuilder.append(paragraphSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate,
                                                          info.bitrate));

                        trackInfoShoutcast = shoutcastBuilder.toString();
                    }
                    // Artist, album and year are emptied, so their sections are hidden; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     * @param maxAge The maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maxAge)
    {
        // Asks the playlist manager service to load the saved playlist file if it is no older than
        // maxAge; the outcome arrives as a loaded or not-loaded broadcast to
        // PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.mivorio.dev535138.app541766.Radio149536.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Radio149536_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149536_playlist.json");
        loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void refreshPlaylist()
    {
        // Asks the manager to expand the playlist from the resource arrays and save it afterwards;
        // the result arrives as an expanded or error broadcast.
        Intent refreshIntent
                = new Intent("com.mivorio.dev535138.app541766.Radio149536.PlaylistManager.action.EXPAND",
                             null,
                             getApplicationContext(),
                             Radio149536_PlaylistManager.class);
        // A fresh playlist with the same path and id is given to the manager as its current
        // playlist before the expand request starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149536/radio_playlist_541766_535138_149536";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio149536_PlaylistManager.setCurrentPlaylist(expander.build());
        refreshIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID",
                               R.array.Radio149536_track_files);
        refreshIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID",
                               R.array.Radio149536_track_titles);
        refreshIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               R.array.Radio149536_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               R.array.Radio149536_track_types);
        refreshIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149536_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(refreshIntent);

        // Marks the refresh action busy until the expanded or error broadcast hides it.
        showRefreshAction();
    }

    /**
     * Prepare the list and start any pending autoplay.
     */
    private void setupList()
    {
        // Installs the current playlist in the list, restores the scroll position and then runs
        // any pending autoplay.
        if (recyclerView == null)
            return;

        // The adapter is created once; later playlists are handed to it so the same adapter
        // rebinds its rows.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149536));
        else
        {
            // Hand the new playlist to the adapter so that it rebinds its views.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the first visible row saved by savePlaylistIndex, or to row 0 if none
        // was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int firstVisible = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }

        // Autoplay here uses the same stopped-or-paused-elsewhere rule as the service connection;
        // if the service is not yet known, both autoplay fields are left for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Play the track requested by the starting intent.
                boolean isServiceRunningThis
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() &&
                    !isServiceRunningThis)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // Nothing more to do when no autoplay is pending.
                if (!autoPlayPending)
                    return;

                // Start the playlist from the top.
                boolean isServiceRunningThis
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() &&
                    !isServiceRunningThis)
                    playTrack(0);
            }

            // Cleared after either branch so autoplay happens at most once.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int track)
    {
        // A negative position means no valid row and is ignored.
        if (track < 0)
            return;

        playTrack(track);

        // Analytics event
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns the shared preferences shared by the audio activities.
     * @return The shared preferences to use for AudioActivity.
     */
    private SharedPreferences getAudioPreferences()
    {
        // Preferences in one named file shared by the audio activities, holding the playlist and
        // repeat modes.
        SharedPreferences settings
                = getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity",
                                       Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * Returns the playback order for new playlists.
     * @return Always sequential playback order.
     */
    private Playlist.PlaybackOrder getPlaybackOrder()
    {
        // The order is taken from this playlist if present, else from the service, else
        // SEQUENTIAL.
        Playlist.PlaybackOrder order = null;

        if (order == null)
        {
            if (playlist != null)
                order = playlist.playbackOrder;
            else if (audioService != null)
                order = audioService.getPlaybackOrder();
            else
                order = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Set the playback order of this playlist and the service's playlist, and remember it.
     * @param order The new playback order.
     * @param message A message to show, or null for none.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder order, String message)
    {
        // Both this playlist and the service's playlist are updated, which may be the same object,
        // so the change holds whichever one plays next.
        if (playlist != null)
            playlist.playbackOrder = order;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.playbackOrder = order;

        // The mode is persisted by name with commit, which writes synchronously.
        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        // A toast appears only for a non-empty message; the options menu passes null.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Set the repeat mode of the service and this playlist, and remember it.
     * @param mode The new repeat mode.
     * @param message A message to show, or null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service gets the mode through its setter, while this playlist's field is set
        // directly.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Save the last viewed track in the preferences.
     */
    private void savePlaylistIndex()
    {
        // Stores the first fully visible row together with the playlist's playback state and
        // current index.
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is completely visible, so row 0 is stored
            // instead.
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0; // If we couldn't find a complete view, use the first position.

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return True if the player service is using this activity's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Compares this activity's playlist with the service's playlist; false whenever either one
        // is unknown.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void showRefreshAction()
    {
        // With a menu item present the busy state is applied to it at once; otherwise
        // refreshSpinning records it for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void hideRefreshAction()
    {
        // The flag is cleared in both cases, so a later menu creation does not show a stale busy
        // state.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Records the sound request and track index, then asks the user whether to open the system
     * write settings screen for this package.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    // The result comes back in onActivityResult under WRITE_SETTINGS_REQUEST_CODE,
                    // where the stored request continues.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent launchIntent
                                = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        launchIntent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                        startActivityForResult(launchIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    // Any other button or a cancel drops the stored request so it is not resumed
                    // later.
                    default:
                        // Reset the pending request if the user clicks the back button
                        // or taps the negative button.
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Show a simple Yes/No dialog.
     * @param message The message to show.
     * @param clickListener The listener to call when the user clicks on either button.
     * @param cancelListener The listener to call when the user cancels the confirmation dialog by a means other than clicking a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.b(message);
        builder.a(clickListener);
        builder.b(clickListener);
        builder.a(cancelListener);

        builder.b().show();
    }

    /**
     * Sets the sound at once when storage permission is held; otherwise asks for it, showing an
     * explanation first when Android suggests one.
     */
    private void requestStoragePermission(final int requestCode, final int position)
    {
        // The request and track are recorded first, because the permission result arrives later in
        // onRequestPermissionsResult.
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;

        boolean storagePermissionGranted
                = ContextCompat.checkSelfPermission(this,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;

        if (storagePermissionGranted)
        {
            switch (requestCode)
            {
                case SET_RINGTONE_REQUEST:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND_REQUEST:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND_REQUEST:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The sound was set directly, so nothing remains pending.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
        else
        {
            // shouldShowRequestPermissionRationale is true when the user denied the permission
            // before without choosing not to be asked again.
            boolean permissionRequestNeeded
                    = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                          Manifest.permission
                                                                                  .WRITE_EXTERNAL_STORAGE);

            if (permissionRequestNeeded)
            {
                DialogInterface.OnClickListener clickListener
                        = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored pending request, so
                                // onRequestPermissionsResult chooses the matching sound type.
                                ActivityCompat.requestPermissions(Radio149536.this,
                                    new String[]
                                        {
                                            Manifest
                                                    .permission
                                                    .WRITE_EXTERNAL_STORAGE
                                        },
                                            pendingPermissionRequest);
                                break;

                            default:
                                // Reset the pending request if the user clicks the back button
                                // or taps the negative button.
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Reset the pending request if the user cancels
                        // the dialog by a means other than
                        // a button tap on the buttons.
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  clickListener,
                                  cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from Android M; on older versions the write settings
        // permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * @return True if the phone has telephony.
     */
    private boolean hasTelephony()
    {
        // A missing telephony manager is treated as having telephony; PHONE_TYPE_NONE marks a
        // device without a phone radio.
        TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return tm == null ||
               tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text for an item: the title with artist, album and year in brackets, plus
     * the URI for remote items, all wrapped in the listening text.
     */
    private String describeItem(AudioItem selectedItem)
    {
        String description = "";

        if (selectedItem != null)
        {
            String title = selectedItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;

                boolean hasArtist = artist != null &&
                                    artist.length() > 0;
                boolean hasAlbum = album != null &&
                                   album.length() > 0;
                boolean hasYear = year != null &&
                                  year.length() > 0;

                // The bracket holds only the non-empty parts, comma separated; title "Song",
                // artist "A" and year "1999" give "Song (A, 1999)".
                if (hasArtist ||
                    hasAlbum ||
                    hasYear)
                {
                    StringBuilder text = new StringBuilder();
                    text.append(title);
                    text.append(" (");
                    if (hasArtist)
                    {
                        text.append(artist);
                        if (hasAlbum)
                        {
                            text.append(", ");
                            text.append(album);
                        }
                        if (hasYear)
                        {
                            text.append(", ");
                            text.append(year);
                        }
                    }
                    else if (hasAlbum)
                    {
                        text.append(album);
                        if (hasYear)
                        {
                            text.append(", ");
                            text.append(year);
                        }
                    }
                    else if (hasYear)
                    {
                        text.append(year);
                    }
                    text.append(")");

                    title = text.toString();
                }

                if (selectedItem.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += selectedItem.uri;
                }
                description = title;
            }
            else if (selectedItem.uri != null &&
                     selectedItem.uri.length() > 0)
                description = selectedItem.uri;
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Sets the current index first so the adapter and the service both see the chosen track.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
            selectedItem = (AudioItem) adapter.getItem(track);

        // Playback starts only when both the row's item and the service object are known;
        // otherwise only the index changes.
        if (selectedItem != null && audioService != null)
        {
            // Ensure the player has the playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", track);
            startService(intent);

            // Make sure we update the UI.
            trackTitleView = null;

            // If the bind was lost, the same play intent is used to bind again, and the connection
            // callback then refreshes the controls.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Hands the chosen track to SetRingtoneService as a ringtone, notification or alarm sound,
     * after checking storage, the item and the device.
     */
    private void setAsRingtone(int position, int type)
    {
        // External storage must be mounted; otherwise the message names the requested sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position))
                    selectedItem = playlist.getItem(position);

                if (selectedItem != null)
                {
                    // A live stream cannot become a sound file, so it is refused with a message
                    // naming the type.
                    if (selectedItem.type.isLiveStream())
                    {
                        String message
                                = getString(R.string.unable_to_set_live_stream,
                                            ringtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     ringtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
    }

    /**
     * One Toast is reused, so a new message replaces the shown text rather than queueing a second
     * toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Update the track title view and remember the text.
     * @param text The text to show.
     */
    private void setTrackTitle(String text)
    {
        // statusText is kept for saved state and for comparisons with the no-track text in
        // AudioServiceReceiver.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int resID = -1;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resID);
    }

    /**
     * Refresh the player's user interface to show the current track
     * and position information when the service uses this playlist.
     */
    private void refreshPlayerUi()
    {
        // Does nothing unless the service is playing this playlist, so another list's playback
        // never shows in these controls.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is set only when the view is not cached, which is why callers clear
                // trackTitleView to force an update.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                // A position of -1 shows "0:00"; any other value is formatted by TimeFormatter.
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position)
                                                  : "0:00");

                // While playing, progressUpdater is scheduled one second ahead and keeps
                // rescheduling itself.
                if (audioService.isPlaying())
                {
                    // Keep updating the current time while playing.
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            // Set the play and pause button states.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Update the button state to match the audio player state.
     * @param isPlaying True if the player is playing. Otherwise, false.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playing counts only when it is this playlist, so the play button stays visible while
        // another list plays.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hand a newly loaded playlist to the player service, keeping the current
     * track where the service is already playing the same playlist.
     * @param newPlaylist The loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Gives a freshly loaded playlist to the service while keeping the service's current track
        // where the lists agree.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentServicePlaylist = audioService.getPlaylist();

            if (currentServicePlaylist != null)
            {
                Playlist.prepare();

                // When the service's list no longer matches this activity's list, it is adjusted
                // only if it is the same playlist as the new one; otherwise the method returns
                // without handing over the new list.
                if (!currentServicePlaylist.matches(playlist))
                {
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int trackIndex = currentServicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or points at a different item than the one
                    // playing, the playing item is searched in the new list, first as an item and
                    // then by URI.
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(currentServicePlaylist.getItem(trackIndex),
                                            audioService.getCurrentItem()))
                    {
                        // Look for the current track in the new list.
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else
                            trackIndex = -1;
                    }

                    // An index not found leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The new list takes over the service's playback state so the rows show the right
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Update the service's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the playlist manager service: loaded and expanded playlists replace the
     * current one, a failed load starts an expansion, and errors may end the refresh busy state.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev535138.app541766.Radio149536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it refers to the list the
                // service had with the old playlist, or to no list at all.
                boolean serviceUsesPlaylist = audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist starts with repeat off and keeps the playback order of the
                // previous playlist, read before the replacement.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Radio149536_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // The service is synced before setupList runs so any autoplay there sees the
                    // updated service list.
                    syncServicePlaylist(playlist);

                    setupList();

                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the UI
                    refreshPlayerUi();

                    // As after a reconnect, a paused service on this list restarts the blinking
                    // time.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            if (blinkTimer != null)
                                blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev535138.app541766.Radio149536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                refreshPlaylist();
            else if ("com.mivorio.dev535138.app541766.Radio149536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, without saving here, since the expand request already
                // asks the manager to save afterwards.
                boolean serviceUsesPlaylist = audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Radio149536_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    setupList();

                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh busy state ends once the expanded playlist arrives.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev535138.app541766.Radio149536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Ignore it.
            }
            else if ("com.mivorio.dev535138.app541766.Radio149536.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is turned into the enum with valueOf, which throws
                // IllegalArgumentException for an unknown name; only an expansion error ends the
                // busy state.
                String statusName = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    /**
     * The manager's current playlist is set before the save intent, which carries only the file
     * name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev535138.app541766.Radio149536.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Radio149536_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME",
                            "Radio149536_playlist.json");
        Radio149536_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // ===============================
    // Inner class - Audio Service Receiver
    // ===============================

    /**
     * The BroadcastReceiver for the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * The BroadcastReceiver for the AudioService. Updates the player controls
     * when the service uses this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every action is ignored unless the service is playing this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as an enum constant name and is turned back into a
                // PlaybackState.
                String stateName = intent
                        .getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // While buffering, the pause button shows, blinking stops with the time
                    // visible, and the time and seek bar restart at zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the time when starting to buffer.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // The seek bar is looked up again here because onStop clears it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title unless it already says there is no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's play state is current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position updates the seek bar when it exists; the time text is updated
                // either way.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION",
                                                      0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION",
                                                      0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                // An empty text shows the no-track string; when stopped while a real title is
                // shown, the title is blanked instead.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null ||
                    nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null &&
                         audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action))
            {
                // An error message from the service replaces the title text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background task which brings the cache states of the playlist's items
     * in line with the cached files and the player state.
     */
    final class CacheSyncTask
        extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the cache connection before execute; every read in the task goes through this
         * reference.
         */
        Radio149536 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Runs on a worker thread; the playlist captured here only guards the start, while the
            // loop reads the activity's playlist field.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Queued downloads are restarted only while the network is connected.
                boolean backgroundDataEnabled = NetworkState.isConnected();

                AudioService audioService = activity.audioService;
                if (audioService != null)
                {
                    // Decides whether the playing item may be marked in this list.
                    boolean isServiceRunningThis
                            = activity.playlist.isSamePlaylist(audioService.getPlaylist());

                    // When another list plays, an empty item is compared instead, so no row
                    // matches the playing item.
                    AudioItem currentItem = isServiceRunningThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // isCancelled is checked on each pass so cancelling from onStop ends the loop
                    // between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean matchesPlaying = item.isSameAs(currentItem);

                        // Only items known to the cache service are checked against their files.
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A retained item stays retained only with its file present.
                            if (cacheItem.retained)
                            {
                                // A retained item must still have its file.
                                if (!activity.isCacheFilePresent(cacheItem.fileName))
                                {
                                    // A retained item whose file is gone is no longer retained.
                                    activity.audioCacheService.setItemRetained(uri,
                                                                               false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded item becomes retained under the same condition.
                                // Otherwise it goes back to NONE.
                                if (activity.isCacheFilePresent(cacheItem.fileName))
                                    activity
                                            .audioCacheService
                                            .setItemRetained(uri, true);
                                else
                                    activity
                                            .audioCacheService
                                            .setItemStatus(uri,
                                                           CacheItem.CacheState.NONE);

                                updated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued, downloadable, non-stream item is handed to the cache
                            // service to download.
                            if (backgroundDataEnabled &&
                                cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() &&
                                    !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                      cacheState == CacheItem.CacheState.STREAMING) &&
                                     (!isServiceRunningThis ||
                                      !matchesPlaying))
                            {
                                activity
                                        .audioCacheService
                                        .setItemStatus(uri,
                                                       CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The remaining updates apply only to the item the service is playing from
                        // this list.
                        if (!isServiceRunningThis || !matchesPlaying)
                            continue;

                        // Update for playing or streaming state
                        if (audioService.isPlaying())
                        {
                            // Streaming and local playback get different states; a paused player
                            // marks the item PAUSED.
                            if (audioService.isStreaming())
                                activity.audioCacheService
                                        .setItemStatus(uri,
                                                       CacheItem.CacheState.STREAMING);
                            else
                                activity.audioCacheService
                                        .setItemStatus(uri,
                                                       CacheItem.CacheState.PLAYING);
                            updated = true;
                        }
                        else if (audioService.isPaused())
                        {
                            activity.audioCacheService
                                    .setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
                else
                {
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.retained)
                            {
                                if (!activity.isCacheFilePresent(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemRetained(uri,
                                                                               false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (activity.isCacheFilePresent(cacheItem.fileName))
                                    activity
                                            .audioCacheService
                                            .setItemRetained(uri, true);
                                else
                                    activity
                                            .audioCacheService
                                            .setItemStatus(uri,
                                                           CacheItem.CacheState.NONE);

                                updated = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // Runs on the main thread; the rows are redrawn only if something changed and the task
            // was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Updates the elapsed time once a second while playing; it reschedules itself through the seek
     * bar when present, otherwise through the time view, and stops when the service is no longer
     * playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
