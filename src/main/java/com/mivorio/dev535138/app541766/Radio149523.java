/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks download and cache state per track. onCreate either
 * builds the playlist directly from resource arrays or, when Playlist.isExpandable says so, asks
 * Radio149523_PlaylistManager to load it from a saved file, falling back to an expand request when
 * the load fails. Results come back as local broadcasts, as do playback state changes from
 * AudioService. onStart binds both services and registers the receivers, and onStop undoes all of
 * it. When the audio service connects it is handed the playlist and may auto-play a track. A
 * context menu per row offers track info dialogs, sharing, setting a ringtone after the needed
 * permissions, and cache actions.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener; all three are passed to PlaylistAdapter in setupAdapter.
 */
public class Radio149523
    extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares the one checker; isParentReachable is its
     * only user here.
     */
    private static MivorioActivity.ParentChecker sharedUtil
		= new MivorioActivity.ParentChecker();

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and with what AudioService is playing. It is created and started in
     * cacheServiceConnection.onServiceConnected and cancelled in onStop. The Boolean result tells
     * onPostExecute whether any record changed, so the list is redrawn at most once per pass.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Has to be assigned before execute(); doInBackground dereferences it straight away and
         * holds no other link to the activity.
         */
        Radio149523 radio;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // Set by any write to the cache service; decides whether the UI thread redraws the
            // list.
            boolean update = false;
            Playlist p= radio.playlist;
            // With no playlist or no cache service the pass writes nothing and returns false, so
            // onPostExecute leaves the list as it is.
            if (p != null && radio.audioCacheService != null)
            {
                // Files on disk are checked whatever the network state is.
                boolean downloaded = true;
                boolean isPlayingPlaylist = false;
                int n;
                // Queued downloads are re-submitted only while NetworkState.isConnected() allows
                // it.
                boolean connected = NetworkState.isConnected();
                // The field is read once into a local, so the rest of this branch works on a
                // single reference even if onDestroy later clears the field.
                AudioService audioService = radio.audioService;
                if (audioService != null)
                {
                    AudioItem currentItem;
                    // isCurrent can only matter when the service plays this playlist. Otherwise
                    // currentItem is AudioItem.empty(), which no real row is expected to match.
                    isPlayingPlaylist =
                        radio.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingPlaylist)
                        currentItem = audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    // The size is read once. Rows added to the playlist during the pass are not
                    // visited until the next pass.
                    n = radio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = p.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // When this playlist is not the one being played, currentItem is
                            // AudioItem.empty(), and isCurrent is only used together with
                            // isPlayingPlaylist below.
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only URIs the cache already knows get the disk checks and queue
                            // handling. A URI unknown to the cache can still get a playing-state
                            // write further down.
                            if (radio.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem =
                                    radio.audioCacheService.getCacheItem(uri);
                                // A retained entry stays retained only while its file is on disk.
                                // Example: retained, fileName "a.mp3", and getFilePath("a.mp3")
                                // does not exist, so retained becomes false and update is set.
                                if (cacheItem.retained)
                                {
                                    boolean fileExists = false;
                                    // A null or empty fileName counts as a missing file, so such
                                    // an entry loses its retained flag.
                                    if (downloaded && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File downloadedFile = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (downloadedFile.exists()) fileExists = true;
                                    }

                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setItemRetained(uri, false);
                                        update = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED entry that is not retained is marked retained
                                    // if its file exists and reset to NONE if not. Both outcomes
                                    // count as a change.
                                    if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = false;
                                        if (downloaded && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            File downloadedFile = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (downloadedFile.exists()) fileExists = true;
                                        }

                                        if (fileExists)
                                        {
                                            radio.audioCacheService.setItemRetained(uri, true);
                                        }
                                        else
                                        {
                                            radio.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                        }
                                        update = true;
                                    }
                                }
                                // QUEUED entries are re-submitted only while online, and only for
                                // downloadable tracks that are not live streams. PLAYING or
                                // STREAMING markers left on a track the service is not playing
                                // from this playlist become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (connected &&
                                    state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        radio.audioCacheService.download(item.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlayingPlaylist || !isCurrent)
                                    {
                                        radio.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // This sits outside the hasItem check, so the service's current track
                            // is marked even when the cache had no entry for it. When the service
                            // is neither playing nor paused, nothing is written.
                            if (isPlayingPlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    // The streaming flag picks the marker. Example: playing and
                                    // isStreaming() true gives STREAMING; playing from a local
                                    // file gives PLAYING.
                                    if (audioService.isStreaming())
                                    {
                                        radio.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    radio.audioCacheService.setItemStatus(
                                        uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service there is no current item to mark and queued
                    // downloads are not re-submitted; only the on-disk checks run.
                    n = radio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = p.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (radio.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem =
                                    radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained)
                                {
                                    boolean fileExists = false;
                                    if (downloaded && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File downloadedFile = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (downloadedFile.exists()) fileExists = true;
                                    }

                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setItemRetained(uri, false);
                                        update = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = false;
                                        if (downloaded && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            File downloadedFile = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (downloadedFile.exists()) fileExists = true;
                                        }

                                        if (fileExists)
                                        {
                                            radio.audioCacheService.setItemRetained(uri, true);
                                        }
                                        else
                                        {
                                            radio.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                        }
                                        update = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task is declared with Object types; onPostExecute
            // unboxes it.
            return new Boolean(update);
        }

        /**
         * Nothing to undo. Writes already sent to the cache service stay, and the list is not
         * redrawn for a cancelled pass.
         */
        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean hadChanges = (Boolean)result;
            if (!isCancelled() && hadChanges && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                    radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

	/**
	 * Last swatch colour received in onToolbarSwatchReady, also used as the playback controls'
	 * background.
	 */
	private int toolbarColor;

    private PlaylistCacheTask prepareTask;
    /**
     * Content of track info dialog 2. It is inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState; while it is null neither of them touches the dialog views.
     */
    private View trackInfoView;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Vertical scroll of the track info dialog. It is saved with the instance state and re-applied
     * by onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * These strings are the contents of the track info dialog. setTrackInfo fills them,
     * onPrepareDialog shows each non-empty one in its own section, and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Remember which sound event (1 ringtone, 2 notification, 3 alarm) and which playlist position
     * the user picked, across the permission dialog, the system request and the write-settings
     * screen. pendingPermType holds the position. -1 in either field means nothing is pending.
     */
    private int pendingPermRequestCode = -1;
    private int pendingPermType = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private int toolbarThemeColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBinding is set as soon as bindService is issued, so onStart and playTrack do not bind
     * a second time before the connection arrives. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both adding the context menu entries and acting on them. With these
     * starting values the ringtone, notification and alarm entries are left out and share is
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share action is pinned to the toolbar in onCreateOptionsMenu; otherwise it is
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Toggled by blinkHelper on every tick, so the time text alternates between hidden and shown.
     */
    private boolean timeVisible = false;
    /**
     * True when the playlist comes from Radio149523_PlaylistManager by loading or expanding rather
     * than being built in place. It controls the save in onStop and the reload in onRestart, and
     * it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be started once both the service and the playlist exist. It is set only
     * on a fresh launch that did not come from a notification, and cleared after the first
     * attempt.
     */
    private boolean autoPlayPending;
	
    /**
     * Set when the activity is retaining state for a configuration change and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * re-applies it, and it is kept in the saved instance state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while track info dialog 2 is meant to be open. It is cleared by the dialog's button or
     * by cancelling it, and saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the
     * lookup, and it is saved as a parcelable so the lookup can start again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when showTrackInfo runs.
     */
    TrackInfoTask currentTask;
    /**
     * A live stream whose URI equals this value skips the network lookup; onPrepareDialog then
     * opens the dialog without stream data. The value is saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * May be swapped for the service's own Playlist object when both describe the same playlist,
     * so that the list rows and the service share one current index and state.
     */
    private Playlist playlist;

    /**
     * Created with the activity, so posted work runs on the thread that built the activity. Dialog
     * changes go through it.
     */
    private final Handler handler = new Handler();

    private PlaylistLoadTask bindTask;
	
	private int initialRotationIndex = -1;

    /**
     * Null until onServiceConnected; onDestroy sets it back to null.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, taken only on a fresh start; -1
     * means none. It is consumed, and reset to -1, by whichever of onServiceConnected and
     * setupAdapter first finds both the playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Looked up lazily when a Stopped broadcast arrives and dropped in onStop. While it is null,
     * position updates only touch the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
	
    /**
     * A null value makes updatePlaybackUi refresh the title, so playTrack and onStop clear it.
     * setTrackTitle looks it up again on demand.
     */
    private TextView trackTitleView;
	
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Receives the audio service, syncs the playlist between activity and service, and runs any
     * pending auto-play once the service is there.
     */
    private ServiceConnection audioServiceConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder obj)
            {
                // The service is taken from the binder's reference; the checks below allow for
                // that reference being null.
                audioService = (AudioService)((ServiceBinder)obj).serviceRef.get();

                serviceBound = true;

				// Called before the playlist is handed over, so it only updates the UI if the
				// service already holds this playlist from an earlier session.
				updatePlaybackUi();
                if (audioService != null)
                {
                    // A service paused on this playlist starts the blinking time display at once,
                    // as a Paused broadcast would.
                    if (isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }

                if (playlist != null && audioService != null)
                {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is given this one with
                    // auto-play off.
                    if (svcPlaylist == null || svcPlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        // Same playlist: the activity and adapter adopt the service's object so
                        // rows show its current track. A different, non-empty playlist is left on
                        // the service untouched.
                        if (playlist.isSamePlaylist(svcPlaylist))
                        {
                            playlist = svcPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(svcPlaylist);
                        }
                    }

                    // An explicit AutoPlayTrack from the launching intent wins over the plain
                    // auto-play flag. Both are cleared so the track starts only once. As in
                    // setupAdapter, it starts only when the service is stopped, or paused on a
                    // different playlist.
                    boolean canContinue =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: service paused on another playlist, so mayAutoPlay is true; paused
                    // on this playlist, so false and the paused track is kept; playing anything,
                    // so false.
                    boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !canContinue);
                    if (autoPlayTrack >= 0)
                    {
                        if (mayAutoPlay)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        if (mayAutoPlay)
                            playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                // Only the flag is reset; audioService keeps its last reference.
                serviceBound = false;
            }
        };

    private ServiceConnection cacheServiceConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder obj)
            {
                // Points the cache service at its active file and asks it to load this activity's
                // own cache file. The reconciliation task is started after that request.
                audioCacheService = (AudioCacheService)((ServiceBinder)obj).serviceRef.get();

                cacheServiceBound = true;
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.requestLoad("Radio149523_cache.dat");
                prepareTask = new PlaylistCacheTask();
                prepareTask.radio = Radio149523.this;
                prepareTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                // Clearing the flag lets the next onStart bind again.
                cacheServiceBound = false;
                bindTask = null;
            }
        };

    /**
     * Blinks the current time text while playback is paused. It is started on Paused states,
     * stopped on Playing, Preparing and Stopped, and stopped in onDestroy.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // timeVisible starts false, so the first tick hides the text and flips the flag, and
            // the next tick shows it again.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeVisible ?
                    View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the playback position and reposts itself 1000 ms later while the service reports
     * playing, so the loop ends on its own when playback stops or pauses. updatePlaybackUi starts
     * it.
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
                    // -1 means the service has no position; the time then reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
					
                    if (audioService.isPlaying())
                    {
                        // setTimeText just above looks up timeCurrentView when it is null, so the
                        // repost goes through the time view when there is no seek bar.
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
	

    /**
     * True only when a service is bound and holds a playlist that isSamePlaylist reports as this
     * one; the objects need not be identical.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * From API 23 on, changing system sounds needs the user's WRITE_SETTINGS grant, checked with
	 * Settings.System.canWrite. Older versions need no grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

    /**
     * Only PHONE_TYPE_NONE counts as no phone; when there is no telephony manager the device is
     * treated as having one. It decides whether the ringtone option is offered and allowed.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ||
            manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item does not exist yet, the request is stored in progressWhenReady;
     * onCreateOptionsMenu calls this again once the item is created.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the stored request, so a hide before the menu exists cancels an earlier show.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is refreshed only while
     * trackTitleView is null, the time text always, and the progress polling restarts if playback
     * is running. The play and pause buttons are updated last.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ?
                    TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(
                            progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds the share text for one item. A title with artist, album or year gets them in
     * brackets; a remote item then gets its URI appended; an item with no title uses its URI. The
     * text is placed into the listening_to string, and a null item gives an empty argument there.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackTitle = "";

        if (item != null)
        {
            String title = item.title;
            String uri = item.uri;
            if (title != null && title.length() > 0)
            {
                trackTitle = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear =
                    year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999". trackTitle becomes
                // "Song (", extra goes "A" then "A, 1999", and the result is "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String extra = "";

                    if (hasArtist)
                    {
                        trackTitle = title + " (";

                        extra = artist;
                        if (hasAlbum)
                        {
                            extra = artist + ", " + album;
                        }

                        if (hasYear)
                        {
                            extra += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackTitle = title + " (";

                        extra = album;
                        if (hasYear)
                        {
                            extra += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle = title + " (";

                        extra = year;
                    }
                    trackTitle += extra + ")";
                }

                // Appended only in the titled branch; an untitled item already shows its URI.
                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else if (uri != null && uri.length() > 0)
            {
                trackTitle = item.uri;
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Records the event and position, then checks storage write permission. If it is already
     * granted the sound is set straight away and the record cleared. Otherwise a system request,
     * or a rationale dialog first, is made with the event code as the request code, so
     * onRequestPermissionsResult can map codes 1 to 3 back to sound types.
     */
    private void setRingtoneWithPermission(int event, int position)
    {
        pendingPermRequestCode = event;
        pendingPermType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the request in a dialog; the permission is requested
                // once the user accepts.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored code rather than event, so the value
                                    // recorded when the dialog opened is the one that returns in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Radio149523.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermRequestCode = -1;
                                    pendingPermType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermRequestCode = -1;
                            pendingPermType = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        event);
            }
        } else {
            // Permission has already been granted
            switch (event)
            {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Nothing waits on a result here, so the record is cleared straight away.
            pendingPermRequestCode = -1;
            pendingPermType = -1;
        }
    }

    /**
     * Explains the need for the WRITE_SETTINGS grant. A positive answer opens the system screen
     * for this package with request code 50, and onActivityResult picks up there using the stored
     * event and position. Any other button, or cancelling, drops the stored request.
     */
    private void requestWriteSettings(int event, int position)
    {
        pendingPermRequestCode = event;
        pendingPermType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            settingsIntent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                            startActivityForResult(settingsIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermRequestCode = -1;
                            pendingPermType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermRequestCode = -1;
                    pendingPermType = -1;
                }
            }
        );
    }

    /**
     * Callers proceed only when the click listener gets BUTTON_POSITIVE. Any other button, or the
     * cancel listener, clears the pending request.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
    }

    /**
     * Sets the track at position as a ringtone, notification or alarm sound through
     * SetRingtoneService, which is given the item, the playlist folder and the RingtoneManager
     * type. External storage must be "mounted". Live streams are refused for every type, and the
     * ringtone type on a device without a phone. Each refusal shows a toast naming the reason.
     */
    private void setRingtone(int position, int type)
    {
		boolean isDownloaded =
			"mounted".equals(Environment.getExternalStorageState());
        if (isDownloaded)
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An out-of-range position leaves item null, which gives the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() &&
                        type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this,
                            SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                            "com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra(
                            "com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra(
                            "com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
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
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type, despite the parameter name, to its label. Any other value
     * throws IllegalArgumentException, so callers pass only the three TYPE_ constants.
     */
    private String getRingtoneTypeName(int position)
    {
        int typeStringId;
        switch (position)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " +
                    position);
        }
        return getString(typeStringId);
    }

    /**
     * The playlist is published through the manager's static setCurrentPlaylist before the SAVE
     * intent starts, so the service finds it when it handles the request. The file name is the
     * same one load and expand use.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent =
            new Intent("com.mivorio.dev535138.app541766.Radio149523.PlaylistManager.action.SAVE",
            null, this, Radio149523_PlaylistManager.class);

        savePlaylistIntent.putExtra(
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149523_playlist.json");
        Radio149523_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio149523_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6,
                position, 0, R.string.audio_context_menu_track_info);
        }
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneAllowed)
        {
            if (hasPhoneService())
            {
                contextMenu.add(1,
                    position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed)
        {
            contextMenu.add(2,
                position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            contextMenu.add(3,
                position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
            contextMenu.add(4, position,
                0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            // track info
            case 6:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        // Must be set before showDialog(3), because onPrepareDialog for that
                        // dialog reads pendingItem to start the lookup.
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;

            // share
            case 4:
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null)
                        {
                            // When the built text is empty, the app name takes its place, so the
                            // share sheet always receives some text.
                            String nowPlaying = buildNowPlayingText(item2);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, accentColor));

                            shareIntent = new
                                Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // ringtone
            case 1:
                if (ringtoneAllowed)
                {
				    // The WRITE_SETTINGS grant is obtained first, and the storage permission after
				    // it in setRingtoneWithPermission.
				    if (canWriteSettings())
					    setRingtoneWithPermission(1, position);
				    else
					    requestWriteSettings(1, position);
                }
                return true;

            // notification sound
            case 2:
                if (notificationAllowed)
                {
				    if (canWriteSettings())
					    setRingtoneWithPermission(2, position);
				    else
					    requestWriteSettings(2, position);
                }
                return true;

            // alarm sound
            case 3:
                if (alarmAllowed)
                {
				    if (canWriteSettings())
					    setRingtoneWithPermission(3, position);
				    else
					    requestWriteSettings(3, position);
                }
                return true;

            // play
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();

                return true;

            // pause
            case 16:
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; other rows are ignored.
                    boolean isCurrentTrack =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                    if (isCurrentTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;

            // stop
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                    if (isCurrentTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;

            // clear cached
            case 18:
                boolean doUpdate = false;

                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                    // For the current track playback is also reset before its saved progress is
                    // zeroed. For any other row only the progress is zeroed, and that needs a
                    // bound cache service.
                    if (isCurrentTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        doUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        doUpdate = true;
                    }
                }

                // Redraws the whole list so the row shows its cleared progress.
                if (doUpdate)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // cancel download
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                return true;

            // precache
            case 12:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        // Downloads through the bound cache service when there is one. Otherwise a
                        // DOWNLOAD intent starts the cache service with AUTOPLAY false. Live
                        // streams and non-downloadable items are skipped.
                        if (item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item2.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new
                                Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.mivorio.dev535138.app541766.extra.FROM_URI",
                                    item2.uri);
                                downloadIntent.putExtra(
                                    "com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                return true;

            // download and play
            case 11:
                if (playlist != null)
                {
                    AudioItem item2 =
                        playlist.getItem(position);
                    if (item2 != null)
                    {
                        if (item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            // Builds a PendingIntent that starts AudioService PLAY on this track
                            // once the download has finished. It carries the track index, player
                            // type, playlist id, manager prefix and title, plus a nested
                            // PendingIntent that loads the saved playlist file. Each PendingIntent
                            // takes its own RequestCodes.next() value, so neither replaces the
                            // other or an earlier one.
                            PendingIntent pendingAction = null;
                            int requestCode = RequestCodes.next();

                            {
                                Playlist currentPlaylist = playlist;
                                final String title = item2.title;

                                final Intent action = new
                                    Intent("com.mivorio.dev535138.app541766.audio.action.PLAY",
                                    null, this, AudioService.class);

                                action.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX",
                                    position);
                                action.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE",
                                    3);
                                if (currentPlaylist != null)
                                {
                                    action.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                                }
                                action.putExtra(
                                    "com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio149523_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty())
                                    action.putExtra("com.mivorio.dev535138.app541766.extra.TITLE",
                                        title);

                                final Intent loadingIntent = Radio149523_PlaylistManager.buildLoadIntent(this, "Radio149523_playlist.json");
                                final PendingIntent loadingAction =
                                    PendingIntent.getService(this, RequestCodes.next(),
                                        loadingIntent, 0);
                                action.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                    loadingAction);
                                pendingAction = PendingIntent.getService(this,
                                    requestCode, action, 0);
                            }
                            if (pendingAction != null)
                            {
                                // With a bound cache service the PendingIntent goes straight to
                                // startDownload. Otherwise it travels in a DOWNLOAD intent with
                                // AUTOPLAY true.
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(
                                        item2.uri, false, true, pendingAction);
                                else
                                {
                                    Intent downloadIntent = new
                                    Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra(
                                        "com.mivorio.dev535138.app541766.extra.FROM_URI",
                                        item2.uri);
                                    downloadIntent.putExtra(
                                        "com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                        "com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT",
                                        pendingAction);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            }
                        }
                    }
                }
                return true;

            // delete download
            case 19:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        // Deletes through the bound cache service if there is one, or else by
                        // starting the service with a DELETE intent for the item's URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(item2.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new
                            Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            deleteIntent.putExtra(
                                "com.mivorio.dev535138.app541766.extra.FROM_URI",
                                item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the key "material".
        return sharedUtil.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources()
            .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        // The layout needs to provide the music_controls stub, the recycler and the
        // contentAdLayout that onCreate looks up.
        setContentView(R.layout.audio_main);

    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(
            this);
        setToolbarTitle(R.string.Radio149523_activity_title);

        // The music_controls stub is replaced by radio_controls. NO_ID keeps the inflated root's
        // own id instead of assigning a new one.
        ViewStub st = (ViewStub)findViewById(R.id.music_controls);
        if (st != null)
        {
            st.setLayoutResource(R.layout.radio_controls);
            st.setInflatedId(View.NO_ID);
            if (st.inflate() == null)
            {
                st.setVisibility(View.GONE);
            }
        }

        // A button missing from the layout stays null and just gets no listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppInfo.getAppNameResId(this);
		}

        boolean gettingTrackInfo = false;
        if (state != null)
        {
            // The track info fields are restored here, and onPrepareDialog re-applies them when
            // the managed dialog is shown again.
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The key has to match the one used in onSaveInstanceState.
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");

            // A saved pending item means a lookup was running, which counts as getting track info
            // below.
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // Restores the last title, so the controls show it before any service broadcast
            // arrives.
            statusText = state.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

			progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent args = getIntent();
        boolean autoPlay = false;
        if (args != null)
        {
            // The launch extras are read only on a fresh start (state == null), so recreating the
            // activity does not start the track again.
            autoPlayTrack = state == null ? args.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlay = args.getBooleanExtra("fromNotification", false);
        }
        // Example: fresh launch from a notification gives autoPlayPending false; fresh launch
        // otherwise gives true; a recreated activity gives false.
        autoPlayPending = state == null && !autoPlay;

        // When the manager is already loading, a second load is not started and the broadcast is
        // awaited instead.
        if (!Radio149523_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio149523_track_types, R.array.Radio149523_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86,400,000 ms, one day, is the oldest saved playlist the manager may use. A
                // track info dialog that is open or pending gives 0.
                long maxAgeMillis =
                    (showingTrackInfo || gettingTrackInfo) ?
                    0L : (long)(24 * 60 * 60 * 1000); // 1 day
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built from the resource arrays right here, so the
                // adapter can be set up straight away without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);expander.path = "Radio149523/radio_playlist_541766_535138_149523";
                expander = expander.withResources(this, R.array.Radio149523_track_files, R.array.Radio149523_track_titles, R.array.Radio149523_track_descriptions, R.array.Radio149523_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playbackOrder = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable flag is worked out again, and the refresh action
            // follows it. When the manager is expanding, the spinner is shown until its result
            // arrives.
            if (state == null)
            {
                needRefreshAction = 
                    playlistExpandable = Playlist.isExpandable(this, R.array.Radio149523_track_types, R.array.Radio149523_track_files);
            }
            if (Radio149523_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
		    int rotation = display.getRotation();
		    initialRotationIndex = rotation;
		}
	  
		// -1 makes applyToolbarTheme take its colour from the toolbar theme.
		applyToolbarTheme(-1);

    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same container as in onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the manager's results while registered, which is between onStart and onStop. LOADED
     * adopts the playlist, hands it to the service and saves it. NOT_LOADED falls back to an
     * expand. EXPANDED adopts the playlist and hides the spinner. An ERROR with ERROR_EXPANDING
     * also hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev535138.app541766.Radio149523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Counts as playing when the service has no playlist or holds this one. It is
                // worked out before the field is replaced, so it compares against the old
                // playlist.
                boolean wasPlaying =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF. getPlaylistMode still sees the old playlist at this
                // point, so its order carries over to the new one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaylistMode();
                Playlist newPlaylist = Radio149523_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    updatePlaylistOnService(playlist);
                    setupAdapter();

                    // The freshly loaded playlist is written back at once through savePlaylist.
                    savePlaylist();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkHelper != null)
                                    blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev535138.app541766.Radio149523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev535138.app541766.Radio149523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaylistMode();
                Playlist newPlaylist = Radio149523_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    updatePlaylistOnService(playlist);
                    setupAdapter();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev535138.app541766.Radio149523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev535138.app541766.Radio149523.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra(
                    "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // have.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping its place. If the service's old list does
     * not match and is not the same playlist, the service is left alone. Otherwise the old current
     * index is kept when it still points at the service's current item; if not, the item is looked
     * up in the new list, first as an item and then by URI. The old list's playback state is
     * copied before the new list is set.
     */
    private void updatePlaylistOnService(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null)
            {
                Playlist.prepare();
                if (!oldList.matches(playlist))
                {
                    if (!oldList.isSamePlaylist(newList))
                        return;

                    // Example: the old index is 4 but the service's current item is not item 4.
                    // The item is found at 6 in the new list, so 6 becomes the current index; if
                    // it is not found, pos stays -1 and no index is set.
                    int pos = oldList.getCurrentIndex();
                    if (pos == -1 ||
                            !AudioItem.areSame(oldList.getItem(pos),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            pos = newList.indexOf(current);
                            if (pos == -1)
                            {
                                pos = newList.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            pos = -1;
                        }
                    }
                    if (newList.isValidIndex(pos))
                    {
                        newList.setCurrentIndex(pos);
                    }
                }

                newList.playbackState =
                    audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, and then the new list is set with no
            // index or state carried over.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls to the row stored by savePlayerState and runs any pending auto-play. The auto-play
     * rules are the same as in audioServiceConnection; if the service is not bound yet the flags
     * stay set for the connection.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149523));
        }
        else
        {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Row 0 is used when nothing has been saved.
            int visibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(visibleIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean canContinue =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !canContinue))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean canContinue =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !canContinue))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file for repeat and playback order, separate from the activity-private
     * getPreferences store that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
            "com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved file is young
     * enough, and the receiver then expands.
     */
    private void loadPlaylist(long timeThreshold)
    {
        Intent loadPlaylistIntent =
            new Intent("com.mivorio.dev535138.app541766.Radio149523.PlaylistManager.action.LOAD",
            null, this, Radio149523_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149523_playlist.json");
        loadPlaylistIntent.putExtra(
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", timeThreshold);
        startService(loadPlaylistIntent);
    }

    /**
     * Seeds the manager with a playlist built from path, source, order, repeat and id alone, then
     * starts EXPAND with the resource array ids and asks for a save afterwards. The spinner stays
     * until EXPANDED or an ERROR arrives.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylistIntent =
            new Intent("com.mivorio.dev535138.app541766.Radio149523.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio149523_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149523/radio_playlist_541766_535138_149523";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist currentPlaylist = expander.build();
        Radio149523_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        expandPlaylistIntent.putExtra(
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149523_track_files);
        expandPlaylistIntent.putExtra(
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149523_track_titles);
        expandPlaylistIntent.putExtra(
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149523_track_descriptions);
        expandPlaylistIntent.putExtra(
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149523_track_types);
        expandPlaylistIntent.putExtra(
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149523_playlist.json");
        expandPlaylistIntent.putExtra(
            "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);
        showRefreshSpinner();
    }

    private Playlist.PlaybackOrder getPlaylistMode()
    {
        // No order is configured, so the playlist's or the service's order applies.
        Playlist.PlaybackOrder order = null;
        // With neither a playlist nor a service, SEQUENTIAL is the order used.
        if (order == null)
        {
            if (playlist != null)
                return playlist.playbackOrder;
            else if (audioService != null)
                return audioService.getPlaybackOrder();
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Stores the first fully visible row, with -1 stored as 0, and when there is a playlist its
     * playback state name and current index. commit() writes synchronously, so the values are on
     * disk before onPause returns.
     */
    private void savePlayerState()
    {
        if (layoutManager != null)
        {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == -1)
                visibleIndex = 0;
            SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", visibleIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores it under REPEAT_MODE. The toast
     * appears only for non-empty text, so menu callers pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
        String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The service's playlist is updated too, since it may be a different object from this one. The
     * order is stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order,
        String toastText)
    {
        if (playlist != null)
            playlist.playbackOrder = order;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.playbackOrder = order;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Moves the playlist's current index, then asks the service to play that index. The item is
     * read through the adapter, so recyclerView must already have one for playback to start.
     * Without a bound service only the index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(position);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Makes updatePlaybackUi() refresh the track title.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Clears the task state at once, then posts the dialog switch: the progress dialog is removed,
     * the fields are filled, the scroll position is reset and dialog 2 is shown. Posting puts the
     * dialog work on the handler's thread.
     */
    void showTrackInfo(final AudioItem item,
        final ShoutcastInfo info)
    {
        currentTask = null;
        pendingItem = null;
		
        if (handler != null)
        {
            handler.post(new Runnable()
			{
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }

    }

    /**
     * With stream info, the title gets two line breaks and the current song, and the stream
     * section lists online status, listeners, peak, maximum and bitrate. Without it, only the item
     * title is used and the stream section stays empty, so it is hidden. Artist, album and year
     * are always emptied here, so their sections are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String trackData = "";
        if (info != null && info != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            String title = item.title;

            if (info.getSongTitle().length() > 0)
            {
                // Example: title "Morning" and song "Tune" give "Morning", two line separators,
                // then "Tune".
                title = title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            trackInfoTitle = title;

            String connected;
            // A status of 0 reads as offline and any other value as online.
            if (info.status != 0)
                connected = getString(R.string.metadata_status_online);
            else
                connected = getString(R.string.metadata_status_offline);

            trackData = connected + lineSeparator +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners,    info.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners,     info.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate,           info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = trackData;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // track info
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                    R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                        int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).b();

            // getting track info
            case 3:
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        // track info
        case 2:
            // Skipped while the dialog is not meant to be open or its view has not been inflated.
            if (!showingTrackInfo || trackInfoView == null)
                break;

            TextView titleText = (TextView)trackInfoView.findViewById(
                R.id.title_text);
            // An empty or missing title is shown as the track_has_no_title text.
            if (titleText != null)
                titleText.setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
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

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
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

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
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

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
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

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll happens after the layout pass, when the
                        // description's height is known; an earlier scrollTo would be limited to
                        // the old content size.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
            break;

        // getting track info
        case 3:
            final AudioItem item = pendingItem;
            // With nothing to look up, the progress dialog is removed by a posted action instead
            // of while it is being prepared.
            if (item == null)
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            // Live streams are queried over the network by StreamInfoTask unless their URI equals
            // lastBadHtml. In that case the dialog opens at once with empty stream info.
            if (item.type.isLiveStream())
            {
                if (isHtmlChanged(item.uri))
                {
                    pendingItem = item;
                    StreamInfoTask.DownloadListener2 listener = new Radio149523TrackInfoListener(this, item);

                    StreamInfoTask task = new StreamInfoTask(listener);
                    currentTask = task;
                    task.execute(new String[]{item.uri});
                }
                else
                {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            }
            else
            {
                pendingItem = item;
                TrackInfoCallback listener = new Radio149523TrackInfoReady(this, item);

                // Assets open through getAssets().openFd with the playlist folder as a prefix.
                // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3". An empty or null
                // folder leaves the URI as it is.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try
                    {
                        String pathItem = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder))
                            pathItem = audioFolder + "/" + pathItem;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(pathItem)});
                    }
                    catch (IOException e)
                    {
                        // A failed open clears the lookup state and still opens the dialog,
                        // showing the item's title and description.
                        e.printStackTrace();

                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The dialog opens anyway with the item's title and description.
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Other items go to RemoteInfoTask with their URI, and the same listener
                    // receives the result.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    currentTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            {
                // The list position is stored before expanding, so setupAdapter can scroll back to
                // it once the new playlist arrives.
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);

            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.share:
            {
                String nowPlaying = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // and adds the URI for a remote item. Otherwise the playlist's current item is
                // used, and the app name when both are empty.
                if (audioService != null && audioService.hasTrack())
                {
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null &&
                        playingTitle.length() > 0 &&
                        !playingTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to,
                            playingTitle);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to,
                        AppInfo.getAppName(this, accentColor));

                Intent shareIntent = new
                    Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
            }
            handled = true;
            break;

        case R.id.repeat_mode_off:
            // The repeat items count as handled only when a playlist exists; without one they fall
            // through to super.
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
            if (audioService != null)
            {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        switch (id)
        {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                if (!isPlayingCurrentPlaylist())
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Intent prevIntent = new Intent(
                        audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                break;

            case R.id.next:
                if (!isPlayingCurrentPlaylist())
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other order becomes
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // The playlist's repeat mode decides the next one.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS to OFF. With no playlist the current
                // mode is taken as OFF, so ONE_TRACK is applied to the service and stored.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
                break;

            default:
                break;
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text == null || text.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequestCode = -1;
        pendingPermType = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);

    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor)
    {
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null)
			{
			    controlsView.setBackgroundColor(toolbarColor);
		  	}
		}

		applyToolbarTheme(themeColor);
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermRequestCode != -1 && pendingPermType != -1)
                    setRingtoneWithPermission(pendingPermRequestCode, pendingPermType);
            }
            else
            {
                pendingPermRequestCode = -1;
                pendingPermType = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the list position and the playback state every time the activity leaves the
        // foreground.
        savePlayerState();
        configChanging = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio149523_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set whenever the activity retains state across a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                "com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new
                AudioServiceReceiver();
			if (audioServiceReceiver != null)
	            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new
                SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
	            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev535138.app541766.Radio149523.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149523.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new
                PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
	            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio149523_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (prepareTask != null)
        {
            prepareTask.cancel(true);
            prepareTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // A null title view makes the next updatePlaybackUi fetch and refresh the title; the seek
        // bar is looked up again when needed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        // The info lookup is cancelled and the blinking stopped before the service reference is
        // dropped.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    private void applyToolbarTheme(int newSwatch)
    {
        if (newSwatch == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                newSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarThemeColor = newSwatch;
            }
        }
        else
        {
            toolbarThemeColor = newSwatch;
        }

        toolbarTint = toolbarThemeColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this,
            R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            toolbarTint = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarThemeColor);
        }

        ImageView icon = null;
        TextView text = null;

        icon = (ImageView)findViewById(
            R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(
            R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(
            R.id.track_title);
        if (text != null)
        {
            text.setTextColor(toolbarThemeColor);
        }

        text = (TextView)findViewById(
            R.id.time_current);
        if (text != null)
        {
            text.setTextColor(toolbarThemeColor);
        }

        icon = (ImageView)findViewById(
            R.id.stop);
        if (icon != null)
        {
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private boolean isHtmlChanged(String currentHtml)
    {
        if (currentHtml != null && !currentHtml.equals(lastBadHtml))
            return true;
        return false;
    }

    /**
     * Each receiver field is null while unregistered; onStart and onStop rely on that.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Assigned in onCreate, before onStart first uses it to register receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The last title passed to setTrackTitle, kept even when the title view is missing and saved
     * across recreation.
     */
    private String statusText;

    /**
     * Updates the controls from AudioService broadcasts, and ignores them all while the service is
     * not playing this playlist. After any state change the whole list is redrawn, so row markers
     * follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(intent.getStringExtra(
                        "com.mivorio.dev535138.app541766.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE",
                    0);

                switch (state)
                {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;

                    // Stopping resets the seek bar and the time, stops the blinking with the time
                    // left visible, and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button straight
                    // away, before the Playing state arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION extra defaults to 0, which shows as the start of the track.
                if (seekBar != null)
                {
                    int position =
                        intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position =
                        intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                    "com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, a title other than no_track is
                // blanked. Example: state Stopped and statusText "Song" give "".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action))
            {
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of the SetRingtoneService that
     * setRingtone starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Neither result needs handling here.
            if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: playing true while the service holds another playlist gives false here, so play
        // is shown and pause hidden.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTimeText(String timeText)
    {
        // The view is looked up on first use; if the layout has no time view the text is dropped.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // Recorded before the view check, so a saved and restored title survives even when the
        // view is missing.
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

}
