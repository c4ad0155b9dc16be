/*
 * Drives a radio playlist screen: a RecyclerView of tracks with play, pause, stop, previous, next,
 * shuffle and repeat controls that command a bound AudioService, plus an AudioCacheService whose
 * entries a background CacheSyncTask reconciles with files on disk. The playlist comes either
 * straight from resource arrays in onCreate or from Radio149529_PlaylistManager, which is asked to
 * load, expand or save it and answers through local broadcasts that PlaylistManagerReceiver turns
 * into a new playlist handed to the service. AudioServiceReceiver mirrors playback state, position
 * and now-playing text into the controls, but only while the service plays this screen's playlist.
 * Services are bound and receivers registered in onStart and released in onStop, so every service
 * field is null-checked before use. Long-pressing a track offers track info in a dialog, sharing,
 * and setting the track as a ringtone, notification or alarm sound through a write-settings then
 * storage permission chain.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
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
 * The activity is its own click listener for the transport buttons and, through
 * updatePlaylistView, the item-click and context-menu listener passed to the PlaylistAdapter, so
 * row taps land in onItemClick and long presses in onCreateContextMenu.
 */
public class Radio149529 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Registered with the LocalBroadcastManager in onStart and unregistered in onStop, so it only
   * updates the screen while the activity is started; each branch handles one of the actions added
   * to the filter there.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about another playlist would otherwise overwrite this screen's title, buttons
      // and time with playback that belongs elsewhere, so nothing is handled unless the service's
      // playlist is this one.
      if (!Radio149529.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
        // The STATE extra must be the exact name of an AudioService.PlaybackState constant,
        // because Enum.valueOf throws on a missing or unknown name.
        String state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
        intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the pause button, stops any blinking and zeroes the seek bar and time,
          // so the new track starts from a clean display before the first position broadcast
          // arrives.
          case Preparing:
            if (Radio149529.this.audioService != null) {
              Radio149529.this.setTrackTitle(Radio149529.this.audioService.getNowPlayingText());
            }
            Radio149529.this.updatePlayPauseButtons(true);
            Radio149529.this.stopBlinking();
            if (Radio149529.this.seekBar != null) {
              Radio149529.this.seekBar.setProgress(0);
            }
            Radio149529.this.setTimeText("0:00");
            break;
          // Stopped clears the title unless it already reads the no_track string, so that
          // placeholder survives a stop while a real track name is wiped.
          case Stopped:
            Radio149529.this.resetProgress();
            Radio149529.this.updatePlayPauseButtons(false);
            Radio149529.this.stopBlinking();
            if ((Radio149529.this.statusText != null) && (!Radio149529.this.statusText.equals(Radio149529.this.getString(R.string.no_track)))) {
              Radio149529.this.setTrackTitle("");
            }
            break;
          case Playing:
            Radio149529.this.updatePlaybackUi();
            Radio149529.this.updatePlayPauseButtons(true);
            Radio149529.this.stopBlinking();
            break;
          // Paused swaps back to the play button and blinks the elapsed-time text; stopBlinking in
          // the other states restores it to visible.
          case Paused:
            Radio149529.this.updatePlayPauseButtons(false);
            Radio149529.this.startBlinking();
            break;
          default:
            break;
        }
        // Every state change rebinds all rows, because the rows display playback state for their
        // track and the change can affect the old and the new current row.
        RecyclerView.Adapter adapter = Radio149529.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // The seek bar is cleared in onStop and looked up again only by resetProgress, so when it is
      // null only the time text is updated; TimeFormatter.format turns the position into the text
      // shown.
      if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio149529.this.seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
          Radio149529.this.seekBar.setProgress(position);
          Radio149529.this.setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
        Radio149529.this.setTimeText(TimeFormatter.format(position));
        return;
      }
      // A missing or empty text becomes the no_track string. A real text is blanked when the
      // service is already stopped and the title is not no_track, so a late text broadcast after a
      // stop cannot bring back a title the Stopped case just cleared.
      if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0)) {
          if ((Radio149529.this.audioService != null)
              && (Radio149529.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
              && (Radio149529.this.statusText != null)
              && (!Radio149529.this.statusText.equals(Radio149529.this.getString(R.string.no_track)))) {
            text = "";
          }
        } else {
          text = Radio149529.this.getString(R.string.no_track);
        }
        Radio149529.this.setTrackTitle(text);
        return;
      }
      // Only an ERROR action enters this branch; a TRACK_CHANGED broadcast passes through without
      // any effect, and the error message, when present, is shown in the title line.
      if (!"com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Radio149529.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Background pass over the playlist that reconciles cache entries with the files on disk and
   * with the service's current item, returning a Boolean that says whether any entry changed. It
   * is created and started in the cache connection's onServiceConnected and cancelled in onStop;
   * onPostExecute redraws the list only when something changed.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Must be assigned before execute, since doInBackground and onPostExecute read the playlist,
     * services and RecyclerView through it.
     */
    Radio149529 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      Playlist currentPlaylist = this.activity.playlist;
      if ((currentPlaylist != null) && (this.activity.audioCacheService != null)) {
        boolean cacheUsable = true;
        // Queued entries are sent to download only when NetworkState reports a connection;
        // otherwise they stay queued for a later pass.
        boolean downloadAllowed = NetworkState.isConnected();
        AudioService audioService = this.activity.audioService;
        if (audioService != null) {
          // When the service plays another playlist, AudioItem.empty() stands in for the current
          // item, and the isCurrentPlaylist checks below keep it from marking any row as playing.
          boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem currentItem;
          if (isCurrentPlaylist)
            currentItem = audioService.getCurrentItem();
          else
            currentItem = AudioItem.empty();
          int count = this.activity.playlist.size();
          // isCancelled is checked on every iteration, so the cancel(true) in onStop ends a long
          // pass at the next item instead of after the whole list.
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                // An entry marked downloaded loses the mark when the cached file no longer exists.
                if (cacheItem.retained) {
                  if (!(cacheUsable && this.activity.isDownloaded(cacheItem.fileName))) {
                    this.activity.audioCacheService.setItemRetained(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheUsable && this.activity.isDownloaded(cacheItem.fileName)) {
                    this.activity.audioCacheService.setItemRetained(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Only downloadable items that are not live streams are fetched. An entry still
                // marked PLAYING or STREAMING is set to STOPPED when it is not the current item of
                // the service's current playlist, for example after the service moved to another
                // track.
                if ((downloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    this.activity.audioCacheService.download(item.uri);
                  }
                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem))) {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current item gets STREAMING, PLAYING or PAUSED from the live service
              // state; a stopped current item keeps whatever status the checks above left.
              if ((isCurrentPlaylist) && (isCurrentItem)) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming())
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  else
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  changed = true;
                } else if (audioService.isPaused()) {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service no playback status can be known, so this loop only does
          // the retained and downloaded reconciliation and starts no downloads.
          int count = this.activity.playlist.size();
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item == null)
              continue;
            String uri = item.uri;
            if (!this.activity.audioCacheService.hasItem(uri))
              continue;
            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
            if (cacheItem.retained) {
              if (cacheUsable && this.activity.isDownloaded(cacheItem.fileName))
                continue;
              this.activity.audioCacheService.setItemRetained(uri, false);
            } else {
              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                continue;
              if (cacheUsable && this.activity.isDownloaded(cacheItem.fileName)) {
                this.activity.audioCacheService.setItemRetained(uri, true);
              } else {
                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
              }
            }
            changed = true;
          }
        }
      } else if (this.activity.playlist != null) {
        AudioCacheService cacheService = this.activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the main thread after the pass; the adapter is refreshed only when the task was not
     * cancelled, at least one entry changed and the RecyclerView still exists.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Handles results from Radio149529_PlaylistManager: LOADED and EXPANDED install the manager's
   * current playlist, NOT_LOADED falls back to expanding from resources, and an ERROR whose status
   * is ERROR_EXPANDING stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before this.playlist is replaced, so it tells whether the service was using the
        // old playlist, or no playlist at all; only then is the service switched to the new one.
        boolean serviceUsesPlaylist = false;
        if ((Radio149529.this.audioService != null)
            && ((Radio149529.this.audioService.getPlaylist() == null) || (Radio149529.this.audioService.getPlaylist().isSamePlaylist(Radio149529.this.playlist))))
          serviceUsesPlaylist = true;
        // getPlaylistMode still reads the old playlist here, so the shuffle choice carries over to
        // the loaded playlist, while repeat is always reset to OFF.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder playbackOrder = Radio149529.this.getPlaylistMode();
        Playlist loadedPlaylist = Radio149529_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Radio149529.this.playlist = loadedPlaylist;
          Radio149529.this.playlist.repeatMode = repeatMode;
          Radio149529.this.playlist.playbackOrder = playbackOrder;
          // syncWithService copies the service's current index and playback state into the new
          // playlist before the list is redrawn, so the playing row is marked correctly.
          Radio149529.this.syncWithService(Radio149529.this.playlist);
          Radio149529.this.updatePlaylistView();
          // The loaded playlist is written back at once; the expanded case below does not call
          // savePlaylist because its expand request carries SAVE_AFTER_EXPANDING.
          Radio149529.this.savePlaylist();
          if (serviceUsesPlaylist) {
            Radio149529.this.audioService.setPlaylist(Radio149529.this.playlist);
            Radio149529.this.audioService.playerType = 3;
          }
          Radio149529.this.updatePlaybackUi();
          // Re-establishes the blinking time display when the service is paused on this playlist,
          // since replacing the playlist does not generate a Paused broadcast.
          if ((Radio149529.this.audioService != null) && (Radio149529.this.isPlayingThisPlaylist()) && (Radio149529.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            Radio149529.this.startBlinking();
        }
        return;
      }
      if ("com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A load that found nothing usable, for example a saved file older than the maximum age,
        // is answered by rebuilding the playlist from the resource arrays.
        Radio149529.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean serviceUsesPlaylist = false;
        if ((Radio149529.this.audioService != null)
            && ((Radio149529.this.audioService.getPlaylist() == null) || (Radio149529.this.audioService.getPlaylist().isSamePlaylist(Radio149529.this.playlist))))
          serviceUsesPlaylist = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder playbackOrder = Radio149529.this.getPlaylistMode();
        Playlist expandedPlaylist = Radio149529_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          Radio149529.this.playlist = expandedPlaylist;
          Radio149529.this.playlist.repeatMode = repeatMode;
          Radio149529.this.playlist.playbackOrder = playbackOrder;
          Radio149529.this.syncWithService(Radio149529.this.playlist);
          Radio149529.this.updatePlaylistView();
          if (serviceUsesPlaylist) {
            Radio149529.this.audioService.setPlaylist(Radio149529.this.playlist);
            Radio149529.this.audioService.playerType = 3;
          }
        }
        // The refresh animation is stopped even when the manager handed back no playlist, so a
        // failed expansion does not leave it spinning.
        Radio149529.this.stopRefreshAnimation();
        return;
      }
      // Only an ERROR action enters; its STATUS extra must name a PlaylistStatus constant for
      // valueOf, and only ERROR_EXPANDING has a visible effect.
      if (!"com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Radio149529.this.stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  private static boolean enabled = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  int appColor = -1;
  private String statusText;
  private int toolbarColor;
  /**
   * Together with pendingTrackIndex, remembers which sound type and which track a permission
   * prompt is for; -1 in either means nothing is pending, and both are reset whenever a prompt is
   * declined, cancelled or completed.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  private AudioService audioService;
  private PlayerType playerMode = PlayerType.STREAM;
  private Toast toast = null;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Replaced by applyThemeColor, which onCreate calls, whenever a toolbar theme is found or a real
   * color is passed in; otherwise this initial value stays in use.
   */
  private int themeColor = -536870913;
  private int themeTint = -536870913;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * serviceBound is set by onServiceConnected, while serviceBindRequested stops onStart and
   * playTrack from issuing a second bind while one is still pending; onStop resets both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These flags decide which context-menu entries onCreateContextMenu adds and which of them
   * onContextItemSelected will act on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  private LocalBroadcastManager localBroadcastManager;
  private boolean cacheBound;
  /**
   * The running CacheSyncTask, started on each cache service connection and cancelled and dropped
   * in onStop.
   */
  private CacheSyncTask expandTask;
  private AudioCacheService audioCacheService;
  private AudioCacheMap.CacheEventListener pendingTask;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Receives the bound AudioService, refreshes the controls and decides whether this activity
   * adopts the service's playlist or hands its own over, then runs the one-time auto-play for this
   * launch.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Radio149529.this.audioService = ((AudioService) ((ServiceBinder) binder).serviceRef.get());
      Radio149529.this.serviceBound = true;
      Radio149529.this.updatePlaybackUi();
      if ((Radio149529.this.audioService != null) && (Radio149529.this.isPlayingThisPlaylist()) && (Radio149529.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
        Radio149529.this.startBlinking();
      // If the service holds a non-empty playlist that is the same one, its instance replaces the
      // local copy so index and state come from the service; a different non-empty playlist is
      // left alone; an empty or missing one is replaced by this playlist.
      if ((Radio149529.this.playlist != null) && (Radio149529.this.audioService != null)) {
        Playlist servicePlaylist = Radio149529.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (Radio149529.this.playlist.isSamePlaylist(servicePlaylist)) {
            Radio149529.this.playlist = servicePlaylist;
            Radio149529.this.audioService.playerType = 3;
            Radio149529.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Radio149529.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        } else {
          Radio149529.this.audioService.setPlaylist(Radio149529.this.playlist);
          Radio149529.this.audioService.playerType = 3;
          Radio149529.this.audioService.setAutoPlay(false);
        }
        // A track index from the launching intent takes precedence over the plain auto-start of
        // track 0. Both are cleared so playback starts at most once per launch. As in
        // updatePlaylistView, it starts only when the service is stopped, or paused on another
        // playlist.
        boolean samePlaylist = Radio149529.this.playlist.isSamePlaylist(Radio149529.this.audioService.getPlaylist());
        boolean mayAutoPlay = Radio149529.this.audioService.isStopped()
            || Radio149529.this.audioService.isPaused() && !samePlaylist;
        if (Radio149529.this.autoPlayTrack >= 0) {
          if (mayAutoPlay) {
            Radio149529.this.playTrack(Radio149529.this.autoPlayTrack);
          }
          Radio149529.this.autoPlayTrack = -1;
          Radio149529.this.startAutoPlay = false;
          return;
        }
        if (Radio149529.this.startAutoPlay) {
          if (mayAutoPlay) {
            Radio149529.this.playTrack(0);
          }
          Radio149529.this.startAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Radio149529.this.serviceBound = false;
    }
  };

  /**
   * Once bound, the cache service is pointed at its files and asked to load this screen's cache
   * file, then a fresh CacheSyncTask reconciles the playlist's entries against it.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Radio149529.this.audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceRef.get());
      Radio149529.this.cacheBound = true;
      Radio149529.this.audioCacheService.setActiveFile("audio_cache.dat");
      Radio149529.this.audioCacheService.requestLoad("Radio149529_cache.dat");
      Radio149529.this.expandTask = new CacheSyncTask();
      Radio149529.this.expandTask.activity = Radio149529.this;
      Radio149529.this.expandTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Radio149529.this.cacheBound = false;
      Radio149529.this.pendingTask = null;
    }
  };

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private MenuItem refreshItem;
  /**
   * Set when startRefreshAnimation is called before the options menu has created refreshItem;
   * onCreateOptionsMenu then starts the animation, and the flag is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; set in onCreate when the playlist can be
   * expanded from resources.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open; it and the trackInfo fields below are saved in
   * onSaveInstanceState so the dialog can be rebuilt after recreation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose information is being fetched for the progress dialog; saved as a Parcelable,
   * and being non-null after a restore means a fetch was still running.
   */
  AudioItem pendingItem;
  TrackInfoTask trackInfoTask;
  /**
   * A live stream whose URI equals this value skips the network request in onPrepareDialog and
   * shows empty station information instead.
   */
  volatile String lastBadHtml;
  private Playlist playlist;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retaining;
  private boolean playlistExpandable;
  private boolean blinkOn = false;
  /**
   * Each tick of the BlinkTimer flips the elapsed-time view between visible and invisible, using
   * blinkOn to alternate; stopBlinking restores visibility so the time never stays hidden after a
   * pause ends.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {

    @Override
    public final void run() {
      if (Radio149529.this.timeCurrentView != null) {
        if (Radio149529.this.blinkOn) {
          Radio149529.this.timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          Radio149529.this.timeCurrentView.setVisibility(View.INVISIBLE);
        }
        Radio149529.this.blinkOn = (!Radio149529.this.blinkOn);
      }
    }
  });
  /**
   * Created with the activity on the main thread, so runnables posted to it from task callbacks
   * touch dialogs and toasts on the main thread.
   */
  private final Handler uiHandler = new Handler();
  /**
   * True only for a fresh launch that did not come from the notification; it makes track 0 start
   * once when the playlist and service are both ready.
   */
  private boolean startAutoPlay;
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1; read only when there is no
   * saved state, so recreation does not restart playback.
   */
  private int autoPlayTrack = -1;
  /**
   * Reposts itself every 1000 ms only while the service is playing, so it stops on its own after a
   * pause or stop. A position of -1 means no position is available and shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Radio149529.this.audioService != null) {
        if (Radio149529.this.seekBar != null) {
          int i = Radio149529.this.audioService.getPosition();
          if (i != -1) {
            Radio149529.this.seekBar.setProgress(i);
            Radio149529.this.setTimeText(TimeFormatter.format(i));
          } else {
            Radio149529.this.seekBar.setProgress(i);
            Radio149529.this.setTimeText("0:00");
          }
          if (Radio149529.this.audioService.isPlaying()) {
            Radio149529.this.seekBar.postDelayed(Radio149529.this.progressUpdater, 1000L);
          }
        } else {
          int i = Radio149529.this.audioService.getPosition();
          if (i != -1) {
            Radio149529.this.setTimeText(TimeFormatter.format(i));
          } else {
            Radio149529.this.setTimeText("0:00");
          }
          if (Radio149529.this.audioService.isPlaying()) {
            Radio149529.this.timeCurrentView.postDelayed(Radio149529.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;

  /**
   * Builds the share text for a track: the title with any of artist, album and year in
   * parentheses, followed by the URI for remote items, or the URI alone when there is no title.
   * For title Song, artist A, no album and year 1999 the steps give Song (A, then Song (A, 1999,
   * and finally Song (A, 1999). The result is always formatted into the listening_to string, with
   * an empty text for a null item.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            String withArtist = details + artist;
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
          title = details + ")";
        }
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Before Android 6.0 writing system settings needs no runtime grant, so the check passes
   * unconditionally there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Lower-cases the literal, producing radio_event.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Separate preference file holding the PLAYLIST_MODE and REPEAT_MODE choices written by
   * setPlaylistMode and setRepeatMode.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Order of precedence is the local playlist's order, then the service's, then SEQUENTIAL when
   * neither exists, which is the case at first launch before the playlist is built.
   */
  private Playlist.PlaybackOrder getPlaylistMode() {
    Playlist.PlaybackOrder playbackOrder = null;
    if (playbackOrder == null) {
      if (this.playlist != null) {
        return this.playlist.playbackOrder;
      }
      if (this.audioService != null) {
        return this.audioService.getPlaybackOrder();
      }
      playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
    }
    return playbackOrder;
  }

  /**
   * Valid types are 1, 2 and 4; any other value throws. Callers translate request code 3 into type
   * 4 before calling.
   */
  private String getTypeName(int type) {
    int nameId;
    if (type != 4) {
      switch (type) {
        case 1:
          nameId = R.string.ringtone;
          break;
        case 2:
          nameId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    } else {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  /**
   * Reports telephony whenever no TelephonyManager is available and only says no when the phone
   * type is PHONE_TYPE_NONE; setting a ringtone is refused without telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * A null URI counts as not different, so it never triggers a stream request.
   */
  private boolean isDifferentFromLastHtml(String uri) {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * True only with a bound cache service, a non-empty file name and an existing file at the path
   * the cache service builds for that name.
   */
  private boolean isDownloaded(String path) {
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0)
        && new File(this.audioCacheService.getFilePath(path)).exists();
  }

  /**
   * Central test for whether service broadcasts and controls apply to this screen; false whenever
   * either the service or the playlist is missing.
   */
  private boolean isPlayingThisPlaylist() {
    return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * Asks the playlist manager to read the saved playlist file, treating it as stale beyond
   * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.action.LOAD", null, this, Radio149529_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149529_playlist.json");
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Stores the pending request, then asks the user to allow system-settings writes. The positive
   * button has the value -1 (DialogInterface.BUTTON_POSITIVE) and opens the write-settings screen
   * for this package with request code 50, which onActivityResult uses to resume; any other button
   * or cancelling clears the pending request.
   */
  private void requestWriteSettingsFor(int requestCode, int trackIndex) {
    this.permissionRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
            Radio149529.this.startActivityForResult(intent, 50);
            return;
          default:
            Radio149529.this.permissionRequestCode = -1;
            Radio149529.this.pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio149529.this.permissionRequestCode = -1;
        Radio149529.this.pendingTrackIndex = -1;
      }
    });
  }

  // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
  private void saveTrackWithPermission(int requestCode, int trackIndex) {
    // The pair is stored before any prompt so onRequestPermissionsResult and the rationale dialog
    // can finish the request after the system returns.
    this.permissionRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // Without storage permission the track is not set now: either a rationale dialog precedes the
    // request or the request goes out directly, and the result arrives in
    // onRequestPermissionsResult under the same request code.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case -1:
                ActivityCompat.requestPermissions(Radio149529.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio149529.this.permissionRequestCode);
                return;
              default:
                Radio149529.this.permissionRequestCode = -1;
                Radio149529.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio149529.this.permissionRequestCode = -1;
            Radio149529.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // With permission already granted the track is set immediately; request code 3 is passed on as
    // type 4, the value getTypeName and setTrackAs use for the alarm sound.
    switch (requestCode) {
      case 1:
        setTrackAs(trackIndex, 1);
        break;
      case 2:
        setTrackAs(trackIndex, 2);
        break;
      case 3:
        setTrackAs(trackIndex, 4);
        break;
      default:
        break;
    }
    this.permissionRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Stores the first fully visible row, using 0 when none is, because
   * findFirstCompletelyVisibleItemPosition returns -1 then; updatePlaylistView scrolls back to it.
   * The playback state name and current index are saved alongside when a playlist exists.
   */
  private void savePlayerState() {
    if (this.layoutManager != null) {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The manager saves the playlist it holds statically, so that reference is set to this.playlist
   * before the save request is sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.action.SAVE", null, this, Radio149529_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149529_playlist.json");
    Radio149529_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Applies the order to both the local playlist and the service's playlist, since they can be
   * different instances, then persists it; a null or empty message, as from the options menu,
   * shows no toast.
   */
  private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String message) {
    if (this.playlist != null)
      this.playlist.playbackOrder = playbackOrder;
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
      servicePlaylist.playbackOrder = playbackOrder;
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playbackOrder.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Unlike the playback order, repeat mode reaches the service through setRepeatMode rather than
   * by writing its playlist directly.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * The view is looked up lazily because onStop does not keep it guaranteed and the controls come
   * from an inflated ViewStub.
   */
  private void setTimeText(String text) {
    if (this.timeCurrentView == null)
      this.timeCurrentView = ((TextView) findViewById(R.id.time_current));
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(text);
  }

  /**
   * Moves the local current index, then starts playback only when the adapter has an item at that
   * index and the service is bound. Clearing trackTitleView makes updatePlaybackUi reread the
   * now-playing text, since it only sets the title when that field is null. If the connection was
   * lost, the same play intent is used to bind again and onServiceConnected refreshes the
   * controls.
   */
  private void playTrack(int index) {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (this.audioService != null)) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
      startService(intent);
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceBindRequested = true;
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Seeds the manager with an empty playlist carrying path, order, repeat mode and id, then asks
   * it to fill that playlist from the four resource arrays and save the result; completion arrives
   * as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which stop the refresh
   * animation started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio149529_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio149529/radio_playlist_541766_535138_149529";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.playbackOrder = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio149529_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149529_track_files);
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149529_track_titles);
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149529_track_descriptions);
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149529_track_types);
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149529_playlist.json");
    intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
   * row, then performs the one-time auto-play. An explicit autoPlayTrack wins over starting track
   * 0, and playback starts only when the service is stopped or is paused on another playlist, so
   * music already playing is never interrupted. Both flags are cleared once a service and playlist
   * are present, even when nothing started.
   */
  private void updatePlaylistView() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio149529));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0) {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else {
        if (!this.startAutoPlay) {
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      this.startAutoPlay = false;
    }
  }

  /**
   * Carries the service's position into a freshly loaded or expanded copy of the same playlist
   * before handing it to the service. Both callers assign this.playlist first, so the matches test
   * compares against the new playlist too. A service playing a different playlist returns early
   * and is not handed this one.
   */
  private void syncWithService(Playlist newPlaylist) {
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only when it still points at the service's current
          // item; otherwise that item is searched in the new list by identity and then by URI. For
          // example, if the item at index 5 is now at 7 in the new list, the new playlist's index
          // becomes 7; an item not found gives -1, which isValidIndex rejects.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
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
        // The playback state is copied even when no index was moved, so rows drawn from the new
        // playlist show whether the track is playing or paused.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream, and that a ringtone request has telephony; each failure shows a
   * toast. A passing request goes to SetRingtoneService with the item, the playlist folder and the
   * type.
   */
  private void setTrackAs(int index, int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {
        AudioItem item;
        if (this.playlist.isValidIndex(index))
          item = this.playlist.getItem(index);
        else
          item = null;
        if (item == null) {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
        } else if ((!hasTelephony()) && (type == 1)) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * One Toast instance is reused so rapid messages, such as toggling shuffle repeatedly, replace
   * each other instead of queuing.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Clears the task and pending item first so a later onSaveInstanceState does not record a
   * finished fetch, then posts the switch from progress dialog 3 to info dialog 2 to the main
   * thread, starting the info at the top.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    this.trackInfoTask = null;
    this.pendingItem = null;
    if (this.uiHandler != null)
      this.uiHandler.post(new Runnable() {
        @Override
        public final void run() {
          Radio149529.this.removeDialog(3);
          Radio149529.this.setTrackInfo(item, info);
          Radio149529.this.trackInfoScrollY = 0;
          Radio149529.this.showingTrackInfo = true;
          Radio149529.this.showDialog(2);
          Radio149529.this.isDifferentFromLastHtml(item.uri);
        }
      });
  }

  /**
   * With real station information the title gains the stream's song title after a blank line, and
   * the station block lists status, listeners, peak, maximum and bitrate on separate lines.
   * Artist, album and year are always blank, so onPrepareDialog hides those sections.
   */
  private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
    String shoutcastText;
    if ((info != null) && (info != ShoutcastInfo.empty())) {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = info.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
          .toString();
    } else {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
  }

  /**
   * If the options menu has not created the refresh item yet, the request is remembered in
   * startProgressWhenReady and carried out by onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    boolean pending;
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.b(this.refreshItem);
      pending = false;
    } else {
      pending = true;
    }
    this.startProgressWhenReady = pending;
  }

  private void stopRefreshAnimation() {
    if (this.refreshItem != null)
      android.support.v4.view.MenuItemCompat.a(this.refreshItem);
    this.startProgressWhenReady = false;
  }

  private void startBlinking() {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  /**
   * Visibility is restored only when the time view exists; stopping while it is hidden would
   * otherwise leave the elapsed time invisible.
   */
  private void stopBlinking() {
    if ((this.blinker != null) && (this.timeCurrentView != null)) {
      this.blinker.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button appears only when playing applies to this screen's playlist; exactly one of
    // play and pause is visible afterwards.
    boolean showPause = playing && isPlayingThisPlaylist();
    if (this.playButton == null)
      this.playButton = ((ImageButton) findViewById(R.id.play));
    if (this.playButton != null) {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    if (this.pauseButton != null) {
      if (showPause)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Does nothing unless the service plays this playlist. The title is refreshed only when
   * trackTitleView is null, which playTrack and onStop arrange, and the one-second progress
   * updater is started while playing.
   */
  private void updatePlaybackUi() {
    if (this.audioService != null && this.isPlayingThisPlaylist()) {
      if (this.audioService.hasTrack()) {
        if (this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }
        int i = this.audioService.getPosition();
        if (i != -1) {
          this.setTimeText(TimeFormatter.format(i));
        } else {
          this.setTimeText("0:00");
        }
        if (this.audioService.isPlaying() && this.timeCurrentView != null) {
          this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.setTimeText("0:00");
      }
      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  @Override
  public final void onItemClick(int index) {
    // A negative index, such as -1 for a row without a position, is ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    // The menu group id encodes the action and the item id carries the track index, which
    // onContextItemSelected reads back; the track info entry is only added for an existing item
    // and the ringtone entry only with telephony.
    if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
      AudioItem item = this.playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneAllowed) && (hasTelephony()))
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationSoundAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio149529_activity_title);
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
    return this.getResources().getStringArray(R.array.activity_000_classes);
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

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 comes from requestWriteSettingsFor. When the grant is now present the
    // pending request resumes in saveTrackWithPermission, which may still ask for storage
    // permission; otherwise the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.permissionRequestCode != -1) && (this.pendingTrackIndex != -1)) {
          saveTrackWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands the playlist to the service and starts at its current index, or 0 without a
    // playlist; the service's own playlist is replaced even if it was playing another one.
    if (id == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // Previous and next command the service only when it plays this playlist; otherwise they
      // just move the local current index and redraw, so the next play starts from the chosen row.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      } else if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      } else if (this.playlist != null) {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
        setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when no
      // playlist exists.
      Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    // An item id of -1 carries no track index and is left to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    if (groupId != 6) {
      Intent shareIntent = null;
      // break menuGroups leaves both switches and reaches the final return true; a plain break in
      // the inner switch leaves only that switch and continues to the calls after it before
      // returning true.
      menuGroups:
      switch (groupId) {
        case 1:
          if (this.ringtoneAllowed) {
            if (canWriteSettings()) {
              saveTrackWithPermission(1, itemId);
              return true;
            }
            // Without the write-settings grant the request first goes through the settings screen,
            // and onActivityResult continues it.
            requestWriteSettingsFor(1, itemId);
            return true;
          }
          break;
        case 2:
          if (this.notificationSoundAllowed) {
            if (canWriteSettings()) {
              saveTrackWithPermission(2, itemId);
              return true;
            }
            requestWriteSettingsFor(2, itemId);
            return true;
          }
          break;
        case 3:
          if (this.alarmSoundAllowed) {
            if (canWriteSettings()) {
              saveTrackWithPermission(3, itemId);
              return true;
            }
            requestWriteSettingsFor(3, itemId);
            return true;
          }
          break;
        case 4:
          if (this.shareAllowed) {
            if (this.playlist != null) {
              AudioItem audioItem = this.playlist.getItem(itemId);
              if (audioItem != null) {
                String text = buildNowPlayingText(audioItem);
                // Falls back to a listening_to message naming the app when the built text is
                // empty.
                String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appColor)) : text;
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
        default:
          switch (groupId) {
            case 11:
              if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Each PendingIntent gets its own request code from RequestCodes.next, so
                  // pending play intents for different tracks do not replace one another.
                  int requestCode = RequestCodes.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null)
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", currentPlaylist.id);
                  playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149529_PlaylistManager.getActionPrefix());
                  if ((title != null) && (!title.isEmpty()))
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
                  Intent loadIntent = Radio149529_PlaylistManager.createLoadIntent(this, "Radio149529_playlist.json");
                  // The play intent carries a PendingIntent that reloads this screen's saved
                  // playlist file through the playlist manager.
                  playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (pendingPlayIntent != null) {
                    // A bound cache service downloads directly; otherwise the same request is sent
                    // as a DOWNLOAD intent that also carries AUTOPLAY and the pending play intent.
                    if (this.audioCacheService != null) {
                      this.audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                      break;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                    startService(downloadIntent);
                    break;
                  }
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
                }
              }
              break menuGroups;
            case 12:
              if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  if (this.audioCacheService != null) {
                    this.audioCacheService.download(audioItem.uri);
                    return true;
                  }
                  Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                  return true;
                }
              }
              break menuGroups;
            case 13:
              if ((this.playlist != null) && (this.audioCacheService != null)) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                  this.audioCacheService.cancelDownload(audioItem.uri);
                  return true;
                }
              }
              break menuGroups;
            case 14:
            case 15:
              playTrack(itemId);
              break;
            case 16:
              // Pause and stop act only when the chosen row is the current track of the playlist
              // the service is playing.
              if ((this.audioService != null) && (this.playlist != null)
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
              }
              break menuGroups;
            case 17:
              if ((this.audioService != null) && (this.playlist != null)
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
              }
              break menuGroups;
            case 18:
              if ((this.audioService != null) && (this.playlist != null)) {
                boolean cleared = false;
                // For the current track the service playback is also reset; stored progress for
                // the row is set to 0 whenever the cache service is bound.
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoPlay(false);
                  this.audioService.resetPlayback();
                  if (this.audioCacheService != null)
                    this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                  cleared = true;
                } else if (this.audioCacheService != null) {
                  this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                  cleared = true;
                }
                if (cleared) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return true;
                  }
                }
              }
              break menuGroups;
            case 19:
              if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                  if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCached(audioItem.uri);
                    return true;
                  }
                  Intent deleteIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                  startService(deleteIntent);
                  return true;
                }
              }
              break menuGroups;
            default:
              return super.onContextItemSelected(menuItem);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
      }
    } else if (this.playlist != null) {
      // The track info fetch is not started here: showDialog(3) leads to onPrepareDialog, which
      // reads pendingItem and starts the matching task.
      AudioItem audioItem = this.playlist.getItem(itemId);
      if (audioItem != null) {
        audioItem.type.isLiveStream();
        this.pendingItem = audioItem;
        showDialog(3);
      }
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio149529_activity_title);

    // The controls layout is inflated into the music_controls stub before any of the button
    // lookups below, which would otherwise find nothing.
    ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = ((ImageButton) this.findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = ((ImageButton) this.findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    this.recyclerView = ((RecyclerView) this.findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    // appColor is later passed to AppInfo.getAppName for the share fallback text.
    if (this.appColor == -1) {
      this.appColor = AppInfo.getAppNameResId(this);
    }
    boolean trackInfoPending;
    // After recreation the track info state, title, refresh flags and expandability come back from
    // the bundle; trackInfoPending is true when the info dialog was open or a fetch was still
    // running.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null)
        trackInfoPending = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        this.setTrackTitle(this.statusText);
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    Intent intent = this.getIntent();
    boolean fromNotification;
    if (intent != null) {
      // The auto-play index is read only on a fresh launch, and auto-start of track 0 is skipped
      // when the activity was opened from the notification.
      this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    this.startAutoPlay = (savedInstanceState == null) && (!fromNotification);
    // When no load is running, an expandable playlist is requested from the saved file with a
    // maximum age of 86400000 ms (24 hours), or 0 while track info is shown or pending; a
    // non-expandable one is built directly from the resource arrays and shown at once.
    if (!Radio149529_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio149529_track_types, R.array.Radio149529_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149529/radio_playlist_541766_535138_149529";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio149529_track_files,
            R.array.Radio149529_track_titles, R.array.Radio149529_track_descriptions, R.array.Radio149529_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.playbackOrder = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = getClass().getName();
        this.playlist = resourceExpander.build();
        this.updatePlaylistView();
      }
    } else {
      // A load already in progress will answer through PlaylistManagerReceiver once it is
      // registered in onStart; on a fresh launch only the expandability flags are recomputed, and
      // the refresh animation is resumed while an expansion runs.
      if (savedInstanceState == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio149529_track_types, R.array.Radio149529_track_files);
      }
      if (Radio149529_PlaylistManager.isExpanding(this))
        this.startRefreshAnimation();
    }

    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }

    // -1 makes applyThemeColor take the color from the toolbar theme; onToolbarSwatchReady may
    // later pass a real color.
    this.applyThemeColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows track info and clears showingTrackInfo when dismissed by its button or
    // cancelled; dialog 3 is the progress shown while info is fetched, and cancelling it cancels
    // the running task.
    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            Radio149529.this.showingTrackInfo = false;
          }
        }).a(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio149529.this.showingTrackInfo = false;
          }
        }).b();
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (Radio149529.this.trackInfoTask != null) {
              Radio149529.this.trackInfoTask.cancel(true);
              Radio149529.this.trackInfoTask = null;
              Radio149529.this.pendingItem = null;
              Radio149529.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareMenuEnabled) {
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
    // The refresh item is kept only for expandable playlists, and an animation requested before
    // the menu existed is started now.
    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        this.startRefreshAnimation();
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    if (this.blinker != null) {
      this.blinker.stop();
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The scroll position is saved before expansion so updatePlaylistView can return to it when
      // the expanded playlist arrives.
      case R.id.refresh:
        savePlayerState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        String text = "";
        // With an active service track the text is the now-playing text, unless it is the no_track
        // string, plus the URI for remote items; otherwise it is built from the playlist's current
        // item. For now-playing text Song and a remote URI u, the text is the listening_to message
        // for Song followed by a space and u.
        if ((this.audioService != null) && (this.audioService.hasTrack())) {
          String nowPlaying = this.audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isRemote())) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
          text = buildNowPlayingText(this.playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appColor)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(menuItem);
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here ensures the scroll row and current track are stored whenever the activity leaves
    // the foreground.
    savePlayerState();
    this.retaining = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each optional section hides its heading, divider line and text together when its value is
    // empty; the description's scroll position is restored in a posted runnable so it applies
    // after the dialog has laid out.
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)
              ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Radio149529.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Starts the fetch for dialog 3: live streams query station information unless the URI
      // equals lastBadHtml, assets are opened from the playlist folder, and any other item goes to
      // RemoteInfoTask. A missing item or an asset that cannot be opened closes the dialog with a
      // toast.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isDifferentFromLastHtml(item.uri)) {
            this.pendingItem = item;
            StreamInfoTask.DownloadListener2 streamInfoHandler = new Radio149529TrackResultListener(this, item);
            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoHandler);
            this.trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        this.pendingItem = item;
        TrackInfoCallback fileInfoHandler = new Radio149529TrackInfoLoadedCallback(this, item);
        if (item.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoHandler);
          this.trackInfoTask = assetInfoTask;
          try {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // For folder music and URI a.mp3 the asset path is music/a.mp3; a null or empty folder
            // uses the URI as is.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingItem = null;
            if (this.uiHandler != null) {
              this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                  Radio149529.this.removeDialog(3);
                  Toast.makeText(Radio149529.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask fileInfoTask = new RemoteInfoTask(fileInfoHandler);
        this.trackInfoTask = fileInfoTask;
        fileInfoTask.execute(new String[] { item.uri });
        return;
      }
      if (this.uiHandler != null) {
        this.uiHandler.post(new Runnable() {
          @Override
          public final void run() {
            Radio149529.this.removeDialog(3);
            Toast.makeText(Radio149529.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // A grant is result 0, PackageManager.PERMISSION_GRANTED; request code 3 again becomes type 4.
    // The pending request is cleared whatever the outcome.
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == 0)) {
          setTrackAs(this.pendingTrackIndex, 1);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == 0)) {
          setTrackAs(this.pendingTrackIndex, 2);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == 0)) {
          setTrackAs(this.pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.permissionRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return to an expandable playlist, a status of EXPANDED triggers a fresh expansion and
    // SAVED a reload with the one-day maximum age; other statuses change nothing.
    if (this.playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Radio149529_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog view at save time, because trackInfoScrollY
    // is otherwise only set when the dialog opens.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.playerMode = PodcastPreferences.getPlayerType(this);
    // Binds the audio service only when neither bound nor already requested, binds the cache
    // service, registers the three receivers, then refreshes the controls from any service state
    // already available.
    if ((!this.serviceBound) && (!this.serviceBindRequested)) {
      this.serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
      bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound) {
      bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
      }
    }
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving. The cache task
    // is cancelled, both services are unbound and all receivers unregistered; dropping the cached
    // title view and seek bar makes later code look them up again.
    if ((this.playlistExpandable) && (!Radio149529_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.expandTask != null) {
      this.expandTask.cancel(true);
      this.expandTask = null;
    }
    if (this.serviceBound) {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.cacheBound) {
      unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // A background of -1 leaves the controls unchanged, while the foreground is always passed on,
    // where -1 again means use the toolbar theme's color.
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    this.applyThemeColor(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  void setTrackTitle(String text) {
    // statusText keeps the last title both for onSaveInstanceState and for the no_track
    // comparisons in AudioServiceReceiver.
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView) this.findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  private void applyThemeColor(int color) {
    // With -1 the text color comes from the toolbar theme, when one is set; themeTint starts from
    // that color and takes the theme's secondary text color when a theme exists. Play, pause and
    // stop icons and the title and time texts are then tinted with themeColor.
    if (color == -1) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        this.themeColor = color;
      }
    } else {
      this.themeColor = color;
    }
    this.themeTint = this.themeColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.themeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.themeColor);
    }
    ImageView playView = (ImageView) this.findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) this.findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.themeColor);
    }
    TextView timeView = (TextView) this.findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.themeColor);
    }
    ImageView stopView = (ImageView) this.findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }
}
