/*
 * Shows a radio playlist screen with play, pause and stop controls, a scrolling track list and
 * per-track context actions for track info, sharing, ringtones and cached downloads. onStart binds
 * to AudioService for playback and to AudioCacheService for the download cache, and registers
 * local receivers for the playback service, the ringtone service and the playlist manager; onStop
 * undoes all of this. The playlist is either built at once from resource arrays or loaded and
 * expanded in the background by Radio149541_PlaylistManager, whose broadcasts replace the playlist
 * field and push it to the playback service. Fields hold the shared state: the playlist, the bound
 * service references, pending permission requests, the pending track-info lookup and the auto-play
 * flags. Connection callbacks, receivers and CacheSyncTask all read these fields, and
 * CacheSyncTask uses them to reconcile cache records with files on disk and with the current
 * playback state.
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

public class Radio149541
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * One static checker shared by every instance; isParentReachable passes it this activity and the
   * "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Last toolbar colour from onToolbarSwatchReady, used there as the background of the music
   * controls bar.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
   * saved under "StatusText" and compared against the no_track string by the playback receiver.
   */
  private String statusText;
  /**
   * Null until playbackConnection reports the service, and cleared again in onDestroy; it can also
   * be null after connection because the binder hands it out through serviceRef.get().
   */
  private AudioService audioService;
  private Radio149541.AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache connection's callback and onStop or a disconnect; onStart only binds
   * the cache service while this is false.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private Radio149541.SetRingtoneReceiver ringtoneReceiver;
  private Radio149541.PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Started once per cache-service connection and cancelled in onStop, so a stale reconciliation
   * cannot outlive the binding.
   */
  private Radio149541.CacheSyncTask cacheSyncTask;
  /**
   * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info text, saved with the instance state and reapplied after the
   * dialog's next layout pass.
   */
  int trackInfoScrollY;
  /**
   * These strings hold what dialog 2 shows; fillTrackInfo or the lookup callback sets them, and
   * they are saved in the instance state so a recreated activity can redraw the same dialog
   * without a new lookup.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details dialog 3 is fetching; non-null means a lookup is in progress, and it is
   * saved under "GettingTrackInfo" so onCreate can tell a restore is under way.
   */
  AudioItem pendingItem;
  /**
   * Running lookup task, kept so cancelling the progress dialog or destroying the activity can
   * cancel it.
   */
  TrackInfoTask pendingLookupTask;
  /**
   * Volatile so that a write from a lookup thread is seen by the main thread; isNewTrackUrl skips
   * a live-stream lookup when the item's URI equals this value.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays call for expansion by the playlist manager; this drives the load
   * in onCreate, the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Set on a fresh launch that did not come from a notification; the first auto-play decision, in
   * refreshTrackList or in the playback connection, clears it.
   */
  private boolean autoPlayPending;
  private boolean activityPaused;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show refresh progress that arrived before the menu item existed;
   * onCreateOptionsMenu replays it.
   */
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with the
   * instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be on screen; both ways of closing the dialog clear it, and
   * onPrepareDialog fills the view only while it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheMap.CacheEventListener cacheClient;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not yet resolved; onCreate looks it up once, and the share actions use it for the
   * fallback text.
   */
  int appNameRes = -1;
  /**
   * Pending ringtone request: type 1, 2 or 3 (ringtone, notification, alarm) and the track index,
   * held across permission dialogs, the settings screen and the runtime permission callback; -1 in
   * both means none.
   */
  private int pendingPermissionType = -1;
  private int pendingItemIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, which only swaps its text before each show.
   */
  private Toast toast = null;
  /**
   * Overwritten by applyToolbarColors, which uses this value to tint the play, pause and stop
   * icons and to colour the title and time text.
   */
  private int accentColor = -536870913;
  private int tintColor = -536870913;
  /**
   * serviceBound tracks a live playback binding; serviceBindRequested keeps onStart and playTrack
   * from issuing a second bindService while a bind is pending. onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These flags gate the matching context menu entries and are checked again in
   * onContextItemSelected before the action runs.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  /**
   * Phase of the time-label blink; the blink runnable flips it on each tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread; lookup callbacks post through it so dialog and
   * field updates run on the main thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh launch; -1
   * means none, and it takes priority over autoPlayPending.
   */
  private int autoPlayTrack = -1;
  
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // serviceRef is dereferenced with get(), so audioService may still be null here; the checks
      // below guard every use.
      Radio149541.this.audioService = ((AudioService)((ServiceBinder)paramIBinder).serviceRef.get());
      Radio149541.this.serviceBound = true;
      // Updates the title, time and buttons at once if the service is already on this playlist,
      // before any playlist reconciliation.
      Radio149541.this.syncPlaybackState();
      // A service paused on this playlist makes the elapsed-time label blink, as the paused
      // broadcast does.
      if ((Radio149541.this.audioService != null) && (Radio149541.this.isPlayingThisPlaylist()) && (Radio149541.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        Radio149541.this.startBlinking();
      }
      if ((Radio149541.this.playlist != null) && (Radio149541.this.audioService != null))
      {
        Playlist localPlaylist = Radio149541.this.audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          // When the service already holds this playlist, the activity adopts the service's
          // instance so the current index and state shown match what is playing. A service busy
          // with a different, non-empty playlist is left untouched.
          if (Radio149541.this.playlist.isSamePlaylist(localPlaylist))
          {
            Radio149541.this.playlist = localPlaylist;
            Radio149541.this.audioService.playerType = 3;
            Radio149541.this.audioService.setAutoPlay(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Radio149541.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          // The service had no playlist, or an empty one, so this activity's playlist becomes its
          // playlist.
          Radio149541.this.audioService.setPlaylist(Radio149541.this.playlist);
          Radio149541.this.audioService.playerType = 3;
          Radio149541.this.audioService.setAutoPlay(false);
        }
        // An explicit track from the launch intent takes priority over the plain auto-play flag.
        // Both are cleared, so auto-play happens at most once per connection. As in
        // refreshTrackList, it starts only when the service is stopped, or paused on a different
        // playlist.
        boolean samePlaylist = Radio149541.this.playlist.isSamePlaylist(Radio149541.this.audioService.getPlaylist());
        boolean mayAutoPlay = (Radio149541.this.audioService.isStopped())
            || ((Radio149541.this.audioService.isPaused()) && (!samePlaylist));
        if (Radio149541.this.autoPlayTrack >= 0)
        {
          if (mayAutoPlay) {
            Radio149541.this.playTrack(Radio149541.this.autoPlayTrack);
          }
          Radio149541.this.autoPlayTrack = -1;
          Radio149541.this.autoPlayPending = false;
          return;
        }
        if (Radio149541.this.autoPlayPending)
        {
          if (mayAutoPlay) {
            Radio149541.this.playTrack(0);
          }
          Radio149541.this.autoPlayPending = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Radio149541.this.serviceBound = false;
    }
  };
  
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // Same binder pattern as the playback connection; the cache service must be non-null here,
      // because the next lines call it directly.
      Radio149541.this.audioCacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).serviceRef.get());
      Radio149541.this.cacheServiceBound = true;
      // The active file is set before the load request; then a fresh CacheSyncTask reconciles the
      // records against the playlist on every cache connection, that is once per onStart bind.
      Radio149541.this.audioCacheService.setActiveFile("audio_cache.dat");
      Radio149541.this.audioCacheService.requestLoad("Radio149541_cache.dat");
      Radio149541.this.cacheSyncTask = new CacheSyncTask();
      // The task reads the playlist and both service references through this field, so it must be
      // set before execute().
      Radio149541.this.cacheSyncTask.activity = Radio149541.this;
      Radio149541.this.cacheSyncTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Radio149541.this.cacheServiceBound = false;
      Radio149541.this.cacheClient = null;
    }
  };
  
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Toggles between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the label's space, so the
      // controls do not shift while it blinks.
      if (Radio149541.this.timeCurrentView != null)
      {
        if (Radio149541.this.blinkVisible) {
          Radio149541.this.timeCurrentView.setVisibility(0);
        } else {
          Radio149541.this.timeCurrentView.setVisibility(4);
        }
        Radio149541.this.blinkVisible = (!Radio149541.this.blinkVisible);
      }
    }
  });
  
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      // Polls the service position once per second and reposts itself only while the service is
      // playing, so the ticker stops by itself after pause or stop. A position of -1 means none
      // and shows "0:00".
      if (Radio149541.this.audioService != null)
      {
        if (Radio149541.this.seekBar != null)
        {
          int j = Radio149541.this.audioService.getPosition();
          if (j != -1)
          {
            Radio149541.this.seekBar.setProgress(j);
            Radio149541.this.setTimeText(TimeFormatter.format(j));
          }
          else
          {
            Radio149541.this.seekBar.setProgress(j);
            Radio149541.this.setTimeText("0:00");
          }
          if (Radio149541.this.audioService.isPlaying()) {
            // Posts through whichever view exists, seek bar first, then the time label.
            Radio149541.this.seekBar.postDelayed(Radio149541.this.progressRunnable, 1000L);
          }
          return;
        }
        int i = Radio149541.this.audioService.getPosition();
        if (i != -1) {
          Radio149541.this.setTimeText(TimeFormatter.format(i));
        } else {
          Radio149541.this.setTimeText("0:00");
        }
        if (Radio149541.this.audioService.isPlaying()) {
          Radio149541.this.timeCurrentView.postDelayed(Radio149541.this.progressRunnable, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds the share and status text for an item. Example: title "Song", artist "A", no album,
   * year "1999" gives "Song (A, 1999)"; album only gives "Song (Album)". A remote item also gets "
   * " plus its URI, an item without a title falls back to its URI, and the result is wrapped in
   * the listening_to string.
   */
  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    String str1 = "";
    if (paramAudioItem != null)
    {
      String str2 = paramAudioItem.title;
      if ((str2 != null) && (str2.length() > 0))
      {
        String str3 = paramAudioItem.artist;
        String str4 = paramAudioItem.album;
        String str5 = paramAudioItem.year;
        boolean i = (str3 != null) && (str3.length() > 0);
        boolean j = (str4 != null) && (str4.length() > 0);
        boolean k = (str5 != null) && (str5.length() > 0);
        if ((i) || (j) || (k))
        {
          String str7 = str2 + " (";
          if (i)
          {
            str7 = str7 + str3;
            if (j) {
              str7 = str7 + ", " + str4;
            }
            if (k) {
              str7 = str7 + ", " + str5;
            }
          }
          else if (!j)
          {
            if (k) {
              str7 = str7 + str5;
            }
          }
          else
          {
            str7 = str7 + str4;
            if (k) {
              str7 = str7 + ", " + str5;
            }
          }
          str2 = str7 + ")";
        }
        // For a remote item the URI is appended after a single space; for local and asset items it
        // is left out.
        if (paramAudioItem.isRemote()) {
          str1 = (str2.length() > 0 ? str2 + " " : str2) + paramAudioItem.uri;
        } else {
          str1 = str2;
        }
      }
      else
      {
        String str6 = paramAudioItem.uri;
        if ((str6 != null) && (str6.length() > 0)) {
          str1 = paramAudioItem.uri;
        }
      }
    }
    // Formats even when str1 is empty, for example with a null item or one without a title or URI.
    return getString(R.string.listening_to, new Object[] { str1 });
  }
  
  /**
   * Second step of setting a sound: WRITE_EXTERNAL_STORAGE must be granted. If it is not, the user
   * sees a rationale dialog or the system prompt, with the type as request code, so
   * onRequestPermissionsResult can finish later. If it is granted, type 1, 2 or 3 maps to ringtone
   * kind 1, 2 or 4 and setRingtone runs at once.
   */
  private void requestRingtonePermission(int paramInt1, int paramInt2)
  {
    this.pendingPermissionType = paramInt1;
    this.pendingItemIndex = paramInt2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            // -1 is the positive button and -2 the negative one; only the positive button keeps
            // the pending fields, for the permission callback.
            switch (paramInt)
            {
            case -2: 
              Radio149541.this.pendingPermissionType = -1;
              Radio149541.this.pendingItemIndex = -1;
              return;
            case -1: 
              ActivityCompat.requestPermissions(Radio149541.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio149541.this.pendingPermissionType);
              return;
            default: 
              Radio149541.this.pendingPermissionType = -1;
              Radio149541.this.pendingItemIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Radio149541.this.pendingPermissionType = -1;
            Radio149541.this.pendingItemIndex = -1;
          }
        });
        return;
      }
      // The request code is the pending type, 1 to 3, and onRequestPermissionsResult switches on
      // those same codes.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    switch (paramInt1)
    {
    case 1: 
      setRingtone(paramInt2, 1);
      break;
    case 2: 
      setRingtone(paramInt2, 2);
      break;
    case 3: 
      setRingtone(paramInt2, 4);
      break;
    default: 
      break;
    }
    // Cleared after the grant-path call so that a later callback cannot replay a stale request.
    this.pendingPermissionType = -1;
    this.pendingItemIndex = -1;
  }
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age in
   * milliseconds; the reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.mivorio.dev535138.app541766.Radio149541.PlaylistManager.action.LOAD", null, this, Radio149541_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149541_playlist.json");
    localIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }
  
  /**
   * May be called from lookup callbacks, so the dialog work is posted to the main handler. The
   * progress dialog is removed first, then the fields are filled and dialog 2 is shown, which
   * makes onPrepareDialog draw them.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final ShoutcastInfo paramShoutcastInfo)
  {
    // Clearing these first means a late cancel of the progress dialog finds no task to cancel.
    this.pendingLookupTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio149541.this.removeDialog(3);
          Radio149541.this.fillTrackInfo(paramAudioItem, paramShoutcastInfo);
          Radio149541.this.trackInfoScrollY = 0;
          Radio149541.this.showingTrackInfo = true;
          Radio149541.this.showDialog(2);
          Radio149541.this.isNewTrackUrl(paramAudioItem.uri);
        }
      });
    }
  }
  
  /**
   * Writes the order to both the activity's playlist and the service's playlist, which may be the
   * same object, then persists it as "PLAYLIST_MODE" in the shared audio preferences. The toast
   * appears only for a non-empty message; the menu paths pass null.
   */
  private void setShuffleMode(Playlist.PlaybackOrder paramPlaybackOrder, String paramString)
  {
    if (this.playlist != null) {
      this.playlist.playbackOrder = paramPlaybackOrder;
    }
    Playlist localPlaylist;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    } else {
      localPlaylist = null;
    }
    if (localPlaylist != null) {
      localPlaylist.playbackOrder = paramPlaybackOrder;
    }
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramPlaybackOrder.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  /**
   * Mirrors setShuffleMode for repeat: service, local playlist, then "REPEAT_MODE" in the shared
   * audio preferences, and a toast only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramRepeatMode;
    }
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  /**
   * Fills the dialog fields for a live stream. Metadata counts only when it is not the shared
   * ShoutcastInfo.empty() instance, which is compared by reference. With a song title, the title
   * becomes the station title, a blank line, then the song. The stream text lists status,
   * listeners, peak, maximum and bitrate on separate lines.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, ShoutcastInfo paramShoutcastInfo)
  {
    String str1;
    if ((paramShoutcastInfo != null) && (paramShoutcastInfo != ShoutcastInfo.empty()))
    {
      String str2 = System.getProperty("line.separator");
      this.trackInfoTitle = (paramShoutcastInfo.getSongTitle().length() > 0 ? paramAudioItem.title + str2 + str2 + paramShoutcastInfo.getSongTitle() : paramAudioItem.title);
      // status 0 shows as offline and any other value as online.
      str1 = new StringBuilder()
        .append(getString(paramShoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(str2)
        .append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.currentListeners), Integer.valueOf(paramShoutcastInfo.uniqueListeners) })).append(str2)
        .append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.peakListeners) })).append(str2)
        .append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.maxListeners) })).append(str2)
        .append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramShoutcastInfo.bitrate) })).toString();
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      str1 = "";
    }
    this.trackInfoShoutcast = str1;
    // Streams have no artist, album or year, so those sections are hidden by onPrepareDialog.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }
  
  /**
   * Shows paramString in a dialog from the support AlertDialog builder, handing it the caller's
   * click and cancel listeners, which decide what happens to the pending permission fields.
   */
  private void showPermissionDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).b(paramString).a(paramOnClickListener).b(paramOnClickListener).a(paramOnCancelListener).b().show();
  }
  
  /**
   * The pause button is shown only while the service plays this activity's playlist; otherwise
   * play is shown. The hidden one is GONE (8), so the two share one slot. The buttons are looked
   * up lazily in case onCreate did not find them.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    boolean bool = (paramBoolean) && (isPlayingThisPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (bool) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (bool)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }
  
  private boolean isCachedFilePresent(String paramString)
  {
    // False when the cache service is not bound or the name is empty; otherwise it checks whether
    // the file exists at the cache service's path.
    return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.audioCacheService.getFilePath(paramString)).exists());
  }
  
  private boolean isNewTrackUrl(String paramString)
  {
    // False for null and for the URI recorded in lastBadHtml; the live-stream lookup uses it to
    // decide whether to fetch metadata.
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }
  
  /**
   * First step for sounds on API 23 and later: the positive button opens the system
   * modify-settings screen for this package with request code 50. onActivityResult then continues
   * with requestRingtonePermission if access was granted, so the pending fields must survive that
   * round trip.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    this.pendingPermissionType = paramInt1;
    this.pendingItemIndex = paramInt2;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt)
        {
        case -2: 
          Radio149541.this.pendingPermissionType = -1;
          Radio149541.this.pendingItemIndex = -1;
          return;
        case -1: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
          Radio149541.this.startActivityForResult(localIntent, 50);
          return;
        default: 
          Radio149541.this.pendingPermissionType = -1;
          Radio149541.this.pendingItemIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        Radio149541.this.pendingPermissionType = -1;
        Radio149541.this.pendingItemIndex = -1;
      }
    });
  }
  
  /**
   * Brings a newly loaded playlist in line with the service before it is pushed. If the service's
   * playlist neither matches the activity's nor is the same playlist, the method returns and
   * nothing is pushed. If the service has no playlist, the new one is pushed directly.
   */
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.prepare();
        if (!localPlaylist.matches(this.playlist))
        {
          if (!localPlaylist.isSamePlaylist(paramPlaylist)) {
            return;
          }
          // Recovers the playing position. Example: the service is at index 4, but its item
          // differs from getCurrentItem(); the current item is then looked up in the new copy,
          // first by item and then by URI, and if it is found at 7 the new copy's index becomes 7.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1) {
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          // An index of -1 or one out of range leaves the new playlist's current index unchanged.
          if (paramPlaylist.isValidIndex(i)) {
            paramPlaylist.setCurrentIndex(i);
          }
        }
        // The playback state is copied so that the UI and the saved state agree with the service.
        paramPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.playerType = 3;
    }
  }
  
  /**
   * Ignores null and empty text and reuses the single toast, creating it on first use.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }
  
  /**
   * An argument of -1 means the text colour of the toolbar theme is used; any other value is used
   * directly. If the theme attribute is missing, accentColor keeps its previous value. The play,
   * pause and stop icons are tinted with SRC_IN, and the title and time labels take the same
   * colour.
   */
  private void applyToolbarColors(int paramInt)
  {
    if (paramInt == -1)
    {
      int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (i != 0)
      {
        paramInt = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
        this.accentColor = paramInt;
      }
    }
    else
    {
      this.accentColor = paramInt;
    }
    this.tintColor = this.accentColor;
    int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (j != 0) {
      this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, j), this.accentColor);
    }
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null) {
      localImageView1.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null) {
      localImageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null) {
      localTextView1.setTextColor(this.accentColor);
    }
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null) {
      localTextView2.setTextColor(this.accentColor);
    }
    ImageView localImageView3 = (ImageView)findViewById(R.id.stop);
    if (localImageView3 != null) {
      localImageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * paramInt2 is the ringtone kind (1 ringtone, 2 notification, 4 alarm). Each failure ends with a
   * toast: storage not mounted, no playlist, no item at that index, a live stream, or a ringtone
   * on a device without telephony. Otherwise the item, its folder and the kind go to
   * SetRingtoneService, which answers by broadcast.
   */
  private void setRingtone(int paramInt1, int paramInt2)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem;
        if (this.playlist.isValidIndex(paramInt1)) {
          localAudioItem = this.playlist.getItem(paramInt1);
        } else {
          localAudioItem = null;
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            // getRingtoneTypeName accepts only 1, 2 and 4, and every caller passes one of them.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (paramInt2 == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          localIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", paramInt2);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
  }
  
  private void setTimeText(String paramString)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(paramString);
    }
  }
  
  /**
   * Marks the index as current, then, only if the adapter has an item there and the service
   * exists, pushes the playlist and starts the service's play action with TRACK_INDEX.
   * trackTitleView is cleared so the following syncPlaybackState reloads the title from the
   * service.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(paramInt);
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((localPlaylistAdapter != null ? (AudioItem)localPlaylistAdapter.getItem(paramInt) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      this.trackTitleView = null;
      // If the service is not bound yet, the same play intent binds it, and the connection
      // callback syncs the UI.
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(localIntent, this.playbackConnection, 1);
        return;
      }
      syncPlaybackState();
    }
  }
  
  /**
   * statusText is updated even if the view is not found, so the text is still saved and restored.
   */
  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(paramString);
    }
  }
  
  /**
   * Maps ringtone kinds to labels: 1 ringtone, 2 notification sound, 4 alarm sound; any other
   * value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int paramInt)
  {
    int i;
    if (paramInt != 4)
    {
      switch (paramInt)
      {
      case 1: 
        i = R.string.ringtone;
        break;
      case 2: 
        i = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + paramInt);
      }
    }
    else
    {
      i = R.string.alarm_sound;
    }
    return getString(i);
  }
  
  private static String getEventName()
  {
    // Always yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Builds a stub playlist with this activity's path, automatic source, current order, repeat off
   * and the class name as id, and hands it to the manager as its current playlist. The manager
   * then receives the four resource arrays to expand, with saving after expansion. The refresh
   * progress is shown until PLAYLIST_EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev535138.app541766.Radio149541.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio149541_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistOrigin = new Playlist.PlaylistExpander(this);
    localPlaylistOrigin.path = "Radio149541/radio_playlist_541766_535138_149541";
    localPlaylistOrigin.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistOrigin.playbackOrder = getPlaybackOrder();
    localPlaylistOrigin.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistOrigin.id = getClass().getName();
    // The manager reads this static playlist when it handles the intent, so it must be set before
    // startService.
    Radio149541_PlaylistManager.setCurrentPlaylist(localPlaylistOrigin.build());
    localIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149541_track_files);
    localIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149541_track_titles);
    localIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149541_track_descriptions);
    localIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149541_track_types);
    localIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149541_playlist.json");
    localIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshAction();
  }
  
  /**
   * Creates the adapter on the first call and rebinds it afterwards, restores the scroll position
   * saved under "listIndex", and then makes the auto-play decision if the service is available.
   * Example: a launch with AutoPlayTrack=2 while the service is stopped plays index 2 and clears
   * both flags.
   */
  private void refreshTrackList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio149541));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(i);
      }
    }
    // Without a service the flags stay set, so onServiceConnected can make the same decision
    // later.
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Auto-play never interrupts a service that is playing, or one paused on this same
        // playlist.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }
  
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", 0);
  }
  
  /**
   * Order comes from the activity's playlist first, then the service, then SEQUENTIAL; the shuffle
   * toggle, the expanders and the playlist receiver all rely on this.
   */
  private Playlist.PlaybackOrder getPlaybackOrder()
  {
    Playlist.PlaybackOrder localPlaybackOrder = null;
    if (localPlaybackOrder == null)
    {
      if (this.playlist != null) {
        return this.playlist.playbackOrder;
      }
      if (this.audioService != null) {
        return this.audioService.getPlaybackOrder();
      }
      localPlaybackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
    }
    return localPlaybackOrder;
  }
  
  /**
   * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
   * playlist's state and current index, in this activity's private preferences; refreshTrackList
   * reads "listIndex" back.
   */
  private void savePlaybackPosition()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playbackState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  /**
   * True whenever the service holds the same playlist, whether it is playing, paused or stopped,
   * so this checks which playlist the service holds, not whether it is playing.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }
  
  private void stopBlinking()
  {
    // Restores VISIBLE after stopping, so the label is not left hidden halfway through a blink.
    if ((this.blinkTimer != null) && (this.timeCurrentView != null))
    {
      this.blinkTimer.stop();
      this.timeCurrentView.setVisibility(0);
    }
  }
  
  /**
   * Before API 23 no runtime grant exists for system settings, so this reports true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE (0) counts as none.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }
  
  /**
   * Without a menu item the request is only recorded in progressPending, and onCreateOptionsMenu
   * calls back here once the item exists.
   */
  private void showRefreshAction()
  {
    boolean bool;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.b(this.refreshMenuItem);
      bool = false;
    }
    else
    {
      // no menu item yet; shown once the options menu is created
      bool = true;
    }
    this.progressPending = bool;
  }
  
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }
  
  /**
   * Also clears progressPending, so a later menu creation does not show the progress again.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.a(this.refreshMenuItem);
    }
    this.progressPending = false;
  }
  
  /**
   * Acts only when the service holds this playlist. The title is refreshed only while
   * trackTitleView is null, which happens after playTrack or onStop, so routine calls do not
   * overwrite text set by broadcasts. If playing, the progress ticker is scheduled one second
   * ahead.
   */
  private void syncPlaybackState()
  {
    if ((this.audioService != null) && (isPlayingThisPlaylist()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int i = this.audioService.getPosition();
        setTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
        if ((this.audioService.isPlaying()) && (this.timeCurrentView != null)) {
          this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }
  
  /**
   * The manager reads the static current playlist when it saves, so it is set before the intent is
   * sent; the manager reports back with PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev535138.app541766.Radio149541.PlaylistManager.action.SAVE", null, this, Radio149541_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149541_playlist.json");
    Radio149541_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }
  
  private void startBlinking()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }
  
  @Override
  public final void onItemClick(int paramInt)
  {
    // Negative adapter positions, such as RecyclerView's -1 for no position, are ignored.
    if (paramInt < 0) {
      return;
    }
    playTrack(paramInt);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry carries the track index as its item id and the action as its group id: 6 info, 1
   * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the pair. The
   * ringtone entry also requires telephony.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneAllowed) && (hasTelephony())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio149541_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // 50: returning from the system "modify system settings" screen
    if (paramInt1 == 50)
    {
      // Back from the settings screen: if the grant is now in place and both pending values
      // survived, the storage-permission step follows; otherwise the request is dropped.
      if (canWriteSettings())
      {
        if ((this.pendingPermissionType != -1) && (this.pendingItemIndex != -1)) {
          requestRingtonePermission(this.pendingPermissionType, this.pendingItemIndex);
        }
      }
      else
      {
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Play sends the current index (0 without a playlist) to the service. Previous and next go to
   * the service only when it holds this playlist; otherwise they just move the local current index
   * and redraw the list, so a different row is highlighted without playback.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      int i = paramView.getId();
      if (i == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent localIntent1 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          localIntent1.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          localIntent1.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
          startService(localIntent1);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (i == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (i == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (i == R.id.prev)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
          if (localAdapter1 != null) {
            localAdapter1.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (i == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter localAdapter2 = this.recyclerView.getAdapter();
          if (localAdapter2 != null) {
            localAdapter2.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (i == R.id.indicator_shuffle)
      {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaybackOrder and confirms
        // the change with a toast.
        if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL)
        {
          setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (i == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist the cycle
        // starts from OFF.
        Playlist.RepeatMode localRepeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (localRepeatMode)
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
        default: 
          break;
        }
      }
    }
  }
  
  /**
   * The item id is the track index set when the menu was built, and the group id selects the
   * action; an id of -1 goes straight to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    if (i == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int j = paramMenuItem.getGroupId();
    // Track info: the item becomes pendingItem and dialog 3 is shown, and onPrepareDialog starts
    // the matching lookup.
    if (j == 6)
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem1 = this.playlist.getItem(i);
        if (localAudioItem1 != null)
        {
          localAudioItem1.type.isLiveStream();
          this.pendingItem = localAudioItem1;
          showDialog(3);
        }
      }
      return true;
    }
    switch (j)
    {
    // Sound entries first need system-settings access, then storage permission, and finally
    // setRingtone; each step keeps the type and index in the pending fields.
    case 1: 
      if (this.ringtoneAllowed)
      {
        if (canWriteSettings()) {
          requestRingtonePermission(1, i);
        } else {
          requestWriteSettingsPermission(1, i);
        }
        return true;
      }
      break;
    case 2: 
      if (this.notificationAllowed)
      {
        if (canWriteSettings()) {
          requestRingtonePermission(2, i);
        } else {
          requestWriteSettingsPermission(2, i);
        }
        return true;
      }
      break;
    case 3: 
      if (this.alarmAllowed)
      {
        if (canWriteSettings()) {
          requestRingtonePermission(3, i);
        } else {
          requestWriteSettingsPermission(3, i);
        }
        return true;
      }
      break;
    case 4: 
      if (this.shareAllowed)
      {
        Intent localIntent = null;
        if (this.playlist != null)
        {
          AudioItem localAudioItem2 = this.playlist.getItem(i);
          if (localAudioItem2 != null)
          {
            String str2 = buildNowPlayingText(localAudioItem2);
            // Falls back to "listening to" plus the app name when the built text is empty.
            String str3 = str2.length() == 0 ? getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appNameRes) }) : str2;
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", str3);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (localIntent != null)
        {
          startActivity(localIntent);
          return true;
        }
      }
      break;
    // Download-then-play: a PendingIntent for AudioService's play action carries the track index,
    // playlist id, manager prefix, title and a nested PendingIntent that reloads the playlist
    // JSON. The cache service fires it once the download completes, either through the bound
    // service or through a DOWNLOAD intent.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem5 = this.playlist.getItem(i);
        if ((localAudioItem5 != null) && (localAudioItem5.isDownloadable()) && (!localAudioItem5.type.isLiveStream()))
        {
          // Separate request codes from RequestCodes.next() keep the two PendingIntents distinct,
          // because PendingIntent matching ignores extras.
          int m = RequestCodes.next();
          Playlist localPlaylist = this.playlist;
          String str1 = localAudioItem5.title;
          Intent localIntent1 = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
          localIntent1.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", i);
          localIntent1.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
          if (localPlaylist != null) {
            localIntent1.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", localPlaylist.id);
          }
          localIntent1.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149541_PlaylistManager.getActionPrefix());
          if ((str1 != null) && (!str1.isEmpty())) {
            localIntent1.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", str1);
          }
          Intent localIntent2 = Radio149541_PlaylistManager.createLoadIntent(this, "Radio149541_playlist.json");
          localIntent1.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), localIntent2, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, m, localIntent1, 0);
          if (localPendingIntent != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(localAudioItem5.uri, false, true, localPendingIntent);
            }
            else
            {
              Intent localIntent5 = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent5.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", localAudioItem5.uri);
              localIntent5.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
              localIntent5.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localIntent5);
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
    // Download only: the bound cache service is used if present; otherwise a DOWNLOAD intent with
    // AUTOPLAY false starts it.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem6 = this.playlist.getItem(i);
        if ((localAudioItem6 != null) && (localAudioItem6.isDownloadable()) && (!localAudioItem6.type.isLiveStream()))
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.download(localAudioItem6.uri);
            return true;
          }
          Intent localIntent3 = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          localIntent3.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", localAudioItem6.uri);
          localIntent3.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
          startService(localIntent3);
          return true;
        }
      }
      break;
    case 13: 
      // Cancelling needs the bound cache service; without it the case ends without acting.
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem localAudioItem3 = this.playlist.getItem(i);
        if (localAudioItem3 != null)
        {
          this.audioCacheService.cancelDownload(localAudioItem3.uri);
          return true;
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(i);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    // Pause and stop (16, 17) act only on the row that is current in the playlist the service
    // holds.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    // Reset: for the track the service holds as current, playback is reset and the cached progress
    // set to 0; for any other track only the cached progress is cleared, which needs the cache
    // service. The list is then redrawn.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean bool = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          this.audioService.resetPlayback();
          if (this.audioCacheService != null) {
            this.audioCacheService.setItemProgress(this.playlist.getUri(i), 0);
          }
          bool = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setItemProgress(this.playlist.getUri(i), 0);
          bool = true;
        }
        if (bool)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
          {
            localAdapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    // Delete goes through the bound cache service, or through a DELETE intent when it is not
    // bound.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem4 = this.playlist.getItem(i);
        if (localAudioItem4 != null)
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.deleteCached(localAudioItem4.uri);
            return true;
          }
          Intent localIntent6 = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          localIntent6.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", localAudioItem4.uri);
          startService(localIntent6);
          return true;
        }
      }
      break;
    default: 
      return super.onContextItemSelected(paramMenuItem);
    }
    // Cases that break without acting also end here and report the item as handled.
    return true;
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio149541_activity_title);
    // The controls come from a ViewStub; an inflated id of -1 (View.NO_ID) leaves the inflated
    // root with the id from its own layout.
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.radio_controls);
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(8);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameRes == -1) {
      this.appNameRes = AppInfo.getAppNameResId(this);
    }
    boolean restoringTrackInfo;
    // A non-null bundle means recreation: the dialog text, status line, refresh flags and
    // expandability come back. A restored pendingItem also counts as restoring track info.
    if (paramBundle != null)
    {
      restoringTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressPending = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent localIntent = getIntent();
    boolean fromNotification;
    if (localIntent != null)
    {
      // The auto-play track is read only on a fresh launch, and auto-play is skipped when the
      // launch came from a notification, so recreation and notification taps do not restart
      // playback.
      this.autoPlayTrack = paramBundle == null ? localIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = localIntent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    this.autoPlayPending = ((paramBundle == null) && (!fromNotification));
    // When the manager is not already loading or expanding, an expandable playlist is loaded with
    // a one-day age limit (86400000 ms), or 0 while a track info dialog is up or being restored. A
    // plain playlist is built from the resource arrays at once.
    if (!Radio149541_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio149541_track_types, R.array.Radio149541_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander localPlaylistOrigin1 = new Playlist.PlaylistExpander(this);
        localPlaylistOrigin1.path = "Radio149541/radio_playlist_541766_535138_149541";
        Playlist.PlaylistExpander localPlaylistOrigin2 = localPlaylistOrigin1.withResources(this, R.array.Radio149541_track_files, R.array.Radio149541_track_titles, R.array.Radio149541_track_descriptions, R.array.Radio149541_track_types);
        localPlaylistOrigin2.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistOrigin2.playbackOrder = getPlaybackOrder();
        localPlaylistOrigin2.repeatMode = Playlist.RepeatMode.OFF;
        localPlaylistOrigin2.id = getClass().getName();
        this.playlist = localPlaylistOrigin2.build();
        refreshTrackList();
      }
    }
    else
    {
      // When the manager is busy, the playlist arrives by broadcast later; only a fresh launch
      // recomputes the flags, and an expansion in progress shows the refresh progress.
      if (paramBundle == null)
      {
        boolean expandable = Playlist.isExpandable(this, R.array.Radio149541_track_types, R.array.Radio149541_track_files);
        this.playlistExpandable = expandable;
        this.needRefreshAction = expandable;
      }
      if (Radio149541_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      this.lastRotation = localDisplay.getRotation();
    }
    // -1 asks applyToolbarColors for the theme's default toolbar text colour.
    applyToolbarColors(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    // 2: track info dialog, 3: progress while the track info is fetched
    switch (paramInt)
    {
    // Both ways of closing the info dialog, the button and a cancel, clear showingTrackInfo, so it
    // is not saved as still showing.
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          Radio149541.this.showingTrackInfo = false;
        }
      }).a(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          Radio149541.this.showingTrackInfo = false;
        }
      }).b();
    // Cancelling the progress dialog cancels the lookup, forgets the item and removes the dialog,
    // so the next request creates a fresh one.
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          if (Radio149541.this.pendingLookupTask != null)
          {
            Radio149541.this.pendingLookupTask.cancel(true);
            Radio149541.this.pendingLookupTask = null;
            Radio149541.this.pendingItem = null;
            Radio149541.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default: 
      return super.onCreateDialog(paramInt);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.radio_list_options_menu, paramMenu);
    // The share item is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) or removed when sharing is
    // off.
    if (this.shareMenuEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists; a progress request recorded earlier
    // is replayed now that the item exists.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.progressPending) {
        showRefreshAction();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy()
  {
    // Cancels an in-flight lookup and stops the blink timer before the references are dropped, so
    // no callback or tick touches a dead activity.
    if (this.pendingLookupTask != null)
    {
      this.pendingLookupTask.cancel(true);
      this.pendingLookupTask = null;
    }
    if (this.blinkTimer != null)
    {
      this.blinkTimer.stop();
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      bool = true;
      break;
    // The scroll position and state are saved before the playlist is re-expanded from resources.
    case R.id.refresh: 
      savePlaybackPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      bool = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    // The share text prefers the service's now-playing text, unless it equals the no_track string,
    // with a remote URI appended; otherwise it uses the playlist's current item, and finally
    // "listening to" plus the app name.
    case R.id.share: 
      String str = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String str1 = this.audioService.getNowPlayingText();
        if ((str1 != null) && (str1.length() > 0) && (!str1.equals(getString(R.string.no_track)))) {
          str = getString(R.string.listening_to, new Object[] { str1 });
        }
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote()))
        {
          if (str.length() > 0) {
            str = str + " ";
          }
          str = str + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String str2 = str.length() == 0 ? getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appNameRes) }) : str;
      Intent localIntent2 = new Intent("android.intent.action.SEND");
      localIntent2.setType("text/plain");
      localIntent2.putExtra("android.intent.extra.TEXT", str2);
      startActivity(localIntent2);
      bool = true;
      break;
    // The shuffle items report false, so after the change the item is also passed to the
    // superclass.
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
      bool = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
      bool = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      bool = true;
      break;
    default: 
      bool = false;
      break;
    }
    if (!bool) {
      return super.onOptionsItemSelected(paramMenuItem);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the list position and current track whenever the screen leaves the foreground.
    savePlaybackPosition();
    this.activityPaused = false;
  }
  
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    // Dialog 2 is redrawn from the saved fields; each section (artist, album, year, stream
    // details, description) hides its heading, rule and text with GONE (8) when its value is
    // empty.
    if (paramInt == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView != null) {
          // An empty or null title shows the track_has_no_title string instead.
          localTextView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(0);
          }
          if (localView2 != null) {
            localView2.setVisibility(0);
          }
          if (localTextView1 != null)
          {
            localTextView1.setText(this.trackInfoArtist);
            localTextView1.setVisibility(0);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(8);
          }
          if (localView2 != null) {
            localView2.setVisibility(8);
          }
          if (localTextView1 != null) {
            localTextView1.setVisibility(8);
          }
        }
        View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView4 = this.trackInfoView.findViewById(R.id.album_line);
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (localView3 != null) {
            localView3.setVisibility(0);
          }
          if (localView4 != null) {
            localView4.setVisibility(0);
          }
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoAlbum);
            localTextView2.setVisibility(0);
          }
        }
        else
        {
          if (localView3 != null) {
            localView3.setVisibility(8);
          }
          if (localView4 != null) {
            localView4.setVisibility(8);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(8);
          }
        }
        View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView6 = this.trackInfoView.findViewById(R.id.year_line);
        TextView localTextView3 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (localView5 != null) {
            localView5.setVisibility(0);
          }
          if (localView6 != null) {
            localView6.setVisibility(0);
          }
          if (localTextView3 != null)
          {
            localTextView3.setText(this.trackInfoYear);
            localTextView3.setVisibility(0);
          }
        }
        else
        {
          if (localView5 != null) {
            localView5.setVisibility(8);
          }
          if (localView6 != null) {
            localView6.setVisibility(8);
          }
          if (localTextView3 != null) {
            localTextView3.setVisibility(8);
          }
        }
        View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView4 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (localView7 != null) {
            localView7.setVisibility(0);
          }
          if (localView8 != null) {
            localView8.setVisibility(0);
          }
          if (localTextView4 != null)
          {
            localTextView4.setText(this.trackInfoShoutcast);
            localTextView4.setVisibility(0);
          }
        }
        else
        {
          if (localView7 != null) {
            localView7.setVisibility(8);
          }
          if (localView8 != null) {
            localView8.setVisibility(8);
          }
          if (localTextView4 != null) {
            localTextView4.setVisibility(8);
          }
        }
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView5 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (localView9 != null) {
            localView9.setVisibility(0);
          }
          if (localView10 != null) {
            localView10.setVisibility(0);
          }
          if (localTextView5 != null)
          {
            localTextView5.setText(this.trackInfoDescription);
            localTextView5.setVisibility(0);
            // The scroll is posted so that it runs after the dialog lays out the new text;
            // scrolling earlier would clamp to the old content height.
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Radio149541.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (localView9 != null) {
            localView9.setVisibility(8);
          }
          if (localView10 != null) {
            localView10.setVisibility(8);
          }
          if (localTextView5 != null) {
            localTextView5.setVisibility(8);
          }
        }
        return;
      }
    }
    else if (paramInt == 3)
    {
      final AudioItem localAudioItem = this.pendingItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLiveStream())
        {
          if (isNewTrackUrl(localAudioItem.uri))
          {
            this.pendingItem = localAudioItem;
            StreamInfoTask.DownloadListener2 localStreamListener = new Radio149541$15(this, localAudioItem);
            StreamInfoTask localStreamInfoTask = new StreamInfoTask(localStreamListener);
            this.pendingLookupTask = localStreamInfoTask;
            localStreamInfoTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, ShoutcastInfo.empty());
          return;
        }
        this.pendingItem = localAudioItem;
        TrackInfoCallback localListener = new TrackInfoCallback()
        {
          // Runs when the lookup finishes. It clears the pending state and then, on the main
          // thread, fills the fields, using the item's own title when the info is null or its
          // title is empty, and shows dialog 2.
          @Override
          public void onTrackInfo(final TrackInfo paramInfo)
          {
            Radio149541.this.pendingLookupTask = null;
            Radio149541.this.pendingItem = null;
            if (Radio149541.this.handler != null) {
              Radio149541.this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Radio149541.this.removeDialog(3);
                  Radio149541.this.trackInfoTitle = ((paramInfo != null) && (paramInfo.title.length() > 0) ? paramInfo.title : localAudioItem.title);
                  Radio149541.this.trackInfoAlbum = paramInfo != null ? paramInfo.album : "";
                  Radio149541.this.trackInfoArtist = paramInfo != null ? paramInfo.artist : "";
                  Radio149541.this.trackInfoYear = paramInfo != null ? paramInfo.year : "";
                  Radio149541.this.trackInfoShoutcast = "";
                  Radio149541.this.trackInfoDescription = localAudioItem.description;
                  Radio149541.this.trackInfoScrollY = 0;
                  Radio149541.this.showingTrackInfo = true;
                  Radio149541.this.showDialog(2);
                }
              });
            }
          }
        };
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localListener);
          this.pendingLookupTask = localAssetInfoTask;
          try
          {
            // Asset paths are prefixed by the playlist folder when one is set; for example folder
            // "radio" and URI "a.mp3" open "radio/a.mp3".
            String str1 = localAudioItem.uri;
            String str2 = this.playlist != null ? this.playlist.folder : null;
            String str3 = (str2 != null) && (!"".equals(str2)) ? str2 + "/" + str1 : str1;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str3) });
            return;
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
            this.pendingLookupTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Radio149541.this.showTrackInfo(localAudioItem, ShoutcastInfo.empty());
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(localListener);
        this.pendingLookupTask = localRemoteInfoTask;
        localRemoteInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // With no item to look up, for example when the lookup had already finished, the progress
      // dialog is just removed.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Radio149541.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  /**
   * Request codes 1 to 3 come from requestRingtonePermission. An empty result array, as from an
   * interrupted request, counts as denied; 0 is PERMISSION_GRANTED. Code 3 maps to alarm kind 4,
   * and the pending fields are cleared for every code.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtone(this.pendingItemIndex, 1);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtone(this.pendingItemIndex, 2);
      }
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtone(this.pendingItemIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    this.pendingPermissionType = -1;
    this.pendingItemIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to an expandable screen, an EXPANDED status triggers a fresh expansion and SAVED a
    // reload with a one-day age limit; any other status does nothing.
    if (this.playlistExpandable)
    {
      AdManager.onActivityRestart();
      PlaylistStatus localPlaylistStatus = Radio149541_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.activityPaused = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // These keys mirror the reads in onCreate. The scroll offset is taken from the live dialog, so
    // the restored dialog reopens where it was.
    if (this.pendingItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // The playback service is bound only when no bind is live or pending; the cache service is
    // bound whenever it is not already bound.
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      Intent localIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
      bindService(localIntent, this.playbackConnection, 1);
    }
    if (!this.cacheServiceBound) {
      bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, 1);
    }
    // Each receiver is registered only while its field is null, and onStop unregisters it and
    // nulls the field, so repeated starts never register twice.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter2);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.mivorio.dev535138.app541766.Radio149541.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.mivorio.dev535138.app541766.Radio149541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.mivorio.dev535138.app541766.Radio149541.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.mivorio.dev535138.app541766.Radio149541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.mivorio.dev535138.app541766.Radio149541.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter3);
      }
    }
    // The last step catches up with changes made while stopped, when no broadcasts were received.
    syncPlaybackState();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding
    // it.
    if ((this.playlistExpandable) && (!Radio149541_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Clearing the cached views makes the next syncPlaybackState reload the title from the
    // service.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }
  
  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // A first colour of -1 leaves the controls background alone; the second colour goes to
    // applyToolbarColors, where -1 means the theme default.
    if (paramInt1 != -1)
    {
      this.toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(paramInt2);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(str)) {
        "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(str);
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      // Handles the manager's replies. LOADED and EXPANDED both adopt the manager's playlist with
      // repeat forced OFF and the current order kept, sync it with the service and refresh the
      // list; only LOADED saves it again. NOT_LOADED falls back to expansion from the resources.
      String str1 = paramIntent.getAction();
      boolean bool = "com.mivorio.dev535138.app541766.Radio149541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1);
      int i = 0;
      if (bool)
      {
        // Decided before the playlist is replaced: the new playlist is pushed to the service only
        // if the service had none or held the previous one.
        if ((Radio149541.this.audioService != null) && ((Radio149541.this.audioService.getPlaylist() == null) || (Radio149541.this.audioService.getPlaylist().isSamePlaylist(Radio149541.this.playlist)))) {
          i = 1;
        }
        Playlist.RepeatMode localRepeatMode1 = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder localPlaybackOrder1 = Radio149541.this.getPlaybackOrder();
        Playlist localPlaylist1 = Radio149541_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist1 != null)
        {
          Radio149541.this.playlist = localPlaylist1;
          Radio149541.this.playlist.repeatMode = localRepeatMode1;
          Radio149541.this.playlist.playbackOrder = localPlaybackOrder1;
          Radio149541.this.syncServicePlaylist(Radio149541.this.playlist);
          Radio149541.this.refreshTrackList();
          Radio149541.this.savePlaylist();
          if (i != 0)
          {
            Radio149541.this.audioService.setPlaylist(Radio149541.this.playlist);
            Radio149541.this.audioService.playerType = 3;
          }
          // After a load the UI is resynced, and the time blinks if the service is paused on this
          // playlist.
          Radio149541.this.syncPlaybackState();
          if ((Radio149541.this.audioService != null) && (Radio149541.this.isPlayingThisPlaylist()) && (Radio149541.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            Radio149541.this.startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev535138.app541766.Radio149541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
      {
        Radio149541.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev535138.app541766.Radio149541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
      {
        if ((Radio149541.this.audioService != null) && ((Radio149541.this.audioService.getPlaylist() == null) || (Radio149541.this.audioService.getPlaylist().isSamePlaylist(Radio149541.this.playlist)))) {
          i = 1;
        }
        Playlist.RepeatMode localRepeatMode2 = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder localPlaybackOrder2 = Radio149541.this.getPlaybackOrder();
        Playlist localPlaylist2 = Radio149541_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist2 != null)
        {
          Radio149541.this.playlist = localPlaylist2;
          Radio149541.this.playlist.repeatMode = localRepeatMode2;
          Radio149541.this.playlist.playbackOrder = localPlaybackOrder2;
          Radio149541.this.syncServicePlaylist(Radio149541.this.playlist);
          Radio149541.this.refreshTrackList();
          if (i != 0)
          {
            Radio149541.this.audioService.setPlaylist(Radio149541.this.playlist);
            Radio149541.this.audioService.playerType = 3;
          }
        }
        // Expansion ends the refresh progress whether or not a playlist came back.
        Radio149541.this.hideRefreshAction();
        return;
      }
      if ((!"com.mivorio.dev535138.app541766.Radio149541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1)) && ("com.mivorio.dev535138.app541766.Radio149541.PlaylistManager.broadcast.ERROR".equals(str1)))
      {
        // The status extra is parsed with PlaylistStatus.valueOf, so it must be a constant's exact
        // name; only ERROR_EXPANDING changes the UI, by ending the refresh progress.
        String str2 = paramIntent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
        if (str2 != null)
        {
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
          switch (localPlaylistStatus)
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Radio149541.this.hideRefreshAction();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      // Broadcasts are ignored unless the service holds this activity's playlist, so another
      // screen's playback never changes this one.
      if (!Radio149541.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(str1))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
        // The state extra must carry the exact name of a PlaybackState constant. Preparing resets
        // progress and shows pause, Stopped clears progress and the title (unless it already shows
        // no_track), Playing resyncs and restarts the ticker, and Paused starts the blink.
        switch (AudioService.PlaybackState.valueOf(str2))
        {
        case Preparing: 
          if (Radio149541.this.audioService != null) {
            Radio149541.this.setTrackTitle(Radio149541.this.audioService.getNowPlayingText());
          }
          Radio149541.this.updatePlayPauseButtons(true);
          Radio149541.this.stopBlinking();
          if (Radio149541.this.seekBar != null) {
            Radio149541.this.seekBar.setProgress(0);
          }
          Radio149541.this.setTimeText("0:00");
          break;
        case Stopped: 
          Radio149541.this.resetProgress();
          Radio149541.this.updatePlayPauseButtons(false);
          Radio149541.this.stopBlinking();
          if ((Radio149541.this.statusText != null) && (!Radio149541.this.statusText.equals(Radio149541.this.getString(R.string.no_track)))) {
            Radio149541.this.setTrackTitle("");
          }
          break;
        case Playing: 
          Radio149541.this.syncPlaybackState();
          Radio149541.this.updatePlayPauseButtons(true);
          Radio149541.this.stopBlinking();
          break;
        case Paused: 
          Radio149541.this.updatePlayPauseButtons(false);
          Radio149541.this.startBlinking();
          break;
        default: 
          break;
        }
        // Every state change redraws the list so that row indicators follow the service.
        RecyclerView.Adapter localAdapter = Radio149541.this.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(str1))
      {
        if (Radio149541.this.seekBar != null)
        {
          // The position updates the seek bar, when one exists, and the time label.
          int n = paramIntent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
          Radio149541.this.seekBar.setProgress(n);
          Radio149541.this.setTimeText(TimeFormatter.format(n));
          return;
        }
        int m = paramIntent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
        Radio149541.this.setTimeText(TimeFormatter.format(m));
        return;
      }
      if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
      {
        String str3 = paramIntent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While the service is stopped, non-empty text is blanked
        // unless the title already shows no_track, which keeps a stale title from returning after
        // stop.
        if ((str3 != null) && (str3.length() != 0))
        {
          if ((Radio149541.this.audioService != null) && (Radio149541.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Radio149541.this.statusText != null) && (!Radio149541.this.statusText.equals(Radio149541.this.getString(R.string.no_track)))) {
            str3 = "";
          }
        }
        else {
          str3 = Radio149541.this.getString(R.string.no_track);
        }
        Radio149541.this.setTrackTitle(str3);
        return;
      }
      if ((!"com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(str1)) && ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(str1)))
      {
        // An error message replaces the title text; a null message is ignored.
        String str5 = paramIntent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
        if (str5 != null) {
          Radio149541.this.setTrackTitle(str5);
        }
      }
    }
  }
  
  /**
   * Reconciles cache records with the playlist off the main thread and returns whether any record
   * changed; onPostExecute then redraws the list unless the task was cancelled.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio149541 activity;
    
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (this.activity.audioCacheService != null))
      {
        boolean connected = NetworkState.isConnected();
        AudioService audioService = this.activity.audioService;
        // With a playback service the current item is the service's current item, but only when it
        // holds this playlist; otherwise a placeholder from AudioItem.empty() is used. Both loops
        // stop early once the task is cancelled.
        if (audioService != null)
        {
          boolean samePlaylist = this.activity.playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int i = this.activity.playlist.size();
          changed = false;
          for (int j = 0; (j < i) && (!isCancelled()); j++)
          {
            AudioItem localAudioItem2 = this.activity.playlist.getItem(j);
            if (localAudioItem2 != null)
            {
              String str1 = localAudioItem2.uri;
              boolean sameItem = localAudioItem2.isSameAs(currentItem);
              if (this.activity.audioCacheService.hasItem(str1))
              {
                CacheItem localCacheItem1 = this.activity.audioCacheService.getCacheItem(str1);
                // A retained record keeps its flag only while its file exists. Otherwise the flag
                // is dropped.
                if (localCacheItem1.retained)
                {
                  if (!(this.activity.isCachedFilePresent(localCacheItem1.fileName)))
                  {
                    this.activity.audioCacheService.setItemRetained(str1, false);
                    changed = true;
                  }
                }
                else if (localCacheItem1.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A downloaded record becomes retained under the same condition. Otherwise
                  // it falls back to NONE.
                  if (this.activity.isCachedFilePresent(localCacheItem1.fileName)) {
                    this.activity.audioCacheService.setItemRetained(str1, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(str1, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState localCacheState1 = localCacheItem1.state;
                // When online, queued downloadable, non-live items restart their download; PLAYING
                // or STREAMING records for any track the service is not on become STOPPED.
                if ((connected) && (localCacheState1 == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLiveStream())) {
                    this.activity.audioCacheService.download(localAudioItem2.uri);
                  }
                }
                else if (((localCacheState1 == CacheItem.CacheState.PLAYING) || (localCacheState1 == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!sameItem)))
                {
                  this.activity.audioCacheService.setItemStatus(str1, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, and left as it is otherwise.
              if ((samePlaylist) && (sameItem))
              {
                CacheItem.CacheState localCacheState2;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming()) {
                    localCacheState2 = CacheItem.CacheState.STREAMING;
                  } else {
                    localCacheState2 = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  localCacheState2 = CacheItem.CacheState.PAUSED;
                }
                this.activity.audioCacheService.setItemStatus(str1, localCacheState2);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a playback service only the retained and downloaded reconciliation runs, with
          // the same rules as above.
          int k = this.activity.playlist.size();
          changed = false;
          for (int m = 0; (m < k) && (!isCancelled()); m++)
          {
            AudioItem localAudioItem3 = this.activity.playlist.getItem(m);
            if (localAudioItem3 != null)
            {
              String str2 = localAudioItem3.uri;
              if (this.activity.audioCacheService.hasItem(str2))
              {
                CacheItem localCacheItem2 = this.activity.audioCacheService.getCacheItem(str2);
                if (localCacheItem2.retained)
                {
                  if (this.activity.isCachedFilePresent(localCacheItem2.fileName)) {
                    continue;
                  }
                  this.activity.audioCacheService.setItemRetained(str2, false);
                }
                else
                {
                  if (localCacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (this.activity.isCachedFilePresent(localCacheItem2.fileName)) {
                    this.activity.audioCacheService.setItemRetained(str2, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(str2, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService localAudioCacheService = this.activity.audioCacheService;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // The list is redrawn only for a completed run that changed at least one record and while
      // the list view exists.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
