/*
 * Shows a Playlist in a RecyclerView, drives playback through a bound AudioService and keeps a
 * bound AudioCacheService in step with cached files and the playing track. The playlist is built
 * from resource arrays in onCreate, or comes from Radio149540_PlaylistManager, which loads,
 * expands and saves it as JSON and answers through local broadcasts. onStart binds both services
 * and registers three receivers, and onStop undoes this. A pending auto-play request is carried
 * out by onServiceConnected or refreshPlaylistView, whichever finds both playlist and service
 * present. Context menu groups lead to ringtone setting behind permission checks, sharing, cache
 * downloads and a two-dialog track info flow.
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
import android.content.res.AssetManager;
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

public class Radio149540 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean trackInfoEnabled = true;
  /**
   * Static, so one checker is shared by every instance of the activity; isParentReachable asks it
   * about the material key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * In-process broadcast hub obtained in onCreate; onStart registers the three receivers on it and
   * onStop unregisters them.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * True while the track info dialog (id 2) is up, and its OK and cancel listeners clear it. It is
   * saved with the instance state, and a restored true makes onCreate reload the playlist with a
   * max age of 0 instead of one day.
   */
  boolean showingTrackInfo;
  /**
   * Compared with a live stream's uri by isNewBadHtml: when they are equal, dialog 3 skips the
   * stream query and shows empty stream info. Restored from the LastBad7Html key, and volatile so
   * a write on one thread is visible to reads on another.
   */
  volatile String lastBadHtml;
  /**
   * Vertical scroll offset of the info dialog's description. It is captured in
   * onSaveInstanceState, restored by a posted scrollTo in onPrepareDialog, and reset to 0 whenever
   * showTrackInfo fills in a new track.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are what dialog 2 displays: showTrackInfo writes them, onPrepareDialog
   * reads them, and the instance state carries them across recreation. A null or empty value hides
   * that section's heading, line and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The running metadata task for dialog 3, or null when none runs. showTrackInfo clears it when a
   * result arrives, and cancelling the progress dialog or destroying the activity cancels it.
   */
  TrackInfoTask metadataLoader;
  /**
   * Last text put in the track title view. It is kept across recreation and compared with the
   * no_track string when playback stops, so the title can be blanked.
   */
  private String statusText;
  /**
   * Becomes true only on a fresh launch (no saved state, not started from a notification). It
   * requests track 0 once playlist and audio service are both present, and is cleared after that
   * attempt.
   */
  private boolean autoPlayPending;
  private boolean inPause;
  /**
   * Item whose info lookup is in progress. It is parcelled into the saved state so a recreated
   * activity knows a lookup was under way, and it is cleared when the lookup ends or is cancelled.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * True when the playlist comes from Radio149540_PlaylistManager rather than being built directly
   * from resources. It decides whether onStop saves, whether onRestart reloads and whether the
   * refresh action shows.
   */
  private boolean playlistExpandable;
  private PlaylistLoadTask playlistLink;
  /**
   * refreshMenuItem is the refresh entry once the menu exists. refreshPending records a request to
   * show refresh progress before that item exists, which onCreateOptionsMenu replays;
   * refreshVisible decides whether the refresh entry stays in the menu at all.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshPending;
  private boolean refreshVisible;
  /**
   * Track index requested through the AutoPlayTrack intent extra; -1 means none. It is reset to -1
   * after one attempt, whether or not the track played.
   */
  private int autoPlayTrack = -1;
  private Playlist playlist;
  private int toolbarColor;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. Code here checks it for
   * null because binding finishes asynchronously after onStart.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Reconciles cache records with files on disk. A new one is started on each cache service
   * connection and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can read
   * its scroll position.
   */
  private View trackInfoView;

  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means unset. onCreate fills it once, and share text passes it to AppInfo.getAppName when no
   * track text is available.
   */
  int themeColor = -1;

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio149540_activity_title);
  }

  /**
   * Ringtone request kind (1, 2 or 3) and playlist position awaiting a permission answer; -1 in
   * both means nothing is pending. They let onActivityResult and the permission callbacks resume
   * the request.
   */
  private int pendingRequestType = -1;
  private int pendingRequestPosition = -1;

  /**
   * Replaced from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint for the controls; applyToolbarColors overwrites both values from the theme or the toolbar
   * swatch.
   */
  private int colorOn = 0xdfffffff;
  private int colorOff = 0xdfffffff;
  /**
   * audioBound is true from onServiceConnected until unbinding. audioBinding marks a bind already
   * requested, which keeps onStart from binding a second time while the first connection is still
   * pending. onStop clears both.
   */
  private boolean audioBound = false;
  private boolean audioBinding = false;
  /**
   * These flags decide which sound and share entries the context menu offers and which of those
   * groups onContextItemSelected acts on. With these initial values, sharing is the one offered.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  /**
   * Flipped on each blink tick that finds a time view; it picks whether the next tick shows or
   * hides that view.
   */
  private boolean blinkState = false;
  /**
   * Created on the thread that constructs the activity, which is the main thread, so runnables
   * posted to it can touch views and show dialogs.
   */
  private final Handler handler = new Handler();

  private int startRotation = -1;

  /**
   * Builds radio_event by lowercasing the literal and appending the suffix.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Each tick flips the time view between visible and invisible, so the current time flashes while
   * playback is paused. It is started on the Paused state, stopped with the view forced visible on
   * Preparing, Stopped and Playing, and stopped in onDestroy.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Redraws the current position once a second while the service is playing. It reposts itself on
   * the seek bar when one exists, else on the time view. The chain ends once isPlaying is false,
   * and updatePlaybackUi starts a new one.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 stands for no position, and the time reads 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeCurrentText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeCurrentText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeCurrentText(TimeFormatter.format(position));
          }
          else {
            setTimeCurrentText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * When the audio service connects, the activity and service settle on one playlist object, the
   * controls are redrawn and a pending auto-play is carried out.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder wraps a reference to the service; the null checks below allow for get()
      // returning null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      audioBound = true;
      updatePlaybackUi();
      // If the service is already paused on this playlist when the connection arrives, the time
      // display starts blinking right away, as the Paused broadcast would make it.
      if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        if (progressBlinker != null) {
          progressBlinker.start();
        }
      }
      // When the service already holds a non-empty copy of this same playlist, the service's
      // instance replaces the local one so track index and playback state match what is playing,
      // and the adapter is pointed at it.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // An absent or empty service playlist is replaced by the local one. A non-empty playlist
          // that is a different one is left alone.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // Auto-play may start when the service is stopped, or paused on another playlist. Example:
        // paused on this same playlist gives keepCurrent true and mayAutoPlay false, so the user's
        // paused track is not restarted.
        boolean keepCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !keepCurrent);
        // An explicit AutoPlayTrack index wins over autoPlayPending. Both requests are cleared
        // whether or not playback started, so a reconnect cannot replay them.
        if (autoPlayTrack >= 0) {
          if (mayAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          if (mayAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Hands the cache service its two file names, then starts a fresh sync task. The activity
      // reference is set before execute because doInBackground reads playlist and service fields
      // through it.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.setActiveFile("audio_cache.dat");
      audioCacheService.requestLoad("Radio149540_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio149540.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      playlistLink = null;
    }
  };

  /**
   * Inflates the controls, restores saved state, decides how the playlist is obtained, and sets up
   * volume keys, ads and colors; service binding waits for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle;
    Intent intent;
    boolean noSavedState;

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio149540_activity_title);
    // Swaps the controls layout into the stub; if inflating yields no view, the stub is hidden
    // instead.
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.radio_controls);
      controls.setInflatedId(-1);
      View view = controls.inflate();
      if (view == null) {
        controls.setVisibility(View.GONE);
      }
    }
    // The control buttons are looked up once and reused; a missing view skips both the lookup
    // result and the listener setup.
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
    // setHasFixedSize tells RecyclerView that adapter changes do not alter the list view's own
    // size, so it can skip relaying itself out.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    bundle = savedInstanceState;

    // Filled only once; a value other than -1 is left as it is.
    if (themeColor == -1) {
      themeColor = AppInfo.getAppNameResId(this);
    }

    // Becomes true when the saved state shows the info dialog was open or a lookup was in
    // progress; it later lowers the playlist max age from one day to 0.
    boolean savedShowingTrackInfo = false;
    if (bundle != null) {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      savedShowingTrackInfo = showingTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      savedShowingTrackInfo |= pendingTrackInfoItem != null;
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      // The saved title text is shown again at once, before the service reports anything.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
      refreshVisible = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    intent = getIntent();
    if (intent != null) {
      // The AutoPlayTrack extra is honoured only on first creation. After recreation getIntent
      // returns the same intent, and reading it again would replay the track.
      autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Example: first launch from the launcher gives true, first launch from the notification gives
    // false, and a rotation gives false because a bundle exists.
    noSavedState = (bundle == null) && !fromNotification;
    this.autoPlayPending = noSavedState;

    // While the manager is already loading or expanding, no new request is sent, and the result
    // arrives later as a broadcast. On a fresh start the expandable flag is still worked out from
    // the resources, and an expansion in progress shows the refresh progress.
    if (Radio149540_PlaylistManager.isLoadingOrExpanding(this)) {
      if (bundle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio149540_track_types, R.array.Radio149540_track_files);
        refreshVisible = playlistExpandable;
      }
      if (Radio149540_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    else {
      // Expandable playlists are loaded through the manager; the rest are built here synchronously
      // from the resource arrays and shown at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio149540_track_types, R.array.Radio149540_track_files);
      if (playlistExpandable) {
        refreshVisible = true;
        // 86400000 ms is one day.
        long maxAge = 86400000L;
        if (showingTrackInfo || savedShowingTrackInfo) {
          maxAge = 0L;
        }
        loadPlaylist(maxAge);
      }
      else {
        // The expander gets the same path and id that expandPlaylist gives its own, with repeat
        // starting OFF and the order taken from getPlaylistMode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149540/radio_playlist_541766_535138_149540";
        expander = expander.withResources(this,
                      R.array.Radio149540_track_files, R.array.Radio149540_track_titles, R.array.Radio149540_track_descriptions, R.array.Radio149540_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      startRotation = display.getRotation();
    }
    // -1 asks applyToolbarColors to take the text color from the toolbar theme.
    int textColor = -1;
    applyToolbarColors(textColor);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list scroll position and playlist state each time the activity leaves the
    // foreground.
    savePlaybackState();
    inPause = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean handled = super.onPrepareOptionsMenu(menu);
    return handled;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share entry is pinned to the toolbar with its icon, or removed when sharing is hidden.
    if (shareVisible) {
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
    // If a refresh began before the menu existed, refreshPending is still true and the progress is
    // shown now on the new item.
    if (refreshVisible) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent pendingIntent;
    boolean handled;
    int id = item.getItemId();
    switch (id) {
      case R.id.share:
        String appName = "";
        // Share text prefers the service's now-playing text unless it equals no_track, then
        // appends the item uri for remote items. Without a service track it falls back to the
        // playlist's current item. Example: now playing Song on a remote item gives the
        // listening_to text for Song, a space, then the uri.
        if ((audioService != null) && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
            appName = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isRemote()) {
            if (appName.length() > 0) {
              appName += " ";
            }
            appName += currentItem.uri;
          }
        }
        else if (playlist != null) {
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            appName = buildNowPlayingText(currentItem);
          }
        }
        // When nothing usable was found, the line names the app through listening_to.
        if (appName.length() == 0) {
          String realAppName = com.mivorio.dev535138.app541766.AppInfo.getAppName(this, themeColor);
          appName = getString(R.string.listening_to, realAppName);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, appName);
        startActivity(intent);
        handled = true;
        break;
      // The repeat entries need a loaded playlist; without one they fall through to the
      // superclass.
      case R.id.repeat_mode_all:
        handled = false;
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        handled = false;
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        handled = false;
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.refresh:
        // The list state is saved before the manager is asked to rebuild the playlist from
        // resources.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The shuffle entries change the order but report unhandled, so the superclass still sees
      // the selection.
      case R.id.shuffle_mode_off:
        Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        setPlaylistMode(playbackOrder, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        setPlaylistMode(playbackOrder, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          // Stop is sent to the service as an intent with its stop action rather than as a direct
          // call.
          pendingIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(pendingIntent);
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      boolean superHandled = super.onOptionsItemSelected(item);
      if (superHandled) {
        handled = true;
      }
    }

    return handled;
  }

  /**
   * Remembers the request, then explains why the app needs to modify system settings. Agreeing
   * opens the system page for this package with request code 50, which onActivityResult picks up;
   * declining or cancelling clears the pending pair.
   */
  private void requestWriteSettingsPermission(int requestType, int position) {
    this.pendingRequestType = requestType;
    this.pendingRequestPosition = position;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent permissionRequestIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            permissionRequestIntent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
            startActivityForResult(permissionRequestIntent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestType = -1;
            pendingRequestPosition = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingRequestPosition = -1;
      }
    };
    showConfirmDialog(message, positiveListener, cancelListener);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        // Ignores resultCode and checks the permission again. Granted resumes the stored request
        // through the storage permission step, and refused clears it.
        if (canWriteSettings()) {
          if ((pendingRequestType != -1) && (pendingRequestPosition != -1)) {
            handleStoragePermission(pendingRequestType, pendingRequestPosition);
          }
        }
        else {
          pendingRequestType = -1;
          pendingRequestPosition = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onItemClick(int position) {

    // Negative positions, such as RecyclerView's -1 for no position, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      Intent intent;
      int id = v.getId();
      if (id == R.id.play) {
        // Play first makes sure the service holds this playlist, then starts it at the playlist's
        // current index, or at 0 without a playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // Previous and next go to the service when it is playing this playlist; otherwise the
        // local cursor moves and the list redraws to show the new current row.
        if (isPlayingPlaylist()) {
          intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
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
        if (isPlayingPlaylist()) {
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
          playlist.advance(manual);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Playlist.PlaybackOrder currentOrder;
        String message;
        // Shuffle toggles: SEQUENTIAL turns to SHUFFLE, anything else goes back to SEQUENTIAL,
        // with a toast in both cases.
        if (id == R.id.indicator_shuffle) {
          currentOrder = getPlaylistMode();
          Playlist.PlaybackOrder sequential = Playlist.PlaybackOrder.SEQUENTIAL;
          if (currentOrder == sequential) {
            Playlist.PlaybackOrder shuffle = Playlist.PlaybackOrder.SHUFFLE;
            message = getString(R.string.audio_shuffle_is_on);
            setPlaylistMode(shuffle, message);
          }
          else {
            message = getString(R.string.audio_shuffle_is_off);
            setPlaylistMode(sequential, message);
          }
        }
        else if (id == R.id.indicator_repeat) {
          // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
          // starts from OFF.
          Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (currentMode) {
            case OFF:
              currentMode = Playlist.RepeatMode.ONE_TRACK;
              message = getString(R.string.repeating_current_song);
              setRepeatMode(currentMode, message);
              break;
            case ONE_TRACK:
              currentMode = Playlist.RepeatMode.ALL_TRACKS;
              message = getString(R.string.repeating_all_songs);
              setRepeatMode(currentMode, message);
              break;
            case ALL_TRACKS:
              currentMode = Playlist.RepeatMode.OFF;
              message = getString(R.string.repeat_is_off);
              setRepeatMode(currentMode, message);
              break;
          }
        }
      }
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Menu entries carry the row position as item id and the action as group id: 6 track info, 1
    // ringtone, 2 notification sound, 3 alarm, 4 share. An invalid position gets no entries.
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone radio, checked through hasTelephony.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The position comes back from the item id and the action from the group id, as set in
    // onCreateContextMenu.
    int position = item.getItemId();
    int group = item.getGroupId();
    if (position == -1) {
      boolean handled = super.onContextItemSelected(item);
      return handled;
    }
    switch (group) {
      // Sound groups 1 to 3 need write-settings permission first. With it the storage check runs
      // at once; without it the user is asked, and the request resumes in onActivityResult.
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            handleStoragePermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
          return true;
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            handleStoragePermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
          return true;
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            handleStoragePermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
          return true;
        }
        break;
      case 4:
        // Builds a share line for the chosen row; a missing item or playlist shows an error toast,
        // and nothing is shared.
        if (shareAllowed) {
          Intent intent = null;
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
              String nowPlaying = buildNowPlayingText(audioItem);
              if (nowPlaying.length() == 0) {
                String realAppName = com.mivorio.dev535138.app541766.AppInfo.getAppName(this, themeColor);
                nowPlaying = getString(R.string.listening_to, realAppName);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
          return true;
        }
        break;
      case 6:
        // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts the
        // lookup.
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      case 11:
        // Group 11 downloads a non-live item and then plays it. A play intent for this row is
        // wrapped in a PendingIntent and sent with the download request, along with a
        // PendingIntent that can reload the playlist file.
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = this.playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149540_PlaylistManager.getPrefix());
            if ((title != null) && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
            }
            Intent loadIntent = Radio149540_PlaylistManager.createLoadIntent(this, "Radio149540_playlist.json");
            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            // If the PendingIntent could not be made, an error toast is shown instead. A bound
            // cache service gets the request directly; otherwise the cache service is started with
            // an intent that carries the same data.
            if (autoplayIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
              } else {
                Intent intent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      case 12:
        // Group 12 downloads without auto-play, through a direct call or a service intent.
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
              startService(intent);
            }
            return true;
          }
        }
        break;
      case 16:
        // Groups 16 and 17 pause or stop, and act only when the row is the current track of the
        // playlist the service holds.
        boolean currentTrack = false;
        if (audioService != null) {
          if (playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              currentTrack = true;
            }
          }
        }
        if (currentTrack) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(i);
          return true;
        }
        break;
      case 17:
        currentTrack = false;
        if (audioService != null) {
          if (playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              currentTrack = true;
            }
          }
        }
        if (currentTrack) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
          return true;
        }
        break;
      case 18:
        // Group 18 resets progress. For the current track the service also resets playback, and
        // the cached progress goes to 0 when the cache service is bound. The list redraws only
        // when something was reset.
        currentTrack = false;
        if (audioService != null) {
          if (playlist != null) {
            boolean didReset = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              currentTrack = true;
            }
            if (currentTrack) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPlayback();
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(position), 0);
              }
              didReset = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
              didReset = true;
            }
            if (didReset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
      case 13:
        // Group 13 cancels a download and needs the bound cache service.
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      case 19:
        // Group 19 deletes the cached copy, directly or through a DELETE service intent.
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(audioItem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
            return true;
          }
        }
        break;
      case 14:
      // Groups 14 and 15 both play the row.
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      default:
        boolean handled = super.onContextItemSelected(item);
        return handled;
    }
    // Groups that break out of the switch, including sound groups whose feature is off, still
    // report the item as handled.
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    boolean reachable = parentChecker.isReachable(this, "material");
    return reachable;
  }

  /**
   * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the getPreferences file
   * that keeps list position and player state.
   */
  private SharedPreferences getPlaylistPreferences() {
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
    return sharedPreferences;
  }

        /**
         * The order comes from the local playlist, then from the service, and defaults to
         * SEQUENTIAL.
         */
        private Playlist.PlaybackOrder getPlaylistMode() {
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
         * Applies the order to the local playlist and to the service's playlist, which may be the
         * same object, then stores its name under PLAYLIST_MODE. commit writes synchronously on
         * the calling thread.
         */
        private void setPlaylistMode(Playlist.PlaybackOrder order, String statusMessage) {
                if (playlist != null) {
                        playlist.playbackOrder = order;
                }
                Playlist audioPlaylist = null;
                if (audioService != null) {
                        audioPlaylist = audioService.getPlaylist();
                }
                if (audioPlaylist != null) {
                        audioPlaylist.playbackOrder = order;
                }
                SharedPreferences sharedPreferences = getPlaylistPreferences();
                if (sharedPreferences != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        if (editor != null) {
                                String orderName = order.name();
                                editor.putString("PLAYLIST_MODE", orderName);
                                editor.commit();
                        }
                }
                if ((statusMessage != null) && (statusMessage.length() > 0)) {
                        showToast(statusMessage);
                }
        }

  /**
   * Same steps as setPlaylistMode, except the service is updated through setRepeatMode and the
   * name goes under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences sharedPreferences = getPlaylistPreferences();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        String modeName = mode.name();
        editor.putString("REPEAT_MODE", modeName);
        editor.commit();
      }
    }
    if ((statusMessage != null) && (statusMessage.length() > 0)) {
      showToast(statusMessage);
    }
  }

  /**
   * With -1, the text color is read from the toolbar theme; if that theme is not found, colorOn
   * keeps its previous value. colorOff is derived from colorOn as the theme's secondary text
   * color. The play, pause and stop buttons and the title and time views are tinted with colorOn.
   */
  private void applyToolbarColors(int color) {
    int onColor = color;
    if (onColor == -1) {
      int bgResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (bgResId != 0) {
        onColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, bgResId));
        colorOn = onColor;
      }
    }
    else {
      colorOn = onColor;
    }
    colorOff = colorOn;
    int bgResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (bgResId != 0) {
      colorOff = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, bgResId), colorOn);
    }
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(colorOn);
    }

    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(colorOn);
    }

    ImageView stopButton = (ImageView) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Asks the manager service to load Radio149540_playlist.json, accepting a copy up to
   * maxAgeMillisecs old. The answer comes as a broadcast: PLAYLIST_LOADED installs the playlist,
   * and PLAYLIST_NOT_LOADED starts an expansion.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149540.PlaylistManager.action.LOAD", null, this, Radio149540_PlaylistManager.class);
    String resultFilename = "Radio149540_playlist.json";
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", resultFilename);
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Starts a rebuild in the manager service. A playlist with the path, id, current order and
   * repeat OFF is set as the manager's current playlist, and the resource array ids travel as
   * extras. SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file. Progress
   * shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149540.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio149540_PlaylistManager.class);
    Playlist.PlaylistExpander expandoBean = new Playlist.PlaylistExpander(this);
    String resultsUri = "Radio149540/radio_playlist_541766_535138_149540";
    expandoBean.path = resultsUri;
    expandoBean.source = Playlist.PlaylistSource.AUTOMATIC;
    Playlist.PlaybackOrder currentOrder = getPlaylistMode();
    expandoBean.playbackOrder = currentOrder;
    expandoBean.repeatMode = Playlist.RepeatMode.OFF;
    String callbackClass = this.getClass().getName();
    expandoBean.id = callbackClass;
    Playlist builtPlaylist = expandoBean.build();
    Radio149540_PlaylistManager.setCurrentPlaylist(builtPlaylist);
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149540_track_files);
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149540_track_titles);
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149540_track_descriptions);
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149540_track_types);
    String filename = "Radio149540_playlist.json";
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Without the menu item yet, refreshPending stays true so onCreateOptionsMenu can show the
   * progress later; with it, the flag is cleared.
   */
  private void showRefreshAction() {
    boolean stillPending = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
      stillPending = false;
    }
    refreshPending = stillPending;
  }

  /**
   * Clears refreshPending even when there is no item, so a recreated menu does not bring back
   * stale progress.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
    }
    refreshPending = false;
  }

  /**
   * The playlist travels through Radio149540_PlaylistManager.setCurrentPlaylist rather than the
   * intent, so it is set before the SAVE request is sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149540.PlaylistManager.action.SAVE", null, this, Radio149540_PlaylistManager.class);
    String filename = "Radio149540_playlist.json";
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
    Radio149540_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Writes the first fully visible row, the playlist's playback state name and its current index
   * to the activity's own preferences; refreshPlaylistView scrolls back to that row.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int nextIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, as in an empty list, so 0 is stored instead.
      if (nextIndex == -1) {
        nextIndex = 0;
      }

      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", nextIndex);

          if (playlist != null) {
            String playerState = playlist.playbackState.name();
            editor.putString("playerState", playerState);
            int currentTrack = playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentTrack);
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Attaches the playlist to the list, creating the adapter the first time, and scrolls to the
   * saved row. It then runs the same one-shot auto-play as onServiceConnected, so the request is
   * served by whichever of the two sees playlist and service present.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149540);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      int savedIndex = sharedPreferences.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedIndex);
      }
    }

    // Without both playlist and service, auto-play waits for the other callback. Example:
    // autoPlayTrack 4 with the service stopped plays row 4, while paused on this same playlist
    // plays nothing; both cases reset it to -1 and clear autoPlayPending.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        int playTrack = autoPlayTrack;
        boolean keepCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()) {
          playTrack(playTrack);
        } else if (audioService.isPaused() && !keepCurrent) {
          playTrack(playTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean keepCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()) {
          playTrack(0);
        } else if (audioService.isPaused() && !keepCurrent) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Checks in order: external storage mounted, playlist present, valid position, item not a live
   * stream, and a phone radio for type 1 (TYPE_RINGTONE). Each failure shows its own toast.
   * Passing hands the item, the playlist folder and the type to SetRingtoneService.
   */
  private void setAsRingtone(int position, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && (ringtoneType == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", audioItem);
            String audioFolder = playlist.folder;
            intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", audioFolder);
            intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to their display names; another value
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int nameResId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          nameResId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          nameResId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      nameResId = R.string.alarm_sound;
    }
    return getString(nameResId);
  }

  /**
   * Also records the text in statusText, which is saved across recreation and compared with
   * no_track.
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

  /**
   * Looks up the time view once and caches it in the field that the blinker and the progress loop
   * also use.
   */
  private void setTimeCurrentText(String title) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(title);
    }
  }

  /**
   * Moves the playlist cursor, then plays only when the adapter yields an item and the service is
   * bound; otherwise only the cursor changes.
   */
  private void playTrack(int track) {
    if (playlist != null) {
      playlist.setCurrentIndex(track);
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(track);
    }
    if ((audioItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      i.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", track);
      startService(i);
      // Dropping the cached title view makes updatePlaybackUi fetch the new now-playing text,
      // since it sets the title only when this field is null.
      trackTitleView = null;
      // Binding with the play intent covers playback requested before the service connected.
      if (!audioBound) {
        audioBinding = true;
        bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Reuses one Toast, so successive messages update it instead of creating new toasts; a null or
   * empty message shows nothing.
   */
  private void showToast(String message) {
    boolean show = (message != null) && (message.length() > 0);
    if (show) {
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
   * Gives a support AlertDialog builder the message, the click listener (registered twice) and the
   * cancel listener, then shows the dialog it returns.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.b(message);
    builder.a(okListener);
    builder.b(okListener);
    builder.a(cancelListener);
    builder.b().show();
  }

  /**
   * API 23 and up asks Settings.System.canWrite; earlier levels report true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    int sdk = Build.VERSION.SDK_INT;
    if (sdk >= 23) {
      return Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * PHONE_TYPE_NONE means no phone radio; a missing TelephonyManager counts as having one.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasTelephony;
  }

  /**
   * pendingRequestType holds the request kind (1 ringtone, 2 notification, 3 alarm) and
   * pendingRequestPosition holds the playlist position. The kind doubles as the runtime permission
   * request code, which lets onRequestPermissionsResult tell which sound to set. Both go back to
   * -1 once the request ends, whether granted, declined or cancelled.
   */
  private void handleStoragePermission(int ringtoneType, int position) {
    pendingRequestType = ringtoneType;
    pendingRequestPosition = position;
    // Without storage permission, a rationale dialog comes first when the system says one is due;
    // otherwise the request goes out directly. In both paths the request code is the kind, 1 to 3.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio149540.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingRequestPosition = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingRequestPosition = -1;
          }
        };
        showConfirmDialog(message, positiveListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    } else {
      // Permission already held: the kind maps to its RingtoneManager type, and the pending pair
      // is cleared at once.
      switch (ringtoneType) {
        case 1:
          setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      pendingRequestPosition = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 are the kinds sent by handleStoragePermission, and the position comes from
    // pendingRequestPosition. The pending pair is cleared after every result, including results handed
    // to super.
    switch (requestCode) {
      case 1:
        // An interrupted request can deliver empty result arrays, so the length is checked before
        // reading the first result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    pendingRequestPosition = -1;
  }

  /**
   * Redraws title, time and play/pause from the service, but only while it plays this activity's
   * playlist. A playing service also restarts the one-second progress loop.
   */
  private void updatePlaybackUi() {
    if ((audioService != null) && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          String trackTitle = audioService.getNowPlayingText();
          setTrackTitle(trackTitle);
        }
        int position = audioService.getPosition();
        if (position != -1) {
          String curTime = TimeFormatter.format(position);
          setTimeCurrentText(curTime);
        }
        else {
          setTimeCurrentText("0:00");
        }
        if (audioService.isPlaying() && (timeCurrentView != null)) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      }
      else {
        setTimeCurrentText("0:00");
      }
      boolean isPlaying = audioService.isPlaying();
      updatePlayPauseButtons(isPlaying);
    }
  }

  /**
   * True when the bound service's playlist is the same playlist as the local one by
   * isSamePlaylist; a missing service or playlist gives false. Receivers and UI updates use it to
   * ignore other playlists.
   */
  private boolean isPlayingPlaylist() {
    if ((audioService != null) && (playlist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist.isSamePlaylist(servicePlaylist)) {
        return true;
      }
    }
    return false;
  }

  // Hands a freshly loaded playlist to the audio service, keeping the current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      // With no playlist in the service, the new one is handed over directly.
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.prepare();
        // When the service's playlist does not match the local one, the current track is carried
        // over; a service holding some other playlist is left untouched.
        if (!oldPlaylist.matches((Object) playlist)) {
          if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The old index stands if its item is the service's current item; otherwise the new list
          // is searched by item, then by uri. Example: old index 2 points elsewhere and the
          // playing item is found at 5 in the new list, so 5 becomes current; not found gives -1,
          // which isValidIndex rejects.
          int currentIndex = oldPlaylist.getCurrentIndex();
          if ((currentIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Copies the service's playback state into the new playlist before handing it over.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * True when the cache service is bound, the name is non-empty and the file at the service's path
   * exists. It is called from CacheSyncTask's background thread.
   */
  private boolean isCachedFilePresent(String localFilename) {
    return (audioCacheService != null) && (localFilename != null) && (localFilename.length() > 0)
            && new File(audioCacheService.getFilePath(localFilename)).exists();
  }

  /**
   * Back after onStop, an expandable playlist is refreshed from the manager: EXPANDED status
   * triggers a new expansion, SAVED a load with a one-day max age, and other statuses do nothing
   * here.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus packageStatus = Radio149540_PlaylistManager.getStatus(this);
      if (packageStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (packageStatus == PlaylistStatus.SAVED) {
        long maxAge = 86400000L;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saves the playlist unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio149540_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // The sync task is cancelled before the services are unbound and the receivers removed;
    // onStart sets them up again.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioBound) {
      unbindService(audioConnection);
      audioBound = false;
      audioBinding = false;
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
    // Cached views are dropped so the next start looks them up again and updatePlaybackUi
    // refreshes the title. Hiding the refresh progress also clears refreshPending.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * Writes the keys that onCreate reads back. The scroll offset is captured only while dialog 2 is
   * showing and its scroll view exists; otherwise the key is absent and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        if (sv != null) {
          trackInfoScrollY = sv.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", refreshVisible);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    inPause = true;
    Object result = super.onRetainCustomNonConfigurationInstance();
    return result;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Binds the audio service with a START intent unless bound or already binding, binds the cache
   * service, registers each receiver not yet registered, then redraws the controls from the
   * service state known so far.
   */
  @Override
  protected void onStart() {
    super.onStart();
    PlayerType prefPlayerType = PodcastPreferences.getPlayerType(this);
    playerType = prefPlayerType;
    if (!audioBound && !audioBinding) {
      audioBinding = true;
      Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Audio service broadcasts: state, now-playing text, position, track change and error.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
      String action = "com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED";
      intentFilter.addAction(action);
      action = "com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED";
      intentFilter.addAction(action);
      action = "com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED";
      intentFilter.addAction(action);
      action = "com.mivorio.dev535138.app541766.broadcast.ERROR";
      intentFilter.addAction(action);
      String category = Intent.CATEGORY_DEFAULT;
      intentFilter.addCategory(category);
      AudioServiceReceiver audioServiceReceiver = new AudioServiceReceiver();
      this.audioServiceReceiver = audioServiceReceiver;
      if (this.audioServiceReceiver != null) {
        broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
      String action = "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR";
      intentFilter.addAction(action);
      String category = Intent.CATEGORY_DEFAULT;
      intentFilter.addCategory(category);
      SetRingtoneReceiver setRingtoneReceiver = new SetRingtoneReceiver();
      this.setRingtoneReceiver = setRingtoneReceiver;
      if (this.setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
      }
    }
    // Manager broadcasts: loaded, not loaded, saved, expanded and error.
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149540.PlaylistManager.broadcast.PLAYLIST_LOADED");
      String action = "com.mivorio.dev535138.app541766.Radio149540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
      intentFilter.addAction(action);
      action = "com.mivorio.dev535138.app541766.Radio149540.PlaylistManager.broadcast.PLAYLIST_SAVED";
      intentFilter.addAction(action);
      action = "com.mivorio.dev535138.app541766.Radio149540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
      intentFilter.addAction(action);
      action = "com.mivorio.dev535138.app541766.Radio149540.PlaylistManager.broadcast.ERROR";
      intentFilter.addAction(action);
      String category = Intent.CATEGORY_DEFAULT;
      intentFilter.addCategory(category);
      PlaylistManagerReceiver playlistManagerReceiver = new PlaylistManagerReceiver();
      this.playlistManagerReceiver = playlistManagerReceiver;
      if (this.playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
      }
    }
    updatePlaybackUi();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Cancels the metadata task and stops the blinker before the activity goes, and drops the
   * service and pending item references.
   */
  @Override
  protected void onDestroy() {
    if (metadataLoader != null) {
      metadataLoader.cancel(true);
      metadataLoader = null;
    }
    if (progressBlinker != null) {
      progressBlinker.stop();
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Dialog 2 is the track info view, and dialog 3 is the indeterminate progress shown while info
   * loads. Other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2: {
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time the
        // dialog is shown.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.a();
        builder.a(trackInfoView);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        };
        builder.a(okListener);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };
        builder.a(cancelListener);
        dialog = builder.b();
        break;
      }
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        String message = getString(R.string.getting_track_info);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        // Cancelling the progress stops the lookup and removes the dialog, so the next
        // showDialog(3) builds a fresh one and prepares it again.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataLoader != null) {
              metadataLoader.cancel(true);
              metadataLoader = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        };
        progressDialog.setOnCancelListener(cancelListener);
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * For dialog 2 this fills the fields; for dialog 3 it starts the lookup, whose listener later
   * calls showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            String fullTitle = trackInfoTitle;
            // An empty title falls back to track_has_no_title.
            if ((fullTitle == null) || (fullTitle.length() <= 0)) {
              fullTitle = getString(R.string.track_has_no_title);
            }
            titleView.setText(fullTitle);
          }

          View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
          View artistSubTitle = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each optional section shows its heading, divider line and text only when its value is
          // non-empty; otherwise all three go GONE.
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistTitle != null) {
              artistTitle.setVisibility(View.VISIBLE);
            }
            if (artistSubTitle != null) {
              artistSubTitle.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistTitle != null) {
              artistTitle.setVisibility(View.GONE);
            }
            if (artistSubTitle != null) {
              artistSubTitle.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }

          View albumTitle = trackInfoView.findViewById(R.id.album_heading);
          View albumSubTitle = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumTitle != null) {
              albumTitle.setVisibility(View.VISIBLE);
            }
            if (albumSubTitle != null) {
              albumSubTitle.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumTitle != null) {
              albumTitle.setVisibility(View.GONE);
            }
            if (albumSubTitle != null) {
              albumSubTitle.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }

          View yearTitle = trackInfoView.findViewById(R.id.year_heading);
          View yearSubTitle = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearTitle != null) {
              yearTitle.setVisibility(View.VISIBLE);
            }
            if (yearSubTitle != null) {
              yearSubTitle.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearTitle != null) {
              yearTitle.setVisibility(View.GONE);
            }
            if (yearSubTitle != null) {
              yearSubTitle.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }

          View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastSubTitle = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastTitle != null) {
              shoutcastTitle.setVisibility(View.VISIBLE);
            }
            if (shoutcastSubTitle != null) {
              shoutcastSubTitle.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastTitle != null) {
              shoutcastTitle.setVisibility(View.GONE);
            }
            if (shoutcastSubTitle != null) {
              shoutcastSubTitle.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }

          View descTitle = trackInfoView.findViewById(R.id.description_heading);
          View descSubTitle = trackInfoView.findViewById(R.id.description_line);
          TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descTitle != null) {
              descTitle.setVisibility(View.VISIBLE);
            }
            if (descSubTitle != null) {
              descSubTitle.setVisibility(View.VISIBLE);
            }
            if (descView != null) {
              descView.setText(trackInfoDescription);
              descView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the text is laid out; it restores the offset
                // saved before recreation, or 0 for a new track.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descTitle != null) {
              descTitle.setVisibility(View.GONE);
            }
            if (descSubTitle != null) {
              descSubTitle.setVisibility(View.GONE);
            }
            if (descView != null) {
              descView.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == 3) {
      // Copied into a final local so the posted runnables can use it.
      final AudioItem audioItem = pendingTrackInfoItem;
      if (audioItem != null) {
        boolean isLiveStream = audioItem.type.isLiveStream();
        if (isLiveStream) {
          // A live stream is queried unless its uri equals lastBadHtml, in which case dialog 2
          // shows with empty stream info.
          if (isNewBadHtml(audioItem.uri)) {
            pendingTrackInfoItem = audioItem;
            StreamInfoTask.DownloadListener2 callback = new Radio149540MetadataListener(this, audioItem);
            StreamInfoTask task = new StreamInfoTask(callback);
            metadataLoader = task;
            String shoutcastUri = audioItem.uri;
            String[] parameters = new String[1];
            parameters[0] = shoutcastUri;
            task.execute(parameters);
          } else {
            showTrackInfo(audioItem, ShoutcastInfo.empty());
          }
        }
        else {
          // Asset files are read through a file descriptor, and other files go to RemoteInfoTask
          // with their uri.
          pendingTrackInfoItem = audioItem;
          TrackInfoCallback callback = new Radio149540TrackInfoResultListener(this, audioItem);
          boolean isAsset = audioItem.isAsset();
          if (isAsset) {
            AssetInfoTask task = new AssetInfoTask(callback);
            metadataLoader = task;
            String fileUri = audioItem.uri;
            // Assets are opened relative to the playlist folder: folder music and uri a.mp3 give
            // music/a.mp3.
            String sourceFolder = playlist != null ? playlist.folder : null;
            if ((sourceFolder != null) && !"".equals(sourceFolder)) {
              fileUri = sourceFolder + "/" + fileUri;
            }
            try {
              AssetManager assetManager = getAssets();
              AssetFileDescriptor afd = assetManager.openFd(fileUri);
              AssetFileDescriptor[] descriptors = new AssetFileDescriptor[1];
              descriptors[0] = afd;
              task.execute(descriptors);
            }
            catch (IOException e) {
              // When the asset cannot be opened, the lookup is abandoned and showTrackInfo runs
              // with null stream info, so the dialog still shows title and description.
              e.printStackTrace();
              metadataLoader = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(audioItem, null);
                  }
                });
              }
            }
          }
          else {
            RemoteInfoTask task = new RemoteInfoTask(callback);
            metadataLoader = task;
            String shoutcastUri = audioItem.uri;
            String[] parameters = new String[1];
            parameters[0] = shoutcastUri;
            task.execute(parameters);
          }
        }
      } else if (handler != null) {
        // With no item to look up, the progress dialog is removed once onPrepareDialog has
        // returned.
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
   * True for a non-null uri that differs from lastBadHtml; null gives false.
   */
  private boolean isNewBadHtml(String html) {
    boolean isNewBadHtml = false;
    if (html != null) {
      if (!html.equals(lastBadHtml)) {
        isNewBadHtml = true;
      }
    }
    return isNewBadHtml;
  }

  /**
   * Clears the lookup state at once, then posts the rest to handler, which runs on the main
   * thread: it removes the progress dialog, fills the trackInfo fields and shows dialog 2.
   */
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    metadataLoader = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String shoutcastInfoText = "";
          if (shoutcastInfo != null) {
            // Real stream info, compared by reference with ShoutcastInfo.empty(), puts the song
            // title under the item title with a blank line between and adds a status block.
            // Example: item Jazz FM playing Blue gives Jazz FM, two line breaks, Blue.
            if (shoutcastInfo != ShoutcastInfo.empty()) {
              String lineSeparator = System.getProperty("line.separator");
              String nowPlaying = shoutcastInfo.getSongTitle();
              if (nowPlaying.length() > 0) {
                nowPlaying = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
              }
              else {
                nowPlaying = audioItem.title;
              }
              trackInfoTitle = nowPlaying;
              // A nonzero status picks the online string and 0 the offline one; listener counts
              // and bitrate fill the other lines.
              int statusResId = shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
              String statusText = getString(statusResId) + lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
              shoutcastInfoText = statusText;
            }
            else {
              trackInfoTitle = audioItem.title;
            }
          }
          else {
            trackInfoTitle = audioItem.title;
          }
          trackInfoShoutcast = shoutcastInfoText;
          // Artist, album and year are set empty, so onPrepareDialog hides those sections; the
          // description comes from the item.
          String artistInfoText = "";
          trackInfoArtist = artistInfoText;
          String albumInfoText = "";
          trackInfoAlbum = albumInfoText;
          String yearInfoText = "";
          trackInfoYear = yearInfoText;
          String descText = audioItem.description;
          trackInfoDescription = descText;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Formats a share line: the title, then parentheses holding album, artist and year in that order
   * for those present, then a space and the uri for remote items. Example: title Song with artist
   * Band alone gives Song (Band). A missing title uses the uri alone. The result is wrapped in the
   * listening_to string even when nothing was found.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlaying = "";
    if (audioItem != null) {
      String itemTitle = audioItem.title;
      if ((itemTitle != null) && (itemTitle.length() > 0)) {
        String albumTitle = audioItem.album;
        String artistName = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
        boolean hasArtist = (artistName != null) && (artistName.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          itemTitle = itemTitle + " (";
          if (hasAlbum) {
            itemTitle = itemTitle + albumTitle;
            if (hasArtist) {
              itemTitle = itemTitle + ", " + artistName;
            }
            if (hasYear) {
              itemTitle = itemTitle + ", " + year;
            }
          }
          else {
            if (hasArtist) {
              itemTitle = itemTitle + artistName;
              if (hasYear) {
                itemTitle = itemTitle + ", " + year;
              }
            }
            else if (hasYear) {
              itemTitle = itemTitle + year;
            }
          }
          itemTitle = itemTitle + ")";
        }
        if (audioItem.isRemote()) {
          if (itemTitle.length() > 0) {
            itemTitle = itemTitle + " ";
          }
          itemTitle = itemTitle + audioItem.uri;
        }
        nowPlaying = itemTitle;
      }
      else {
        String fileURI = audioItem.uri;
        if ((fileURI != null) && (fileURI.length() > 0)) {
          nowPlaying = audioItem.uri;
        }
      }
    }
    String result = getString(R.string.listening_to, nowPlaying);
    return result;
  }

  /**
   * A bgColor of -1 leaves the controls background alone; the text color is applied in both cases.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  /**
   * The pause button shows only when the service plays this playlist, and otherwise play shows.
   * The views are looked up once and cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playing = isPlaying && isPlayingPlaylist();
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
   * Reacts to the playlist manager's results; a loaded or expanded playlist replaces the local one
   * and is handed to the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev535138.app541766.Radio149540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the local playlist is replaced: true when the service holds no
        // playlist or the same one as before, in which case the service is handed the new one too.
        boolean wasPlaying = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
            wasPlaying = true;
          }
        }
        // The loaded playlist starts with repeat OFF and keeps the current order.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
        Playlist loadedPlaylist = Radio149540_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // A freshly loaded playlist is saved straight back through the manager.
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (progressBlinker != null) {
              progressBlinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev535138.app541766.Radio149540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing usable was on disk, so the playlist is rebuilt from resources.
        expandPlaylist();
      }
      else if ("com.mivorio.dev535138.app541766.Radio149540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean wasPlaying = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
            wasPlaying = true;
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
        Playlist loadedPlaylist = Radio149540_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The refresh progress ends whether or not a playlist came back.
        hideRefreshAction();
      }
      else if ("com.mivorio.dev535138.app541766.Radio149540.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Status names map to PlaylistStatus through valueOf, which throws on an unknown name.
          // Only an expansion error changes the UI, by ending the refresh progress.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
          }
        }
      }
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors the audio service's broadcasts onto the controls; broadcasts sent while the service
   * plays another playlist are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
        String audioItemState = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
        intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
        // The state extra is an AudioService.PlaybackState name; valueOf throws if it is missing
        // or unknown.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(audioItemState);
        switch (playbackState) {
          // Preparing shows the new title, the pause button and a reset time, with blinking
          // stopped.
          case Preparing:
            if (audioService != null) {
              String trackTitle = audioService.getNowPlayingText();
              setTrackTitle(trackTitle);
            }
            updatePlayPauseButtons(true);
            if (progressBlinker != null) {
              if (timeCurrentView != null) {
                progressBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrentText("0:00");
            break;
          // Stopped resets the seek bar and time, shows play, stops blinking and blanks the title
          // unless it already reads no_track.
          case Stopped:
          {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrentText("0:00");
            updatePlayPauseButtons(false);
            if (progressBlinker != null) {
              if (timeCurrentView != null) {
                progressBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          // Paused shows play and starts the blinking time.
          case Paused:
            updatePlayPauseButtons(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (progressBlinker != null) {
              if (timeCurrentView != null) {
                progressBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            break;
        }
        // The list redraws after each state change so the rows reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek position extra, default 0, moves the seek bar when there is one and updates the
        // time text.
        int seekPosition = 0;
        if (seekBar != null) {
          seekPosition = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          String curTime = TimeFormatter.format(seekPosition);
          setTimeCurrentText(curTime);
        }
        else {
          seekPosition = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
          String curTime = TimeFormatter.format(seekPosition);
          setTimeCurrentText(curTime);
        }
      } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. Non-empty text while stopped is blanked unless the title
        // reads no_track. Example: stopped with title Song, a new text becomes empty.
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
        // A service error message replaces the title; a missing message changes nothing.
        String errorMessage = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * AsyncTask that reconciles the cache service's records with the playlist: vanished files lose
   * retained status, downloaded files become retained, queued items resume downloading when
   * online, and playback states follow the audio service. doInBackground reads activity fields off
   * the main thread and returns whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Radio149540 activity;

    @Override
    protected Boolean doInBackground(Void... voidsArray) {
      boolean dataChanged = false;
      // Without a playlist or a bound cache service, nothing is checked and false is returned.
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        AudioCacheService audioCache = activity.audioCacheService;
        boolean connected = NetworkState.isConnected();
        AudioService audioService = activity.audioService;
        if (audioService != null) {
          boolean samePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
          // For another playlist the current item is AudioItem.empty(), and samePlaylist false
          // keeps the playback-state steps below from marking rows as current.
          AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int index = 0; index < count; index++) {
            // Checked between items, so cancel(true) from onStop ends the loop early.
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(index);

            if (item != null) {
              String uri = item.uri;
              boolean sameItem = item.isSameAs(currentItem);
              if (audioCache.hasItem(uri)) {
                CacheItem cacheItem = audioCache.getCacheItem(uri);
                if (cacheItem.retained) {
                  // A retained item stays retained only while its file exists.
                  boolean itemAvailable = activity.isCachedFilePresent(cacheItem.fileName);
                  if (!itemAvailable) {
                    audioCache.setItemRetained(uri, false);
                    dataChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A downloaded item becomes retained when its file is present; otherwise its
                  // status drops to NONE. Both outcomes count as a change.
                  boolean itemAvailable = activity.isCachedFilePresent(cacheItem.fileName);
                  if (itemAvailable) {
                    audioCache.setItemRetained(uri, true);
                  }
                  else {
                    audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  dataChanged = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items resume downloading when the network is up, provided they are
                // downloadable and not live.
                if (connected && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    audioCache.download(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                  // A PLAYING or STREAMING record for a row that is not the service's current
                  // track is stale and becomes STOPPED.
                  if (!samePlaylist || !sameItem) {
                    CacheItem.CacheState newState = CacheItem.CacheState.STOPPED;
                    audioCache.setItemStatus(uri, newState);
                    dataChanged = true;
                  }
                }
              }

              // The service's current row mirrors its state: STREAMING or PLAYING while playing,
              // PAUSED while paused; other states leave the record as it is.
              if (samePlaylist && sameItem) {
                CacheItem.CacheState newState;
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else if (audioService.isPaused()) {
                  newState = CacheItem.CacheState.PAUSED;
                } else {
                  continue;
                }
                audioCache.setItemStatus(uri, newState);
                dataChanged = true;
              }
            }
          }
        } else {
          // With no audio service, only the file checks run.
          int count = activity.playlist.size();
          for (int index = 0; index < count; index++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(index);

            if (item != null) {
              String uri = item.uri;
              if (audioCache.hasItem(uri)) {
                CacheItem cacheItem = audioCache.getCacheItem(uri);
                if (cacheItem.retained) {
                  boolean itemAvailable = activity.isCachedFilePresent(cacheItem.fileName);
                  if (!itemAvailable) {
                    audioCache.setItemRetained(uri, false);
                    dataChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean itemAvailable = activity.isCachedFilePresent(cacheItem.fileName);
                  if (itemAvailable) {
                    audioCache.setItemRetained(uri, true);
                  }
                  else {
                    audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  dataChanged = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {

      }
      Boolean result = new Boolean(dataChanged);
      return result;
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPostExecute(Boolean dataChanged) {
      // Runs on the main thread; a change redraws the list unless the task was cancelled in the
      // meantime.
      if (!isCancelled() && dataChanged) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
