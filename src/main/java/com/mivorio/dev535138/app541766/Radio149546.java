/*
 * Shows one radio playlist in a RecyclerView, plays it through a bound AudioService and reconciles
 * per-track cache records through a bound AudioCacheService. The playlist is built from four
 * resource arrays or, when those arrays make it expandable, loaded, expanded and saved by
 * Radio149546_PlaylistManager, which answers with local broadcasts. onStart binds both services
 * and registers the receivers, and onStop undoes this, so callbacks arrive only between those two
 * calls. Track details go from showDialog(INFO_PROGRESS) through a background task into the
 * trackInfo fields that INFO_DIALOG shows. Sound-setting requests pass write-settings and storage
 * checks, and the pendingPermission fields carry them across the asynchronous answers.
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

/**
 * Acts as its own click handler for the player buttons, and as the item-click and context-menu
 * listener that setupAdapter hands to PlaylistAdapter.
 */
public class Radio149546 extends MivorioActivity
 implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
  {
  @Override
  protected void setContentView () {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor () { return false; }
  @Override
  protected String getActivityTitleForAnalytics () {
    return (getString(R.string.Radio149546_activity_title));
  }
  @Override
  protected String getActivityTypeForAnalytics () { return ("Radio"); }
  @Override
  protected boolean isDetailActivity () { return (false); }
  
  /**
   * Parent activity class names are read from the activity_000_classes array resource on every
   * call.
   */
  @Override
  public String[] getParentClassNamesArray () {
    return (getResources().getStringArray(R.array.activity_000_classes));
  }
  
  /**
   * Static, so every instance of this screen shares one checker, and it survives recreation on
   * rotation.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker(); 
  @Override
  protected boolean isParentReachable () {
    return (parentChecker.isReachable(this, "material"));
  }
  
  @Override
  protected boolean isToolbarEnabled () { return (true); }
  
  private static boolean enabled = true;
  /**
   * Starts at -1 and is filled once in onCreate; the share actions pass it back to
   * AppInfo.getAppName to build their fallback text.
   */
  int themeColor = -1;
  private int toolbarColor;
  /**
   * Request code for the system write-settings screen opened by showWriteSettingsDialog;
   * onActivityResult matches on it to resume a pending sound request.
   */
  private static final int REQUEST_OVERLAY = 50;
  /**
   * When this and pendingPermissionTrack are -1, no sound request is waiting; both are set before
   * any dialog or permission prompt, and reset on refusal, cancel or completion.
   */
  private int pendingPermissionRequest;
  private int pendingPermissionTrack;
  /**
   * Each code serves both as the kind of pending request and as the permission request code, and
   * maps to one RingtoneManager type in checkPermissionThenSet and onRequestPermissionsResult.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_ALARM_SOUND = 3;
  
  /**
   * Overwritten from PodcastPreferences in each onStart, so the STREAM value only holds until the
   * first start.
   */
  private PlayerType audioType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint for the player buttons and texts; applyToolbarTheme replaces it with the toolbar theme
   * colour or the swatch colour.
   */
  private int defaultTextColor = 0xdfffffff;
  private int toolbarTextColor = 0xdfffffff;
  /**
   * serviceBound is true only between onServiceConnected and unbinding or disconnection;
   * serviceStarting marks a bind already requested, so onStart does not bind again while the
   * connection is pending.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private ServiceConnection playerConnection;
  private ServiceConnection cacheConnection;

  /**
   * Display rotation captured once in onCreate; -1 remains when no display is available.
   */
  private int screenRotation = -1;
  
  /**
   * True when the track resources need the playlist manager; it gates saving in onStop and
   * reloading in onRestart, and is kept across recreation.
   */
  private boolean playlistExpandable;
  /**
   * Set only on a fresh launch that did not come from a notification. Whichever of
   * onServiceConnected and setupAdapter first has both a playlist and a service clears it, so
   * track 0 is started at most once.
   */
  private boolean autoPlayPending;
  /**
   * Records that the refresh animation is owed because the refresh menu item did not exist yet;
   * onCreateOptionsMenu starts the animation once the item appears.
   */
  private boolean refreshProgressActive;
  /**
   * Whether the refresh item stays in the options menu; only expandable playlists get it.
   */
  private boolean needRefresh;
  /**
   * Null until the menu is built, and null again when the refresh item is removed, so the
   * animation helpers skip the menu call.
   */
  private MenuItem refreshMenuItem;
  private PlaylistCacheTask cacheTask;
  
  /**
   * May be replaced by the service's own Playlist object when both describe the same playlist;
   * after that, changes to index or order are seen by both sides.
   */
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private TrackInfoCallback trackInfoLoader;
  
  private ImageButton playButton, pauseButton, stopButton;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Track index requested by the launching intent; -1 means none, and it is reset to -1 once used
   * so it fires only once.
   */
  private int autoPlayTrack = -1;

  /**
   * Last text given to setTrackTitle. It is saved in the bundle so the title line survives
   * recreation, and compared with no_track when playback stops.
   */
  private String statusText;
  /**
   * The ringtone, notification and alarm flags start false and nothing in this class changes them,
   * so those context-menu entries are not offered; share starts true.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  
  /**
   * Set true when a non-configuration instance is retained, and false in onPause.
   */
  private boolean configChanging;
  
  /**
   * Builds the view hierarchy, restores dialog and refresh state from the bundle, decides whether
   * to autoplay, defines both service connections, and then gets the playlist either straight from
   * resources or through the playlist manager. Binding waits for onStart, which uses the
   * connections defined here.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // A new instance starts with no pending sound request; the values are reset before the
    // superclass runs.
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
    super.onCreate(savedInstanceState);
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio149546_activity_title);

    // The controls area is a ViewStub filled with radio_controls. Passing -1 (View.NO_ID) lets the
    // inflated root keep the id it has in that layout instead of being given a new one.
    ViewStub radioInflater = (ViewStub) findViewById(R.id.music_controls);
    if (radioInflater != null) {
      radioInflater.setLayoutResource(R.layout.radio_controls);
      radioInflater.setInflatedId(-1);
      View radioControls = radioInflater.inflate();
      if (radioControls == null) radioInflater.setVisibility(View.GONE);
    }

    // Each button is optional in the layout, so its listener is attached only when the view
    // exists.
    playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    
    pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    
    // The recycler must be present in audio_main; unlike the buttons, it is used without a null
    // check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Only filled while still -1, which is the case on each new instance.
    if (themeColor == -1) themeColor = AppInfo.getAppNameResId(this);

    Intent intent;
    // Local copies of the restored flags; when either is set, the playlist load below asks for a
    // maximum age of 0.
    boolean showingTrackInfo = false;
    boolean hasTrackInfo = false;
    
    // Restores everything onSaveInstanceState wrote, under the same keys; with no bundle, all
    // track-info fields stay null.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = this.showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) hasTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Reapplying the saved status puts the previous title back into the title view straight
      // away.
      if (statusText != null) setTrackTitle(statusText);
      refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    boolean fromNotification = false;
    intent = getIntent();
    if (intent != null) {
      // Read only on a fresh start, so recreating the screen after rotation does not start the
      // requested track again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Example: launched with no bundle and no notification flag, autoPlayPending becomes true;
    // reopened from the player notification, or recreated, it stays false and current playback is
    // left alone.
    if (savedInstanceState == null && !fromNotification) {
      autoPlayPending = true;
    }

    playerConnection = new ServiceConnection() {
      // On connection it stores the service, refreshes the player views, resumes the pause blink,
      // reconciles the two playlists and runs any pending autoplay.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        // called when the connection is made
        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        // The service is taken from the binder's serviceRef and can be null; every later use in
        // this callback checks for that.
        serviceBound = true;
        
        refreshPlayerUi();
        
        // A session that is already paused gets the time-field blink here, matching what
        // AudioServiceReceiver does when a Paused broadcast arrives.
        if (audioService != null && isPlaylistPlaying()) {
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTask != null) blinkTask.start();
          }
        }
        // Three cases. If the service has no tracks, it takes this playlist without playing. If it
        // holds the same playlist, this screen adopts the service's instance and points the
        // adapter at it. Otherwise the service keeps its other playlist untouched.
        Playlist servicePlaylist = null;
        if (playlist != null && audioService != null) {
          servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          } else if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
          // An explicit AutoPlayTrack from the intent wins over the default of track 0. Both flags
          // are cleared so playback starts only once. As in setupAdapter, it starts only when the
          // service is stopped, or paused on another playlist.
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // Example: when the service is paused on this same playlist, mayAutoPlay is false, so
          // the paused track is kept and not replaced by track 0.
          boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
          if (autoPlayTrack >= 0) {
            if (mayAutoPlay) {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else {
            if (autoPlayPending) {
              if (mayAutoPlay) {
                playTrack(0);
              }
              autoPlayPending = false;
            }
          }
        }
      }
      @Override
      public void onServiceDisconnected(ComponentName className) {
          // received when service unexpectedly disconnects
        serviceBound = false;
      }
    };
    
    cacheConnection = new ServiceConnection() {
      // Points the cache service at its data file and this screen's cache file, then starts the
      // reconciliation task. The task comes last because it reads activity.audioCacheService,
      // which is assigned just above.
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        cacheBound = true;
        
        audioCacheService.setActiveFile("audio_cache.dat");
        audioCacheService.requestLoad("Radio149546_cache.dat");
        // Kept in cacheTask so onStop can cancel it; the task reaches this screen through its
        // activity field, which must be set before execute.
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = Radio149546.this;
        cacheTask.execute();
      }
      @Override
      public void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        trackInfoLoader = null;
      }
    };
    
    // While the manager is already loading, no load or build starts here; the playlist arrives
    // later through PLAYLIST_LOADED or PLAYLIST_EXPANDED.
    if (!Radio149546_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio149546_track_types, R.array.Radio149546_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, the same value onRestart passes. It drops
        // to 0 when a track-info dialog was showing or being fetched.
        long maxAge = (showingTrackInfo || hasTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
        loadPlaylist(maxAge);
      } else {
        // A non-expandable playlist is built synchronously from the four track arrays, with repeat
        // off and the current playback order, and the adapter is attached at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149546/radio_playlist_541766_535138_149546";
        Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio149546_track_files, R.array.Radio149546_track_titles, R.array.Radio149546_track_descriptions, R.array.Radio149546_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.playbackOrder = getPlaylistMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id; expandPlaylist sets the same id, so both ways
        // of building give the playlist the same id.
        tracks.id = getClass().getName();
        playlist = tracks.build();
        
        setupAdapter();
      }
    } else {
      // The playlist manager is already loading the playlist.
      if (savedInstanceState == null) {
        // After recreation the restored flags already hold these values, so they are recomputed
        // only on a fresh start.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio149546_track_types, R.array.Radio149546_track_files);
        needRefresh = playlistExpandable;
      }
      // A running expansion gets its refresh animation back; PLAYLIST_EXPANDED or an
      // ERROR_EXPANDING status stops it.
      if (Radio149546_PlaylistManager.isExpanding(this)) startRefreshAnimation();
    }
    
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // onDelayedAdLoad repeats the same load into the same layout.
    LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, ad);
 
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      screenRotation = display.getRotation();
    }
    
    // -1 tells applyToolbarTheme to take colours from the toolbar theme; onToolbarSwatchReady
    // applies them again later.
    applyToolbarTheme(-1);
  }
  
  /**
   * Picks the tint for the player controls: with -1 it reads the text colour of the toolbar theme,
   * otherwise it uses the given colour. If the theme attribute is missing, -1 keeps the previous
   * defaultTextColor. Because -1 is the marker, an explicit opaque white (0xFFFFFFFF equals -1 as
   * an int) also takes the theme path.
   */
  private void applyToolbarTheme (int color) {
    if (color == -1) {
      int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        defaultTextColor = color;
      }
    } else {
      defaultTextColor = color;
    }
    // toolbarTextColor starts as the chosen tint and is replaced by the theme's secondary text
    // colour when a toolbar theme exists.
    toolbarTextColor = defaultTextColor;
    int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      Context titleColor = ThemeUtils.getThemedContext(this, toolbarThemeId);
      toolbarTextColor = ThemeUtils.getSecondaryTextColor(titleColor, defaultTextColor);
    }
    
    // Play, pause and stop icons are tinted with SRC_IN, so each keeps its shape and takes only
    // the colour; the title and time texts get the same colour as text colour.
    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) title.setTextColor(defaultTextColor);
    
    TextView text = (TextView) findViewById(R.id.time_current);
    if (text != null) text.setTextColor(defaultTextColor);

    ImageView stopImage = (ImageView) findViewById(R.id.stop);
    if (stopImage != null) {
      stopImage.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Called with colours chosen for the toolbar. A body colour of -1 leaves the controls background
   * alone, and a title colour of -1 makes applyToolbarTheme fall back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady (int bodyColor, int titleColor) {
    if (bodyColor != -1) {
      toolbarColor = bodyColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) controls.setBackgroundColor(toolbarColor);
    }
    applyToolbarTheme(titleColor);
  }

  /**
   * Managed-dialog ids: INFO_PROGRESS stays up while details are fetched, and INFO_DIALOG shows
   * them; both go through onCreateDialog and onPrepareDialog.
   */
  private static final int INFO_DIALOG = 2;
  private static final int INFO_PROGRESS = 3;
  
  /**
   * Creates each managed dialog once; the framework then reuses it and calls onPrepareDialog
   * before every show. removeDialog forces a fresh creation the next time.
   */
  @Override
  protected Dialog onCreateDialog (int id) {
    Dialog dialog = null;
    android.support.v7.app.AlertDialog.Builder builder;
    
    switch (id) {
      case INFO_PROGRESS:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch, forgets the item and removes the dialog,
        // so the next request creates and prepares a new one.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel (DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(INFO_PROGRESS);
            }
          }
        });
        dialog = progress;
        break;
      case INFO_DIALOG:
        // A new track-info view is inflated on every creation and kept in trackInfoView;
        // onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.a();
        builder.a(trackInfoView);
        builder.a(new DialogInterface.OnClickListener() {
          @Override
          public void onClick (DialogInterface dialog, int which) {
            // Closing by the button or by cancelling clears showingTrackInfo, which is saved in
            // the bundle and gates the field filling in onPrepareDialog.
            showingTrackInfo = false;
          }
        });
        builder.a(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel (DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.b();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    
    return (dialog);
  }
  
  /**
   * One listener serves both dialog buttons; callers tell them apart by the which argument, and
   * treat anything other than BUTTON_POSITIVE as a refusal.
   */
  private void showPermissionDialog (String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener onCancel) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.b(message).
     a(action).
     b(action).
     a(onCancel);
    android.support.v7.app.AlertDialog dialog = builder.b();
    dialog.show();
  }
  
  /**
   * Sets the sound at once when storage write permission is already held. Otherwise it asks for
   * the permission, directly or after a rationale dialog, and the answer arrives in
   * onRequestPermissionsResult, which uses the stored pending values.
   */
  private void checkPermissionThenSet (int requestCode, int trackIndex) {
    // Stored first because the permission answer comes back asynchronously and carries only the
    // request code.
    pendingPermissionRequest = requestCode;
    pendingPermissionTrack = trackIndex;
    
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // pendingPermissionRequest equals requestCode here, so
                  // onRequestPermissionsResult can map the answer to a ringtone type.
                  ActivityCompat.requestPermissions(Radio149546.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                  break;
                default:
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingPermissionTrack = -1;
            }
          });
      } else {
        // Example: a first REQUEST_ALARM_SOUND without permission prompts with code 3; a later
        // grant calls setAsRingtone with TYPE_ALARM for the stored track.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      // With the permission already held, the sound is set straight away and the pending pair is
      // cleared, since no asynchronous answer will follow.
      switch (requestCode) {
        case REQUEST_RINGTONE:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION_SOUND:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_SOUND:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
    }
  }
  
  /**
   * A denial, or an empty result array from an interrupted request, sets nothing. Only the first
   * result is checked because each request asks for a single permission.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
      switch (requestCode) {
          case REQUEST_RINGTONE: {
              if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
              }
              break;
          }
          case REQUEST_NOTIFICATION_SOUND:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
          case REQUEST_ALARM_SOUND:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
          default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Cleared after every result, including codes handled by the superclass.
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
  }
  
  /**
   * Explicit consent to modify system settings exists only from API 23 (M) on; older versions
   * always report true.
   */
  private boolean canWriteSettings () {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Explains why modifying system settings is needed and, on the positive button, opens the system
   * settings screen for this app. The return lands in onActivityResult under REQUEST_OVERLAY with
   * the pending pair still set.
   */
  private void showWriteSettingsDialog (int permission, int trackIndex) {
    pendingPermissionRequest = permission;
    pendingPermissionTrack = trackIndex;
    
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intentWriteSetting = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intentWriteSetting.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
              startActivityForResult(intentWriteSetting, REQUEST_OVERLAY);
              break;
            default:
              pendingPermissionRequest = -1;
              pendingPermissionTrack = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel (DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingPermissionTrack = -1;
        }
      });
  }
  
  /**
   * The result code is not used; canWriteSettings is checked again instead. If consent now exists,
   * the stored request continues with the storage check; otherwise it is dropped.
   */
  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_OVERLAY:
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
            checkPermissionThenSet(pendingPermissionRequest, pendingPermissionTrack);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingPermissionTrack = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * For INFO_DIALOG it copies the trackInfo fields into the view and hides each section whose
   * value is empty. For INFO_PROGRESS it starts the fetch for trackInfoItem, so the item must be
   * set before showDialog(INFO_PROGRESS).
   */
  @Override
  protected void onPrepareDialog (int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == INFO_DIALOG) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // A null or empty title shows the track_has_no_title string instead.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        
        // Artist, album, year, stream metadata and description all follow one rule: when the value
        // is present, heading, divider and text are visible; when it is null or empty, all three
        // are gone.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }
        
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }
        
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }
        
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }
        
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Restore the scroll position once the layout is done.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run () {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            // Leaves once the description is set; the posted scroll then moves to
            // trackInfoScrollY, which is 0 for a freshly fetched track.
            return;
          }
        } else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    } else if (id == INFO_PROGRESS) {
      // Captured in a final local so the callbacks below still see the item after trackInfoItem is
      // cleared.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream's page is queried only when its URI differs from lastBadHtml; a matching
          // URI goes straight to showTrackInfo with ShoutcastInfo.empty() and no query.
          if (isNewHtml(item.uri)) {
            trackInfoItem = item;
            StreamInfoTask task = new StreamInfoTask(new Radio149546TrackInfoResultListener(this, item));
            infoTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        trackInfoItem = item;
        // Shared result handler for asset and remote tag reads: it clears the fetch state, removes
        // the progress dialog and opens INFO_DIALOG with the tags and the playlist description.
        TrackInfoCallback listener = new TrackInfoCallback() {
          @Override
          public void onTrackInfo (TrackInfo info) {
            // Without tags (null info) the fields stay empty and onPrepareDialog hides them.
            String title = info != null ? info.title : "", album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
            infoTask = null;
            trackInfoItem = null;
            removeDialog(INFO_PROGRESS);
            // A tag title wins; an empty or missing one falls back to the playlist title.
            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(INFO_DIALOG);
          }
        };
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          infoTask = task;
          try {
            String fileName = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
            // gives "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run () {
                  removeDialog(INFO_PROGRESS);
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(INFO_DIALOG);
                }
              });
            }
            return;
          }
        }
        // Any item that is neither a live stream nor an asset has its tags read from its URI by
        // RemoteInfoTask.
        RemoteInfoTask task = new RemoteInfoTask(listener);
        infoTask = task;
        task.execute(new String[] { item.uri });
        return;
      }
      // With no item there is nothing to fetch, so the progress dialog is only removed, again from
      // a posted runnable.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run () {
            removeDialog(INFO_PROGRESS);
          }
        });
      }
    }
  }
  
  /**
   * Each entry carries the action as its group id and the track index as its item id;
   * onContextItemSelected reads both back. An invalid index gets no entries.
   */
  @Override
  public void onCreateContextMenu (ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CM_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      // A ringtone entry also needs telephony; a device reporting PHONE_TYPE_NONE gets none.
      if (ringtoneAllowed && hasPhoneService()) menu.add(CM_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed) menu.add(CM_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed) menu.add(CM_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed) {
        menu.add(CM_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it out.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Trims the inflated menu to this screen's state: share is pinned to the action bar or removed,
   * and refresh is kept only for expandable playlists. The superclass completes the menu using the
   * inflater passed to it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
  
    MenuInflater inflate = getMenuInflater();
    inflate.inflate(R.menu.radio_list_options_menu, menu);
    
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
    
    // The refresh item is captured here so startRefreshAnimation can use it; an animation owed
    // from earlier (refreshProgressActive) starts now.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressActive) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflate, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return (super.onPrepareOptionsMenu(menu));
  }

  /**
   * Items handled fully here return true. Shuffle items, repeat items when there is no playlist,
   * and unknown ids are also passed to the superclass, and its answer is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean used = true;
    switch (item.getItemId()) {
      // The list position is saved before expansion; the result arrives later as
      // PLAYLIST_EXPANDED.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Always answers with the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(Radio149546.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Radio149546.this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        used = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
        used = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          used = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          used = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          used = false;
        }
        break;
      // Share text comes from the service when it has a track, otherwise from this playlist's
      // current item, and otherwise from the app name; it is sent as plain text with ACTION_SEND.
      case R.id.share:
        String text = "";
        // Example: now-playing text "Morning Show" on a remote item with URI U gives
        // listening_to("Morning Show") followed by " " and U; a no_track text is not used as a
        // title.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) text += " ";
            text += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1){
          AudioItem currentItem = playlist.getCurrentItem();
          text = buildShareText(currentItem);
        }
        
        // Fall back to the app name when there is nothing else to share.
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
        }
        
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        break;
      default:
        used = false;
        break;
    }
    if (!used) {
      if (super.onOptionsItemSelected(item)) return (true);
      return (false);
    }
    return (true);
  }
  
  /**
   * Handles the player buttons. Play, pause and stop need a connected service; prev and next fall
   * back to moving this playlist's cursor when the service is on another playlist. The indicator
   * buttons toggle shuffle and cycle repeat.
   */
  @Override
  public void onClick (View view) {
    if (view == null) return;
    switch (view.getId()) {
      // Play first makes the service use this playlist, then sends the play action with the
      // current index; a null playlist sends index 0.
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int idx = playlist != null ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", idx);
          playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.prev:
        // Example: if the service holds this playlist, the previous action goes to the service; if
        // it holds another one, only the local index moves and the list redraws; with no playlist,
        // an error toast appears.
        if (isPlaylistPlaying()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(Radio149546.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isPlaylistPlaying()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(Radio149546.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast, and setPlaylistMode persists
      // the choice.
      case R.id.indicator_shuffle:
        Playlist.PlaybackOrder order = getPlaylistMode();
        if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
          setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist it starts from
      // OFF.
      case R.id.indicator_repeat:
        Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeat) {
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
        break;
    }
  }

  /**
   * The list position and current track are written on every pause, so they reach storage before
   * the screen can be killed.
   */
  @Override
  protected void onPause () {
    super.onPause();
    savePlaylistState();
    configChanging = false;
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Writes the keys that onCreate reads back. The dialog scroll offset is taken from the live view
   * only while the track-info dialog is showing; otherwise no offset is written and onCreate reads
   * 0.
   */
  @Override
  public void onSaveInstanceState (Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    
    outState.putString("LastBad7Html", lastBadHtml);
    
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
    
    outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState (Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume () {
    super.onResume();
  }
  
  /**
   * When an expandable playlist comes back into view, the manager's status is checked: EXPANDED
   * triggers a fresh expansion, and SAVED reloads the file, accepting data up to one day
   * (86,400,000 ms) old. Other states do nothing.
   */
  @Override
  protected void onRestart () {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Radio149546_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  /**
   * Binds the player service unless it is bound or already binding, binds the cache service, and
   * registers the three local receivers, each only when absent, so repeated onStart calls never
   * register twice. refreshPlayerUi returns at once until the service connects, and
   * onServiceConnected calls it again.
   */
  @Override
  protected void onStart () {
    super.onStart();

    audioType = PodcastPreferences.getPlayerType(this);
    
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      // The bind intent carries player type 3, the same value this screen writes to
      // audioService.playerType at each of its assignments.
      Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, Radio149546.this, AudioService.class);
      intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    
    if (audioServiceReceiver == null) {
      IntentFilter myFilter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
      myFilter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
      myFilter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
      myFilter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
      myFilter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
      myFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, myFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter myFilter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
      myFilter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
      myFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, myFilter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter myFilter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149546.PlaylistManager.broadcast.PLAYLIST_LOADED");
      myFilter.addAction("com.mivorio.dev535138.app541766.Radio149546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      myFilter.addAction("com.mivorio.dev535138.app541766.Radio149546.PlaylistManager.broadcast.PLAYLIST_SAVED");
      myFilter.addAction("com.mivorio.dev535138.app541766.Radio149546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      myFilter.addAction("com.mivorio.dev535138.app541766.Radio149546.PlaylistManager.broadcast.ERROR");
      myFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, myFilter);
      }
    }

    refreshPlayerUi();
  }
  
  /**
   * Mirrors onStart: saves the playlist unless the manager is already saving, cancels the cache
   * scan, unbinds both services and unregisters the receivers. The cached title and seek bar views
   * are dropped, so the next refreshPlayerUi writes the title from the service.
   */
  @Override
  protected void onStop () {
    super.onStop();
    
    if (playlistExpandable && !Radio149546_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    
    // A cancelled AsyncTask never reaches onPostExecute, and the scan itself stops at its next
    // isCancelled check.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    
    if (serviceBound) {
      // serviceStarting is cleared too, so the next onStart binds again.
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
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
    
    trackTitleView = null;
    seekBar = null;
    
    stopRefreshAnimation();
  }
  
  /**
   * Stops the info fetch and the pause blink and drops the service reference; unbinding already
   * happened in onStop.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    if (blinkTask != null) {
      blinkTask.stop();
    }
    trackInfoItem = null;
    
    audioService = null;
  
    super.onDestroy();
  }
  
  @Override
  public void onBackPressed () {
    super.onBackPressed();
  }
  
  @Override
  protected void onUserLeaveHint () {
    // Intentionally does nothing.
  }
  
  /**
   * Repeats the content-ad load from onCreate into the same layout.
   */
  @Override
  public void onDelayedAdLoad () {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Lower-casing "Radio" and appending "_event" gives "radio_event".
   */
  private static String getEventName () {
    String name = "Radio".toLowerCase();
    name += "_event";
    return (name);
  }
  
  /**
   * Does nothing until the service is set and holds this playlist. It then shows the time, starts
   * one-second progress ticks while playing, and syncs the play and pause buttons.
   */
  private void refreshPlayerUi () {
    if (audioService == null) return;
    if (isPlaylistPlaying()) {
      if (audioService.hasTrack()) {
        // The title is written only when trackTitleView is null, which is true after onStop or
        // playTrack clear it; otherwise broadcasts keep the title current.
        if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        // A position of -1 from the service shows "0:00".
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            // setCurrentTimeText has just looked up currentTimeView, so the first progress tick is
            // posted on it one second later.
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      } else {
        setCurrentTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  
  /**
   * Pause is shown only while playing and while this playlist is the service's; every other case
   * shows play. Buttons are looked up again when null.
   */
  private void updatePlayPauseButtons (boolean isPlaying) {
      if (isPlaying && isPlaylistPlaying()) {
          if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
          if (playButton != null) playButton.setVisibility(View.GONE);
          if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
          if (pauseButton != null) pauseButton.setVisibility(View.VISIBLE);
      } else {
          if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
          if (playButton != null) playButton.setVisibility(View.VISIBLE);
          if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
          if (pauseButton != null) pauseButton.setVisibility(View.GONE);
      }
  }
  
  /**
   * True whenever the service holds the same playlist as this screen, whether it is playing,
   * paused or stopped; false when either side is missing.
   */
  private boolean isPlaylistPlaying () {
    boolean isPlaylistActive = false;
    
    if (audioService != null && playlist != null) {
      isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    return (isPlaylistActive);
  }
  
  /**
   * Attaches a PlaylistAdapter on the first call and afterwards only swaps its playlist, then
   * scrolls to the index that savePlaylistState stored. With the service already connected it runs
   * the pending autoplay under the same rules as onServiceConnected, so whichever runs first with
   * both a playlist and a service uses up the request.
   */
  private void setupAdapter () {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149546);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    
    SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
    if (sharedPrefs != null) {
      int index = sharedPrefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    
    if (this.playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }
  
  /**
   * Preference file for the PLAYLIST_MODE and REPEAT_MODE keys, separate from the per-activity
   * preferences that hold the list position.
   */
  private SharedPreferences getAudioPreferences () {
    return (getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", MODE_PRIVATE));
  }
  
  /**
   * order is always null at the check, so the result comes from this playlist, then from the
   * service, and otherwise is SEQUENTIAL.
   */
  private Playlist.PlaybackOrder getPlaylistMode () {
    Playlist.PlaybackOrder order = null;
    
    if (order == null) {
      if (playlist != null) {
        order = playlist.playbackOrder;
      } else if (audioService != null) {
        order = audioService.getPlaybackOrder();
      } else {
        order = Playlist.PlaybackOrder.SEQUENTIAL; // defaults
      }
    }
    
    return (order);
  }
  
  /**
   * Example: if the first fully visible row is 7, listIndex becomes 7; if no row is fully visible,
   * -1 is stored as 0. Player state and current index are added only when a playlist exists;
   * commit writes synchronously.
   */
  private void savePlaylistState () {
    if (layoutManager == null) return;
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1) index = 0;
    
    SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }
  
  /**
   * When the menu item exists, the MenuItemCompat call is made now and the owed flag is cleared;
   * otherwise the flag is set so onCreateOptionsMenu makes the call once the item exists.
   */
  private void startRefreshAnimation () {
    boolean menuReady = true;
    
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
      menuReady = false;
    }

    refreshProgressActive = menuReady;
  }
  
  /**
   * Clears the owed flag even when no menu item exists, so a later menu build does not restart the
   * animation.
   */
  private void stopRefreshAnimation () {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
    }
    refreshProgressActive = false;
  }
  
  /**
   * statusText is recorded even when the view cannot be found, so the text is still saved and
   * restored.
   */
  private void setTrackTitle (String text) {
    statusText = text;
    
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) trackTitleView.setText(text);
  }
  
  private void setCurrentTimeText (String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * Applies the order to this playlist and to the service's playlist, which may be the same
   * object, and persists its name under PLAYLIST_MODE; order must not be null. A null or empty
   * message shows no toast.
   */
  private void setPlaylistMode (Playlist.PlaybackOrder order, String toastMessage) {
    if (playlist != null) {
      playlist.playbackOrder = order;
    }
    
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.playbackOrder = order;
    }
    
    SharedPreferences sharedPrefs = getAudioPreferences();
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }
    
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  
  /**
   * Sends the repeat mode to the service, sets it on this playlist and persists its name under
   * REPEAT_MODE; the toast rule is the same as in setPlaylistMode.
   */
  private void setRepeatMode (Playlist.RepeatMode repeat, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }
    
    SharedPreferences sharedPrefs = getAudioPreferences();
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }
    
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  
  /**
   * One Toast is created lazily and reused, so quick toggles replace the shown text instead of
   * queueing new toasts.
   */
  private void showToast (String text) {
    if (text == null || text.length() <= 0) return;
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(text);
      toast.show();
    }
  }
  
  /**
   * Moves the local index first, then looks the item up through the adapter; with no adapter or no
   * item, nothing is sent, but the index has already moved. Otherwise the service gets this
   * playlist and a play action for the index, and the UI refresh happens now or, when unbound,
   * after the new binding connects.
   */
  private void playTrack (int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item == null) return;
    
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);

      // Clearing trackTitleView makes the next refreshPlayerUi write the title from the service.
      trackTitleView = null;
      if (!serviceBound) {
        serviceStarting = true;
        // When the service is not bound yet, the play intent also serves as the bind intent.
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlayerUi();
      }
    }
  }
  
  /**
   * Maps the three RingtoneManager types to display names; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName (int ringtoneType) {
    int id;
    switch (ringtoneType) {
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return (getString(id));
  }
  
  /**
   * Checks run in order: external storage mounted, playlist present, valid item, not a live
   * stream, and telephony for ringtones. Each failure shows a toast. Only then is
   * SetRingtoneService started with the item, the playlist folder and the type.
   */
  private void setAsRingtone (int trackIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          // Prepare the service start.
          Intent setRingtoneIntent = new Intent(Radio149546.this, SetRingtoneService.class);
          setRingtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
          String folderPath = playlist.folder;
          setRingtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", folderPath);
          setRingtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          // Start the service.
          startService(setRingtoneIntent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * The playlist reaches the manager through its static current-playlist slot, set just before the
   * service starts; the intent carries only the file name.
   */
  private void savePlaylist () {
    Intent saveIntent = new Intent("com.mivorio.dev535138.app541766.Radio149546.PlaylistManager.action.SAVE", null, Radio149546.this, Radio149546_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149546_playlist.json");
    Radio149546_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * maxAge is passed in milliseconds; onCreate passes 0 or one day, and onRestart passes one day.
   */
  private void loadPlaylist (long maxAge) {
    Intent loadIntent = new Intent("com.mivorio.dev535138.app541766.Radio149546.PlaylistManager.action.LOAD", null, Radio149546.this, Radio149546_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149546_playlist.json");
    loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }
  
  /**
   * Builds a playlist with the same path, id and settings as the non-expandable branch of onCreate
   * but without its resource arrays; their ids go into the intent instead, along with a request to
   * save after expanding. The intent uses the application context. PLAYLIST_EXPANDED or an
   * expansion error later stops the animation started here.
   */
  private void expandPlaylist () {
    Intent expandIntent = new Intent("com.mivorio.dev535138.app541766.Radio149546.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio149546_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio149546/radio_playlist_541766_535138_149546";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.playbackOrder = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio149546_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149546_track_files);
    expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149546_track_titles);
    expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149546_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149546_track_types);
    expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149546_playlist.json");
    expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    
    startRefreshAnimation();
  }
  
  /**
   * blinkState flips on each tick, so the time text alternates between visible and invisible. The
   * blink starts when the service is paused, and stops, with the text forced visible, on the other
   * states.
   */
  private boolean blinkState = false;
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run () {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });
  /**
   * Main-thread handler created with the activity; it defers dialog work out of onPrepareDialog
   * and out of result callbacks.
   */
  private final Handler handler = new Handler();
  /**
   * Refreshes the time every 1000 ms while the service plays, posting itself again on the seek bar
   * when there is one and otherwise on the time view; once playback stops, no further tick is
   * posted. A position of -1 shows "0:00".
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) return;
      if (seekBar != null) {
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      } else {
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };
  
  /**
   * Handles the player broadcasts registered in onStart; all of them are ignored while the service
   * holds another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaylistPlaying()) return;
      
      if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
        intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
        // The STATE extra must name an AudioService.PlaybackState constant, since valueOf throws
        // otherwise.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        RecyclerView.Adapter adapter;
        
        switch (state) {
          // Preparing shows the service title and the pause button before audio starts, and resets
          // the time to 0:00.
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          // Stopped resets progress and buttons and blanks the title, unless it already reads
          // no_track, which then stays.
          case Stopped:
            if (seekBar == null) seekBar = (SeekBar) findViewById (R.id.seekbar);
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) setTrackTitle("");
            }
            break;
          // Playing reuses refreshPlayerUi, which also starts the one-second ticks.
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTask != null) {
              blinkTask.start();
            }
            break;
        }
        // After any state change the list is redrawn so rows can reflect the new state.
        adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra is read as 0.
          int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String titleText = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
        // Example: empty text shows no_track; text that arrives while stopped, when the title is
        // not no_track, blanks the title; otherwise the text is shown.
        if (titleText == null || titleText.length() == 0) {
          titleText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null) {
            if (!statusText.equals(getString(R.string.no_track))) titleText = "";
          }
        }
        setTrackTitle(titleText);
      } else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
        
      } else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves the title alone.
        String errorMessage = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {

    }
  }
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  
  /**
   * Applies the manager's results: a loaded or expanded playlist replaces this one, a missing
   * saved copy triggers expansion, and expansion errors stop the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.mivorio.dev535138.app541766.Radio149546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced, so it compares the service's playlist with the
        // old one; it is also true when the service is connected but holds no playlist.
        boolean autoPlayCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        
        // Read while the old playlist is still in place, so the previous playback order carries
        // over; repeat always restarts at OFF.
        Playlist.PlaybackOrder order = getPlaylistMode();
        
        Playlist loadedPlaylist = Radio149546_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.playbackOrder = order;
          syncServicePlaylist(playlist);
          setupAdapter();
          // The loaded playlist is saved again right away through the manager.
          savePlaylist();
          
          // The service takes the new playlist only when it had none or held the previous version
          // of this one.
          if (autoPlayCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlayerUi();
          
          if (audioService != null && isPlaylistPlaying()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTask != null) blinkTask.start();
            }
          }
        }
      } else if ("com.mivorio.dev535138.app541766.Radio149546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no saved copy to load, the playlist is built from resources by expansion.
        expandPlaylist();
      } else if ("com.mivorio.dev535138.app541766.Radio149546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean autoPlayCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        
        Playlist.PlaybackOrder order = getPlaylistMode();
        Playlist expandedPlaylist = Radio149546_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeat;
          playlist.playbackOrder = order;
          syncServicePlaylist(playlist);
          // No save here; the expand request already asked the manager to save afterwards.
          setupAdapter();
          
          if (autoPlayCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The animation stops even when the manager hands back no playlist.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev535138.app541766.Radio149546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      
      } else if ("com.mivorio.dev535138.app541766.Radio149546.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The status extra must name a PlaylistStatus constant; saving and loading errors are
          // ignored here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
            
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }
  
  // Hands a newly loaded playlist to the audio service, keeping the service's current track.
  private void syncServicePlaylist (Playlist newPlaylist) {
    // Callers assign newPlaylist to the playlist field first, so the matches check compares the
    // service's playlist with the new one. A service holding another playlist is left alone; the
    // same playlist with different content gets its current index carried over before the
    // handover.
    if (audioService == null || newPlaylist == null) return;
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.prepare();
      if (!servicePlaylist.matches(playlist)) {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        // Example: the service's index 3 no longer holds its current item, which now sits at index
        // 5 of the new list, so indexOf gives 5; if the item is not found, its URI is searched,
        // and a miss on both leaves -1.
        int index = servicePlaylist.getCurrentIndex();
        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
      // The service's playback state is copied onto the new playlist before it replaces the old
      // one.
      newPlaylist.playbackState = audioService.getPlaybackState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 3;
  }
  
  /**
   * A negative index, such as a position of -1 for a row no longer in the adapter, is ignored.
   */
  @Override
  public void onItemClick (int trackIndex) {
    if (trackIndex < 0) return;
    playTrack(trackIndex);
    
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Examples: title T, artist A and year Y give "T (A, Y)"; title T with album B gives "T (B)"; a
   * title alone gives "T"; remote items add a space and the URI; with no title, the URI alone is
   * used. The result is always wrapped in the listening_to format, even when empty.
   */
  private String buildShareText (AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          text = title + " (";
          if (hasArtist) {
            text = text + artist;
            if (hasAlbum) {
              text = text + ", " + album;
            }
            if (hasYear) {
              text = text + ", " + year;
            }
          } else if (hasAlbum) {
            text = text + album;
            if (hasYear) {
              text = text + ", " + year;
            }
          } else if (hasYear) {
            text = text + year;
          }
          text = text + ")";
        } else {
          text = title;
        }
        if (audioItem.isRemote()) {
          text += " " + audioItem.uri;
        }
      } else {
        String source = audioItem.uri;
        if (source != null && source.length() > 0) {
          text = audioItem.uri;
        }
      }
    }
    
    text = getString(R.string.listening_to, text);
    return (text);
  }
  
  /**
   * The item id is the track index and the group id is the action, as set in onCreateContextMenu;
   * an id of -1 and unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Playlist itemPlaylist;
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    
    int groupCode = item.getGroupId();
    AudioItem audioItem = null;
    switch (groupCode) {
      // Downloads a remote, non-live track and plays it when done. The play intent names the
      // track, playlist id and manager prefix, and carries a pending load intent for this
      // playlist's file.
      case CM_CACHE_ITEM:
        if (playlist == null) return true;
        audioItem = playlist.getItem(index);
        if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) return (true);
        Intent playIntent = null;
        PendingIntent pendingPlay = null;
        // Two separate RequestCodes values keep the play and load PendingIntents distinct, since
        // PendingIntents whose intents differ only in extras and share a request code are treated
        // as the same.
        int requestId = RequestCodes.next();
        itemPlaylist = playlist;
        String itemTitle = audioItem.title;
        playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, Radio149546.this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
        if (itemPlaylist != null) playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", itemPlaylist.id);
        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149546_PlaylistManager.getActionPrefix());
        if (itemTitle != null && !itemTitle.isEmpty()) playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", itemTitle);
        Intent loadIntent = Radio149546_PlaylistManager.createLoadIntent(Radio149546.this, "Radio149546_playlist.json");
        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio149546.this, RequestCodes.next(), loadIntent, 0));
        pendingPlay = PendingIntent.getService(Radio149546.this, requestId, playIntent, 0);
        if (pendingPlay == null) {
          Toast.makeText(Radio149546.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return (true);
        }
        
        // With the cache service connected, the download is requested directly; otherwise a
        // DOWNLOAD intent starts the service with the same URI and autoplay data.
        if (audioCacheService != null) {
          audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
        } else {
          // Prepare the service start.
          Intent dlIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          dlIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
          dlIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
          dlIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", pendingPlay);
          // Start the intent.
          startService(dlIntent);
        }
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Same remote, non-live check, but the download starts without autoplay.
      case CM_CACHE_IT:
        if (playlist == null) return (true);
        audioItem = playlist.getItem(index);
        if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) return (true);
        
        if (audioCacheService != null) {
          audioCacheService.download(audioItem.uri);
        } else {
          // Prepare the service start.
          Intent dlIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          dlIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
          dlIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
          // Start the intent.
          startService(dlIntent);
        }
        break;
      // Cancelling a download needs the connected cache service; without it nothing happens.
      case CM_CACHE_REMOVE:
        if (playlist == null || audioCacheService == null) return (true);
        audioItem = playlist.getItem(index);
        if (audioItem == null) return (true);
        audioCacheService.cancelDownload(audioItem.uri);
        break;
      case CM_CACHE_DELETE:
        if (playlist == null) return (true);
        audioItem = playlist.getItem(index);
        if (audioItem == null) return (true);

        if (audioCacheService != null) {
          audioCacheService.deleteCached(audioItem.uri);
        } else {
          // Prepare the service start.
          Intent dlIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          dlIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
          // Start the intent.
          startService(dlIntent);
        }
        break;
      case CM_TRACK_INFO:
        if (playlist == null) return (true);
        audioItem = playlist.getItem(index);
        if (audioItem == null) return (true);
        
        audioItem.type.isLiveStream();
        // trackInfoItem must be set before showDialog, because onPrepareDialog for INFO_PROGRESS
        // reads it to start the fetch.
        trackInfoItem = audioItem;
        showDialog(INFO_PROGRESS);
        break;
      case CM_PAUSE:
        if (audioService == null || playlist == null) return (true);
        boolean pausable = false;
        // Pause and stop act only on the current track of the playlist the service holds; other
        // rows are ignored.
        pausable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
        if (pausable) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio149546.this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case CM_PLAY:
      case CM_MAKE_CURRENT:
        playTrack(index);
        
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case CM_STOP:
        if (audioService == null || playlist == null) return (true);
        boolean stoppable = false;
        stoppable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
        if (stoppable) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio149546.this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case CM_REMOVE_FROM_LIST:
        if (audioService == null || playlist == null) return (true);
        
        boolean notify = true;
        // Resets the stored progress to 0, and for the service's current track also resets
        // playback. The list is redrawn only when something was reset.
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          audioService.resetPlayback();
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(index), 0);
          }
        } else {
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(index), 0);
          } else {
            notify = false;
          }
        }
        if (notify) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        break;
      case CM_SET_ALARM_SOUND:
        if (alarmAllowed) {
          // Sound requests check write-settings consent first and storage permission second;
          // without consent they go through the settings screen and onActivityResult.
          if (canWriteSettings()) {
            checkPermissionThenSet(REQUEST_ALARM_SOUND, index);
          } else {
            showWriteSettingsDialog(REQUEST_ALARM_SOUND, index);
          }
        }
        break;
      case CM_SET_RINGTONE:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            checkPermissionThenSet(REQUEST_RINGTONE, index);
          } else {
            showWriteSettingsDialog(REQUEST_RINGTONE, index);
          }
        }
        break;
      case CM_SET_NOTIFICATION_SOUND:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            checkPermissionThenSet(REQUEST_NOTIFICATION_SOUND, index);
          } else {
            showWriteSettingsDialog(REQUEST_NOTIFICATION_SOUND, index);
          }
        }
        break;
      case CM_SHARE:
        // Share needs a valid item; a missing playlist or item shows a toast and starts nothing.
        if (shareAllowed) {
          Intent selectedActionShare = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
              String text = buildShareText(selectedItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
              }
              
              selectedActionShare = new Intent(android.content.Intent.ACTION_SEND);
              selectedActionShare.setType("text/plain");
              selectedActionShare.putExtra(android.content.Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(Radio149546.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Radio149546.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          
          if (selectedActionShare != null) {
            startActivity(selectedActionShare);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }
  
  /**
   * Context-menu group ids, read back by onContextItemSelected; CM_PLAY and CM_MAKE_CURRENT lead
   * to the same action.
   */
  private static final int CM_SET_RINGTONE = 1;
  private static final int CM_SET_NOTIFICATION_SOUND = 2;
  private static final int CM_SET_ALARM_SOUND = 3;
  private static final int CM_SHARE = 4;
  private static final int CM_TRACK_INFO = 6;
  private static final int CM_CACHE_ITEM = 11;
  private static final int CM_CACHE_IT = 12;
  private static final int CM_CACHE_REMOVE = 13;
  private static final int CM_PLAY = 14;
  private static final int CM_MAKE_CURRENT = 15;
  private static final int CM_PAUSE = 16;
  private static final int CM_STOP = 17;
  private static final int CM_REMOVE_FROM_LIST = 18;
  private static final int CM_CACHE_DELETE = 19;
  
  /**
   * Runs off the main thread once per cache-service connection and brings each cache record in
   * line with the files on disk and, when the player service is known, with the player's state. It
   * returns whether any record changed, and onPostExecute redraws the list only then.
   */
  final class PlaylistCacheTask extends AsyncTask <Void, Void, Boolean> {
    /**
     * Set by cacheConnection before execute; through it the task reads the playlist and both
     * service references from the background thread.
     */
    Radio149546 activity;
    @Override
    protected Boolean doInBackground (Void... nothing) {
      boolean changedSomething = false;
      if (activity.playlist == null || activity.audioCacheService == null) {
        return (Boolean.valueOf(changedSomething));
      }

      // Past the early return above, the cache service was present, so this is true for the rest
      // of the scan.
      boolean autocache = false;
      if (activity.audioCacheService != null) {
        autocache = true;
      }
      boolean autoDownload = false;
      // Queued downloads start only while NetworkState reports a connection.
      autoDownload = NetworkState.isConnected();

      AudioService audioService = activity.audioService;
      if (audioService != null) {
        boolean isPlaylistActive = activity.playlist.isSamePlaylist(audioService.getPlaylist());
        // Placeholder current item for when this playlist is not the service's; its match result
        // is only used together with isPlaylistActive being true.
        AudioItem currentItem = AudioItem.empty();
        if (isPlaylistActive) {
          currentItem = audioService.getCurrentItem();
        }
        
        int count = activity.playlist.size();
        for (int i = 0; i < count; i++) {
          // Cancellation from onStop is checked once per track, so the scan stops between tracks.
          if (isCancelled()) break;
          AudioItem audioItem = activity.playlist.getItem(i);
          if (audioItem == null) continue;
          String uri = audioItem.uri;
          boolean isCurrentItem = audioItem.isSameAs(currentItem);
          if (activity.audioCacheService.hasItem(uri)) {
            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
            if (cacheItem.retained) {
              boolean isCached = false;
              // Only an existing file counts as cached, even a partly written one. A retained item
              // whose file is missing loses its retained flag.
              if (autocache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                File file = new File(fullPath);
                boolean isPartial = file.exists();
                if (isPartial) isCached = true;
              }
              if (!isCached) {
                activity.audioCacheService.setItemRetained(uri, false);
                changedSomething = true;
              }
            } else {
              CacheItem.CacheState status = cacheItem.state;
              // A downloaded record whose file exists becomes retained; one whose file is gone
              // drops back to NONE. Both count as a change.
              if (status == CacheItem.CacheState.DOWNLOADED) {
                boolean isCached = false;
                if (autocache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                  String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                  File file = new File(fullPath);
                  boolean isPartial = file.exists();
                  if (isPartial) isCached = true;
                }
                if (isCached) {
                  activity.audioCacheService.setItemRetained(uri, true);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changedSomething = true;
              } 
            }
            CacheItem.CacheState status = cacheItem.state;
            // Queued remote, non-live tracks are handed to download while online; live streams
            // stay queued.
            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
              if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                activity.audioCacheService.download(audioItem.uri);
              }
            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
              // Items that are not the current one are no longer playing.
              if (!isPlaylistActive || !isCurrentItem) {
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changedSomething = true;
              }
            } 
          }
          // Example: this playlist is active, track 4 is current and the player is streaming, so
          // track 4 becomes STREAMING; when paused it becomes PAUSED; when stopped its record is
          // untouched.
          if (isPlaylistActive && isCurrentItem) {
            // Mirror the player's state on the current item.
            if (audioService.isPlaying()) {
              activity.audioCacheService.setItemStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
              changedSomething = true;
            } else if (audioService.isPaused()) {
              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
              changedSomething = true;
            }
          }
        }
      } else {
        // Without an audio service only the retained and downloaded states are checked.
        int count = activity.playlist.size();
        for (int i = 0; i < count; i++) {
          if (isCancelled()) break;
          AudioItem audioItem = activity.playlist.getItem(i);
          if (audioItem == null) continue;
          String uri = audioItem.uri;

          if (activity.audioCacheService.hasItem(uri)) {
            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
            if (cacheItem.retained) {
              boolean isCached = false;
              if (autocache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                File file = new File(fullPath);
                boolean isPartial = file.exists();
                if (isPartial) isCached = true;
              }
              if (!isCached) {
                activity.audioCacheService.setItemRetained(uri, false);
                changedSomething = true;
              }
            } else {
              CacheItem.CacheState status = cacheItem.state;
              if (status == CacheItem.CacheState.DOWNLOADED) {
                boolean isCached = false;
                if (autocache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                  String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                  File file = new File(fullPath);
                  boolean isPartial = file.exists();
                  if (isPartial) isCached = true;
                }
                if (isCached) {
                  activity.audioCacheService.setItemRetained(uri, true);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changedSomething = true;
              }
            }
          }
        }
      }
      
      return (Boolean.valueOf(changedSomething));
    }
    @Override
    protected void onCancelled () {
      
    }
    /**
     * Redraws only when the scan was not cancelled and reported a change.
     */
    @Override
    protected void onPostExecute (Boolean changedSomething) {
      if (!isCancelled() && changedSomething) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  // =========================================================
  // Track info
  
  private boolean cacheBound;
  
  /**
   * View from the last INFO_DIALOG creation; null until that dialog has been created once.
   */
  private View trackInfoView;
  /**
   * URI of the last live-stream page to skip; volatile, so a write from a background thread is
   * visible on the main thread. It is saved and restored with the instance state.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;
  AudioItem trackInfoItem;
  /**
   * These strings hold what INFO_DIALOG shows; a null or empty value hides that section. The
   * result paths fill them and onSaveInstanceState saves them.
   */
  String trackInfoTitle;
  String trackInfoDescription;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  int trackInfoScrollY;
  /**
   * The running fetch; cancelled from the progress dialog and in onDestroy, and cleared when a
   * result arrives.
   */
  TrackInfoTask infoTask;
  
  /**
   * Example: with lastBadHtml equal to U, uri U gives false and any other uri gives true; a null
   * uri gives false.
   */
  private boolean isNewHtml (String uri) {
    boolean newPage = false;
    if (uri != null) {
      newPage = !uri.equals(lastBadHtml);
    }
    return (newPage);
  }

  /**
   * Receives a live stream's metadata, possibly from a background callback, and posts the dialog
   * work to the main thread. The fetch state is cleared at once so a new request can start.
   */
  void showTrackInfo (final AudioItem item, final ShoutcastInfo info) {
    trackInfoItem = null;
    infoTask = null;
    
    if (handler != null) {
      handler.post (new Runnable() {
        @Override
        public void run () {
          String metadataText = "";

          removeDialog(INFO_PROGRESS);
          
          if (info != null && info != ShoutcastInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            
            // Example: item title "Station" and song "Tune" give "Station", two line breaks, then
            // "Tune"; an empty song title leaves just "Station".
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            
            // A non-zero status reads as online; the block then lists current and unique
            // listeners, peak, maximum and bitrate, one per line.
            int id = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            metadataText = getString(id);
            metadataText += lineBreak;

            metadataText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            metadataText += lineBreak;

            metadataText += getString(R.string.metadata_peak_listeners, info.peakListeners);
            metadataText += lineBreak;

            metadataText += getString(R.string.metadata_max_listeners, info.maxListeners);
            metadataText += lineBreak;

            metadataText += getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          // Stream details go into the metadata section, and artist, album and year are emptied so
          // those sections are hidden.
          trackInfoShoutcast = metadataText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          
          showingTrackInfo = true;
          showDialog(INFO_DIALOG);
          
          isNewHtml(item.uri);
        }   
      });
    }
  }
}
