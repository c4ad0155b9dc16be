/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView, plays them through a bound
 * AudioService and tracks download state through a bound AudioCacheService, both bound in onStart
 * and released in onStop. The playlist is either built at once from resource arrays or, when those
 * arrays are expandable, loaded or expanded by the Radio149556_PlaylistManager service, whose
 * results come back through a local broadcast receiver and are handed to the audio service by
 * syncServicePlaylist. A second receiver turns playback broadcasts into button, title, seek bar
 * and time updates, and progressRunnable polls the position once a second while playing. Context
 * menu actions cover track info dialogs fed by background tasks, sharing, downloads, and setting
 * ringtone, notification or alarm sounds behind a two-step permission flow that keeps its request
 * in pendingType and pendingIndex.
 */
package com.mivorio.dev535138.app541766;

import android.Manifest.permission;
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

import com.mivorio.dev535138.app541766.AudioService.PlaybackState;
import com.mivorio.dev535138.app541766.CacheItem.CacheState;
import com.mivorio.dev535138.app541766.Playlist.AdvanceReason;
import com.mivorio.dev535138.app541766.Playlist.PlaybackOrder;
import com.mivorio.dev535138.app541766.Playlist.PlaylistSource;
import com.mivorio.dev535138.app541766.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back into.
 */
public class Radio149556 
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean debugMode = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Stays -1 until onCreate resolves it through AppInfo.getAppNameResId; the share actions use
	 * it for the app-name fallback text.
	 */
	int appId;
	private int toolbarColor;
	/**
	 * Holds the last text passed to setTrackTitle, even when the title view could not be found, so
	 * it can be saved under "StatusText" and restored in onCreate. The Stopped handling compares
	 * it with the no_track string.
	 */
	private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so nearly every
     * use is guarded by a null check.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop; its result decides
	 * whether the list is redrawn.
	 */
	private TrackCacheSyncTask syncTask;
	/**
	 * Remember a sound request while permission dialogs are open. Type 1, 2 and 3 map to ringtone,
	 * notification and alarm in setSoundWithPermission; -1 in either field means nothing is
	 * pending.
	 */
	private int pendingType, pendingIndex;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and replayed
	 * by onPrepareDialog so the description keeps its place across recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
	 * saved and restored with the instance state; an empty or null value hides that section.
	 */
	String trackInfoTitle, trackInfoAlbum;
	String trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched. A non-null value means the progress dialog 3 is in
	 * flight; it is saved as "GettingTrackInfo", and after recreation it makes onCreate treat the
	 * info dialog as showing.
	 */
	AudioItem pendingTrackItem;
	/**
	 * isNewHtml compares a live-stream uri with this value; when they are equal the stream info
	 * download is skipped and empty info is shown instead. Restored from the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * The running info task; dialog 3's cancel listener and onDestroy cancel it with interruption
	 * allowed and drop the reference.
	 */
	TrackInfoTask trackInfoTask;
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; the first connect or
     * adapter refresh that sees it clears it, so playback of track 0 is attempted at most once.
     */
    private boolean playFirstOnConnect;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry; null until onCreateOptionsMenu finds it, which is why
     * startRefreshing has to defer.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should run once the menu exists; saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether the refresh entry is kept in the options menu; set when the playlist is expandable.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog 2 is up; cleared by its click and cancel listeners.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance is reused by showToast, so each new message updates the same toast.
     */
    private Toast toast;
    private int primaryColor;
    private int accentColor;
    private boolean serviceBound, serviceBinding,
    	ringtoneEnabled, notificationEnabled, alarmEnabled, shareTrackEnabled, shareMenuEnabled;
    private TextView timeCurrent;
	private SeekBar seekBar;
    private TextView trackTitle;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Alternates on each blink tick so the time label is shown and hidden on consecutive ticks.
     */
    private boolean timeBlink;
    private BlinkTimer blinkTimer;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by the service connection or by refreshAdapter.
     */
    private int autoPlayTrack;
    /**
     * Created in the instance initializer, so it posts to the looper of the thread that constructs
     * the activity, the main thread.
     */
    private final Handler handler;
    private int displayRotation;

    {
        // Instance initializer: runs before any lifecycle callback, so the -1 markers, default
        // flags, timer and handler exist before onCreate reads them.
        appId = -1;
        pendingType = -1;
        pendingIndex = -1;
        toast = null;
        primaryColor = -536870913;
        accentColor = -536870913;
        serviceBound = serviceBinding = ringtoneEnabled = notificationEnabled = alarmEnabled = false;
        shareTrackEnabled = shareMenuEnabled = true;
        timeBlink = false;
        // Each tick flips the time label between visible and invisible; it does nothing before
        // timeCurrent has been looked up by setTimeText.
        blinkTimer = new BlinkTimer(new Runnable() {
        	public void run() {
        		if (timeCurrent != null) {
	        		timeCurrent.setVisibility(timeBlink ? View.VISIBLE : View.INVISIBLE);
					timeBlink = ! timeBlink;
        		}
        	}
        });
        handler = new Handler();
        autoPlayTrack = -1;
        displayRotation = -1;
    }

    /**
     * Returns "radio_event", the lowercased literal with the suffix appended.
     */
    private static String eventPrefix()
    {
    	return "Radio".toLowerCase() + "_event";
    }
    
	
    /**
     * Connection for AudioService, bound in onStart or playTrack; it shares the activity's
     * playlist with the service and may start automatic playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The service comes from a reference held by the binder, so it is null-checked below
			// before use.
			audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
        	// Refreshes the title, time and buttons first; this returns early unless the service
        	// already holds this playlist.
        	updatePlaybackUi();
			// A service found paused on this playlist restarts the blinking time display, matching
			// what a Paused broadcast would do.
			if (audioService != null &&
				isPlayingThisPlaylist() &&
				audioService.getPlaybackState() == PlaybackState.Paused) {
			    // Start blinking the time display while paused
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				// Share the playlist with the service
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives the activity's playlist, so its buttons act on this
				// list.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// autoPlayTrack from the launch intent wins over playFirstOnConnect. Both are
				// cleared here so a later reconnect does not start playback again. As in
				// refreshAdapter, playback starts only when the service is stopped, or is paused on a
				// different playlist.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! samePlaylist);
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					playFirstOnConnect = false;
				}
			}
		}
		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Connection for AudioCacheService: once bound, it sets the active cache file, asks for the
	 * stored cache data to load, then starts a TrackCacheSyncTask to reconcile the list with the
	 * cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149556_cache.dat");
            syncTask = new TrackCacheSyncTask();
            // The task reads the activity's fields through this reference, so it has to be set
            // before execute.
            syncTask.radio = Radio149556.this;
            syncTask.execute();
        }

        // Clears playlistLoadTask together with the bound flag.
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoadTask = null;
        }
	};
	
	/**
	 * Polls the service position and shows it in the seek bar and time label; it reposts itself
	 * every 1000 ms only while the service reports playing, so the loop ends on its own when
	 * playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 is shown as "0:00" rather than formatted.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					// Without a seek bar only the time label is updated and the loop is reposted
					// on that label.
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrent.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Wires up the controls and list, restores dialog and refresh state, chooses how the playlist
	 * is obtained, and applies theme colors.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio149556_activity_title);

		// Inflates the radio controls layout into the stub; if inflation yields no view the stub
		// is hidden.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID keeps the id that the inflated layout declares.
			musicControlsStub.setInflatedId(-1);
			View controlsView = musicControlsStub.inflate();
			if (controlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up once and reused; setStatusBarsFor repeats the same lazy lookup.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appId == -1) {
		    appId = AppInfo.getAppNameResId(this);
		}
		boolean showingInfo = false;
		// Restores the info-dialog fields, title, refresh flags and expandability saved in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
		    showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); 
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    // A saved pending item means the progress dialog was up, so the info dialog counts as
		    // showing for the load below.
		    if (pendingTrackItem != null) {
		    	showingInfo = true;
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
		    refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		boolean fromNotification = false;
		if (startIntent != null) {
			// The autoplay index is read only on a fresh start, so recreating after rotation does
			// not start the track again.
			autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification  = startIntent.getBooleanExtra("fromNotification", false);
		}
		// For example, a first launch from a launcher gives true, while a launch with
		// "fromNotification" true or any recreation gives false.
		playFirstOnConnect = savedInstanceState == null && ! fromNotification;
		// When the manager is idle, an expandable list is loaded asynchronously; otherwise it is
		// built at once from the resource arrays.
		if (! Radio149556_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(this, R.array.Radio149556_track_types, R.array.Radio149556_track_files);
		    if (playlistExpandable) {
				needsRefresh = true;
				// 86400000 ms is 24 hours; a showing info dialog passes zero instead.
				long maxAge = 86400000L;
				if (showingTrackInfo || showingInfo) {
				    maxAge = 0L;
				}
				requestPlaylistLoad(maxAge);
		    } else {
				// Get the playlist immediately
		    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		        builder.path = "Radio149556/radio_playlist_541766_535138_149556";
		        builder = builder.withResources(this,
					R.array.Radio149556_track_files,
					R.array.Radio149556_track_titles,
					R.array.Radio149556_track_descriptions,
					R.array.Radio149556_track_types);
		        builder.source = PlaylistSource.AUTOMATIC;
		        builder.playbackOrder = getPlaybackOrder();
				builder.repeatMode = RepeatMode.OFF;
		        builder.id = getClass().getName();
				Playlist newList = builder.build();
		        playlist = newList;
		        // With the playlist built synchronously, the adapter can be attached and autoplay
		        // handled right away.
		        refreshAdapter();
		    }
		} else {
		    // The manager is already busy, so no new request is sent; on a fresh start only the
		    // expandability and refresh-menu flags are computed.
		    if (savedInstanceState == null) {
				// Only find out whether the playlist is expandable
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio149556_track_types, R.array.Radio149556_track_files);
				needsRefresh = playlistExpandable;
		    }
		    // The menu does not exist yet during onCreate, so this only sets refreshPending and
		    // onCreateOptionsMenu starts the spinner later.
		    if (Radio149556_PlaylistManager.isExpanding(this)) {
		    	startRefreshing();
		    }
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// Records the display rotation at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no swatch yet, so applyToolbarColor takes its colors from the toolbar theme.
		applyToolbarColor(-1);
	}

    /**
     * Starts a track by index through the service. The playlist's current index moves first, even
     * when the method then returns because the adapter has no item at that index or no service is
     * bound.
     */
    private void playTrack(int index)
    {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = null;
    	if (adapter != null) {
    		item = (AudioItem)adapter.getItem(index);
    	}
    	if (item == null || audioService == null) {
    		return;
    	}
    	
		// The service is always handed this activity's playlist before the play intent, so the
		// index refers to this list.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
		startService(playIntent);
		// Dropping the cached title view makes updatePlaybackUi fetch the service's now-playing
		// text and look the view up again.
		trackTitle = null;
		// When not yet bound, it binds with the same intent; onServiceConnected then refreshes the
		// UI.
		if (! serviceBound) {
			serviceBinding = true;
	        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

    /**
     * Refreshes title, time and play/pause buttons from the service, but only while the service
     * holds this playlist.
     */
    private void updatePlaybackUi()
    {
		if (audioService == null || ! isPlayingThisPlaylist()) {
			return;
		}
		
    	if (audioService.hasTrack()) {
			// The title is only set when no title view is cached, which playTrack and onStop
			// arrange by clearing it.
			if (trackTitle == null) {
		    	setTrackTitle(audioService.getNowPlayingText());
			}
			int pos = audioService.getPosition();
			if (pos != -1) {
				setTimeText(TimeFormatter.format(pos));
			} else {
				setTimeText("0:00");
			}
			// While playing, the position poll is started after 1000 ms.
			if (audioService.isPlaying()) {
				if (timeCurrent != null) {
					timeCurrent.postDelayed(progressRunnable, 1000L);
				}
			}
		} else {
			setTimeText("0:00");
		}
		setStatusBarsFor(audioService.isPlaying());
    }

	/**
	 * Row clicks with a negative index are ignored.
	 */
	public final void onItemClick(int index)
    {
        if (index < 0) return;
        
        playTrack(index);

        eventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry uses the group id for the action and the row index for the
     * item id; onContextItemSelected reads both back.
     */
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
    	AudioItem item = null;
    	
    	if (playlist == null || ! playlist.isValidIndex(index)) {
    		return;
    	}
    	item = playlist.getItem(index);
    	// The track info entry is added only for a row with an item; otherwise the header uses a
    	// generic title.
    	if (item != null) {
    		menu.setHeaderTitle(item.title);
    		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    	} else {
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    	}
    	
    	// The ringtone entry also needs a phone radio, as reported by hasTelephony.
    	if (ringtoneEnabled && hasTelephony()) {
    		menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    	}
    	if (notificationEnabled) {
    		menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    	}
    	if (alarmEnabled) {
    		menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    	}
    	if (shareTrackEnabled) {
    		menu.add(4, index, 0, R.string.audio_context_menu_share);
    	}
    	
    }
    
	protected String getActivityTitleForAnalytics()
	{
		return "" + getString(R.string.Radio149556_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	protected boolean getHandleCustomWindowColor() {
	    return false;
	}
	
	public String[] getParentClassNamesArray()
	{
    	return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Request code 50 is the one requestWriteSettings uses when it opens the system write-settings
	 * screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) {
			// Permission is checked again because the result code does not say whether the user
			// enabled it; when enabled, the pending request moves on to the storage-permission
			// step, otherwise it is dropped.
			if (canWriteSettings()) {
				// Set the pending ringtone
				if (pendingType != -1 && pendingIndex != -1) {
					setSoundWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onBackPressed()
	{
        
		super.onBackPressed();
	} 
	
	/**
	 * Handles the transport and mode buttons; play, pause and stop act only when the service is
	 * bound.
	 */
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes from the playlist's current index, or from index 0 when there is no
				// playlist.
				playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
				startService(playIntent);

		        eventPrefix();
		        getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing another list or is unbound, previous and next only move
			// this list's cursor and redraw the rows.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		            adapter.notifyDataSetChanged();
		        }
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		            adapter.notifyDataSetChanged();
		        }
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, saving the choice and showing a
			// toast.
			if (getPlaybackOrder() == PlaybackOrder.SEQUENTIAL) {
				setPlaybackOrder(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaybackOrder(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
			// mode counts as OFF, so the first tap selects ONE_TRACK.
			RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (mode) {
				case ALL_TRACKS:
				    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
			}
		}
	}

    /**
     * Carries out a row menu action. The item id is the row index set in onCreateContextMenu, and
     * -1 goes to the superclass.
     */
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        if (index == -1) {
        	return super.onContextItemSelected(menuItem);
        }

        AudioItem item = null;
        
        // Determine what kind of operation to perform
        Intent intent = null;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
        	// Only records the item and shows progress dialog 3; onPrepareDialog for id 3 starts
        	// the fetch.
        	case 6: // Show Track Info
        		if (playlist != null) {
        			item = playlist.getItem(index);
        			if (item != null) {
        				item.type.isLiveStream();
        				pendingTrackItem = item;
        				showDialog(3); // Show track info dialog
        			}
        		}
        		return true;
        	// Sound actions 1 to 3 go on to the storage-permission step when system settings are
        	// writable, and otherwise first ask the user to allow writing them.
        	case 1: // Ringtone
        		if (ringtoneEnabled) {
		            if (canWriteSettings()) {
		            	setSoundWithPermission(1, index);
			            return true;
				    } else {
				    	requestWriteSettings(1, index);
				    	return true;
				    }
        		}
        		break;
        	case 2: // Notification sound
        		if (notificationEnabled) {
		            if (canWriteSettings()) {
		            	setSoundWithPermission(2, index);
			            return true;
				    } else {
				    	requestWriteSettings(2, index);
				    	return true;
				    }
        		}
        		break;
        	case 3: // Alarm sound
        		if (alarmEnabled) {
		            if (canWriteSettings()) {
		            	setSoundWithPermission(3, index);
					    return true;
				    } else {
				    	requestWriteSettings(3, index);
				    	return true;
				    }
        		}
        		break;
        	// The share text comes from describeItem; if that is empty the app-name message is
        	// used.
        	case 4: // Share
        		if (shareTrackEnabled) {
        			if (playlist != null) {
	        			item = playlist.getItem(index);
	        			if (item != null) {
	        				String what = describeItem(item);
	        				if (what.length() == 0) {
	        				    what = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
	        				}
	            			intent = new Intent(Intent.ACTION_SEND);
	            			intent.setType("text/plain");
	            			intent.putExtra(Intent.EXTRA_TEXT, what);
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
        	// Download then play: builds a pending play intent with the index, player type,
        	// playlist id, manager prefix and title, plus a nested pending load intent for the
        	// playlist file, and hands it to the cache download.
        	case 11: // Download and play
        		if (playlist != null) {
        			item = playlist.getItem(index);
        			if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
        				// Both pending intents get their request codes from RequestCodes.next().
        				int requestCode = RequestCodes.next();
        				Playlist currentList = playlist;
        				String title = item.title;
        				Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
        				playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
        				playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
        				if (currentList != null) {
        					playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", currentList.id);
        				}
        				playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149556_PlaylistManager.getActionPrefix());
        				if (title != null && ! title.isEmpty()) {
        					playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
        				}
        				Intent loadIntent = Radio149556_PlaylistManager.createLoadIntent(this, "Radio149556_playlist.json");
        				playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
        					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        				PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
        				if (playPendingIntent != null) {
        					// A bound cache service starts the download directly; otherwise the
        					// same request goes to AudioCacheService as a DOWNLOAD intent with
        					// autoplay on.
        					if (audioCacheService != null) {
        						audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
        					} else {
        						Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
        							null, getApplicationContext(), AudioCacheService.class);
        						downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", item.uri);
        						downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
        						downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", playPendingIntent);
        						startService(downloadIntent);
        					}
        					eventPrefix();
        					getActivityTitleForAnalytics();
        					return true;
        				}
        				// Reached only when no pending intent could be created.
        				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        				return true;
        			}
        		}
        		break;
        	// Plain download: same two paths as above, with AUTOPLAY false and no pending play
        	// intent.
        	case 12: // Download
        		if (playlist != null) {
        			item = playlist.getItem(index);
        			if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
        				if (audioCacheService != null) {
        					audioCacheService.download(item.uri);
        					return true;
        				}
        				Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
        					null, getApplicationContext(), AudioCacheService.class);
        				downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", item.uri);
        				downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
        				startService(downloadIntent);
        				return true;
        			}
        		}
        		break;
        	// Cancelling needs the bound cache service; without it the action does nothing.
        	case 13: // Cancel download
        		if (playlist != null && audioCacheService != null) {
        			item = playlist.getItem(index);
        			if (item != null) {
        				audioCacheService.cancelDownload(item.uri);
        				return true;
        			}
        		}
        		break;
        	case 14:
        	case 15: // Play
        		playTrack(index);
        		eventPrefix();
        		getActivityTitleForAnalytics();
        		return true;
        	// Pause and stop apply only when this row is the current track of the playlist the
        	// service holds.
        	case 16: // Pause
        		if (audioService != null && playlist != null
        			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        			audioService.playerType = 3;
        			audioService.setAutoPlay(false);
        			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        			startService(pauseIntent);
        			return true;
        		}
        		break;
        	case 17: // Stop
        		if (audioService != null && playlist != null
        			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        			audioService.playerType = 3;
        			audioService.setAutoPlay(false);
        			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        			startService(stopIntent);
        			return true;
        		}
        		break;
        	// Resetting the current track also rewinds the service; any other row only has its
        	// cached progress set to 0, which needs the cache service.
        	case 18: // Reset position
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
        					return true;
        				}
        			}
        		}
        		break;
        	case 19: // Delete
        		if (playlist != null) {
        			item = playlist.getItem(index);
        			if (item != null) {
        				if (audioCacheService != null) {
        					audioCacheService.deleteCached(item.uri);
        					return true;
        				}
        				Intent deleteIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
        					null, getApplicationContext(), AudioCacheService.class);
        				deleteIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", item.uri);
        				startService(deleteIntent);
        				return true;
        			}
        		}
        		break;
        	default:
        		return super.onContextItemSelected(menuItem);
        }

        // Every break lands here, so a recognised group consumes the selection even when its
        // conditions were not met.
        return true;
    }
    
	/**
	 * Dialog 2 is the track info view and dialog 3 the progress dialog shown while info loads;
	 * both are filled in onPrepareDialog.
	 */
	protected Dialog onCreateDialog(int id)
	{
	    switch (id) {
	    	case 2:
	    		// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
	    		// its fields and scroll position.
	    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.a()
				.a(trackInfoView)
				.a(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Radio149556.this.showingTrackInfo = false;
					}
				})
				.a(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Radio149556.this.showingTrackInfo = false;
					}
				})
				.b();
	    		return dialog;
			case 3:
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				// Cancelling stops the fetch, forgets the item and removes dialog 3 so a fresh one
				// is created next time; with no task running, cancel leaves the state alone.
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							Radio149556.this.removeDialog(3);
						}
					}
				});
				return progDialog;
	    }
		return super.onCreateDialog(id);
	}

	/**
	 * Keeps or removes the share and refresh entries based on flags set earlier.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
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
		// Once the refresh entry exists, a spinner requested earlier by startRefreshing can start,
		// which also clears refreshPending.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Load ads into the space reserved in the content layout
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}
	
	/**
	 * Cancels the info task and the blink timer and drops the service reference before the
	 * superclass tears down.
	 */
	protected void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Handles the options menu; entries not marked handled go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		RepeatMode repeatMode;
		PlaybackOrder playbackOrder;
		switch (item.getItemId()) {
			case R.id.share:
				String trackName = "";
				// With a track loaded, the share text comes from the service's now-playing text
				// unless it is empty or the no_track string; a remote current item adds its uri
				// after a space.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// Remote items also share their uri after the title.
					if (currentItem != null && currentItem.isRemote()) {
						if (trackName.length() > 0) {
							trackName += " ";
						}
						trackName += currentItem.uri;
					}
				} else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						trackName = describeItem(playlist.getCurrentItem());
					}
				}
				// Either path that produced nothing falls back to the app-name message.
				if (trackName.length() == 0) {
					trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}
    			Intent shareIntent = new Intent(Intent.ACTION_SEND);
    			shareIntent.setType("text/plain");
    			shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
    			startActivity(shareIntent);
    			handled = true;
    			break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
		        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the scroll position first, then asks the manager to expand the playlist again
			// and starts the spinner.
			case R.id.refresh:
                savePreferences();
                expandPlaylist();

				eventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle entries leave handled false, so the superclass also receives them and
			// its answer is returned.
			case R.id.shuffle_mode_on:
				playbackOrder = PlaybackOrder.SHUFFLE;
				setPlaybackOrder(playbackOrder, null); 
				break;
			case R.id.shuffle_mode_off:
				playbackOrder = PlaybackOrder.SEQUENTIAL;
				setPlaybackOrder(playbackOrder, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
		}
		if (! handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * Saves the list position and playlist state each time the activity leaves the foreground.
	 */
	protected void onPause()
	{
        super.onPause();
        savePreferences();
        retaining = false;
	}
	
	/**
	 * For dialog 2, copies the trackInfo fields into the view and hides each heading, line and
	 * text whose value is empty. For dialog 3, starts the background fetch for pendingTrackItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
			    TextView dialogText = (TextView)trackInfoView.findViewById(R.id.title_text);
			    if (dialogText != null) {
					String text;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					    text = trackInfoTitle;
					} else {
						text = getString(R.string.track_has_no_title);
					}
					dialogText.setText(text);
			    }
			    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			    View artistLine = trackInfoView.findViewById(R.id.artist_line);
			    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
			    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
			    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
			    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						// The scroll is posted so it runs after the new text has been laid out;
						// trackInfoScrollY is 0 for freshly loaded info.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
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
			AudioItem item = pendingTrackItem;
			if (item != null) {
			    // Live streams use StreamInfoTask unless their uri equals lastBadHtml, which shows
			    // empty info at once.
			    if (item.type.isLiveStream()) {
			    	if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
			    		StreamInfoTask.DownloadListener2 callback = new Radio149556$15(this, item);
			    		StreamInfoTask infoTask = new StreamInfoTask(callback);
			    		trackInfoTask = infoTask;
			    		infoTask.execute(item.uri);
			    	} else {
			    		showTrackInfo(item, ShoutcastInfo.empty());
			    	}
			    } else {
					pendingTrackItem = item;
			    	TrackInfoCallback callback = new Radio149556$16(this, item);
			    	// Assets are opened from the app's assets with the playlist folder prefixed;
			    	// for example, folder "music" and uri "a.mp3" open "music/a.mp3". An empty or
			    	// null folder uses the uri alone.
			    	if (item.isAsset()) {
			    		AssetInfoTask infoTask = new AssetInfoTask(callback);
			    		trackInfoTask = infoTask;
				    	try {
				    		String assetName = item.uri;
				    		String assetFolder = playlist != null ? playlist.folder : null;
				    		if (assetFolder != null && ! "".equals(assetFolder)) {
				    			assetName = assetFolder + '/' + assetName;
				    		}
				    		AssetFileDescriptor assetFd = getAssets().openFd(assetName);
				    		infoTask.execute(assetFd);
				    	} catch (IOException e) {
				    		e.printStackTrace();
				    		trackInfoTask = null;
				    		pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio149556$17(this, item));
							}
				    	}
			    	} else {
			    		// Any other item is fetched by RemoteInfoTask from its uri.
			    		RemoteInfoTask infoTask = new RemoteInfoTask(callback);
			    		trackInfoTask = infoTask;
			    		infoTask.execute(item.uri);
			    	}
			    }
			} else {
				// Without a pending item, the error runnable is posted.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending sound type 1 to 3 chosen in setSoundWithPermission; a
	 * granted result sets that sound for pendingIndex.
	 */
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1: // Ringtone
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
		        }
		        break;
			case 2: // Notification sound
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
			case 3: // Alarm sound
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
		        }
		        break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared for every result, granted or not, including codes passed
		// to the superclass.
		pendingType = -1;
		pendingIndex = -1;
	}
	
	/**
	 * An expandable list rereads the manager status: an EXPANDED status expands again, a SAVED
	 * status reloads the file with a 24-hour maximum age.
	 */
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio149556_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
	}

    protected void onResume()
	{
		super.onResume();
	}
    
	/**
	 * Marks the activity as being retained across a configuration change; onPause clears the flag.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Stores every field that onCreate restores, under the same keys.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog shows; otherwise the key is absent
		// and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
	    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }
	
	/**
	 * Binds both services, registers the three local receivers and refreshes the playback UI.
	 */
	protected void onStart()
	{
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while one started here or in playTrack is still in
        // flight; onStop resets it.
        if (! serviceBound && ! serviceBinding) {
        	serviceBinding = true;
	        Intent startIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
	        startIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
	        bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
	        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so start/stop pairs never register twice.
        if (audioReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
	        intentFilter.addCategory("android.intent.category.DEFAULT");
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	            broadcastManager.registerReceiver(audioReceiver, intentFilter);
	        }
        }
        if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
	        }
		}
	    if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
	        }
	    }
	    updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
	 * both services and unregisters the receivers.
	 */
	protected void onStop()
	{
		super.onStop();
        if (playlistExpandable) {
			if (! Radio149556_PlaylistManager.isSavingOrExpanding(this)) {
		        saveList();
			}
        }
        if (syncTask != null) {
        	syncTask.cancel(true);
        	syncTask = null;
        }
        if (serviceBound) {
        	unbindService(audioConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }
        if (cacheBound) {
        	unbindService(cacheConnection);
        	cacheBound = false;
        }
        if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        trackTitle = null;
        seekBar = null;
        // Stops the spinner and clears refreshPending.
        stopRefreshing();
		
	}

    /**
     * A primaryColor of -1 leaves the controls background alone; the action color is always passed
     * on to applyToolbarColor.
     */
    protected void onToolbarSwatchReady(int primaryColor, int actionColor) {
    	if (primaryColor != -1) {
    		toolbarColor = primaryColor;
    		LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
           	if (controlsView != null) {
           		controlsView.setBackgroundColor(toolbarColor);
           	}
    	}
    	applyToolbarColor(actionColor);
    }

    protected void onUserLeaveHint()
    {
    	// Intentionally does nothing
    }
    
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
    
    /**
     * Builds the "listening to" text for an item. A missing title uses the uri; otherwise artist,
     * album and year are appended in parentheses, for example title "Song", no artist, album "LP",
     * year "1999" gives "Song (LP, 1999)". Remote items add their uri after a space.
     */
    private String describeItem(AudioItem item)
    {
    	String what = "";
		if (item != null) {
	    	String title = item.title;
	    	String artist = item.artist;
	    	String album = item.album;
	    	String year = item.year;
			if (title == null || title.length() <= 0) {
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					what = item.uri;
				}
			} else {
		    	boolean hasArtist = artist != null && artist.length() > 0;
		    	boolean hasAlbum = album != null && album.length() > 0;
		    	boolean hasYear = year != null && year.length() > 0;
		    	if (hasArtist || hasAlbum || hasYear) {
		    		what = title + " (";
		    		if (hasArtist) {
		    			what += artist;
		    			if (hasAlbum) {
		    				what += ", " + album;
		    			}
		    			if (hasYear) {
		    				what += ", " + year;
		    			}
		    		} else if (hasAlbum) {
		    			what += album;
		    			if (hasYear) {
		    				what += ", " + year;
		    			}
		    		} else if (hasYear) {
		    			what += year;
		    		}
		    		what += ")";
		    	} else {
		    		what = title;
		    	}
				if (item.isRemote()) {
					if (what.length() > 0) {
						what += " ";
					}
					what +=item.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to string, even when it is empty.
		return getString(R.string.listening_to, what);
    }
    
	/**
	 * Sets the chosen sound once external storage can be written, asking for
	 * WRITE_EXTERNAL_STORAGE first when needed.
	 */
	private void setSoundWithPermission(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    // Permission has not been granted. Check if an explanation should be shown
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
		    	String message = getString(R.string.file_save_permission_request);
		    	showPermissionDialog(message, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which)
				    {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The sound type doubles as the permission request code, so
								// onRequestPermissionsResult knows which sound to set.
								int requestCode = pendingType;
								ActivityCompat.requestPermissions(Radio149556.this, new String[] { permission.WRITE_EXTERNAL_STORAGE }, requestCode);
							    break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel any pending ringtone request
								pendingType = -1;
								pendingIndex = -1;
							    break;
						}
				    }
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						// Cancel any pending ringtone request
						pendingType = -1;
						pendingIndex = -1;
					}
				});
		    } else {
			    // No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[] { permission.WRITE_EXTERNAL_STORAGE }, type);
		    }
		} else {
		    // Permission has already been granted
			switch (type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Already granted: the sound is set at once and the pending request cleared.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the playlist file; maxAge travels in milliseconds, and the result
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.action.LOAD",
			null, this, Radio149556_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149556_playlist.json");
        loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Fills the info fields and shows dialog 2. The fetch state is cleared at once, and the dialog
	 * work is posted to the handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					Radio149556.this.removeDialog(3);
					String infoText = "";
					// ShoutcastInfo.empty() is compared by identity; in that case only the item
					// title is shown.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						String crLf = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// A non-empty song title goes under the item title after a blank line.
							trackInfoTitle = item.title + crLf + crLf + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online; the listener counts and bitrate
						// follow, one per line.
						int status = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						infoText = getString(status) + crLf;
						infoText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crLf;
						infoText += getString(R.string.metadata_peak_listeners, info.peakListeners) + crLf;
						infoText += getString(R.string.metadata_max_listeners, info.maxListeners) + crLf;
						infoText += getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = infoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio149556.this.showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Shows the permission message with the given listeners; both callers' listeners branch on the
	 * which value and treat anything but BUTTON_POSITIVE as a refusal.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
        new android.support.v7.app.AlertDialog.Builder(this)
            .b(message)
            .a(listener)
            .b(listener)
            .a(cancelListener)
        	.b()
        	.show();
	}

	/**
	 * Shows pause instead of play only when the service is playing this playlist.
	 */
	private void setStatusBarsFor(boolean isPlaying)
	{
		boolean showStop = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showStop) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showStop) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri gives false, so such items go straight to the empty info path.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && ! url.equals(lastBadHtml);
	}

	/**
	 * Records the pending request, then offers to open the system screen for this package; the
	 * answer returns to onActivityResult with code 50.
	 */
	private void requestWriteSettings(int pendingType, int pendingIndex) {
		// Get the "Modify system settings" permission
		this.pendingType = pendingType;
		this.pendingIndex = pendingIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
		    			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    			intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
		    			startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Radio149556.this.pendingType = -1;
						Radio149556.this.pendingIndex = -1;
						break;
				}
		    }
		},
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				// Cancel any pending ringtone request
				Radio149556.this.pendingType = -1;
				Radio149556.this.pendingIndex = -1;
			}
		});
	}
	
	/**
	 * Hands a newly loaded list to the service. If the service holds another playlist, nothing
	 * changes; if it holds an equivalent but different list, its current track is carried over to
	 * the new list.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (! servicePlaylist.matches((Object)playlist)) {
					if (! servicePlaylist.isSamePlaylist(newList)) {
						return;
					}
					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, then replaces the service's
				// list; a service without a playlist just receives it.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}
	
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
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
	 * Applies the order to both the activity's and the service's playlist, and stores it under
	 * "PLAYLIST_MODE"; commit writes synchronously.
	 */
	private void setPlaybackOrder(PlaybackOrder order, String toastText)
	{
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
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Mode and repeat settings live in a named file, separate from getPreferences, which holds the
	 * list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Order comes from the playlist, then from the service, and is SEQUENTIAL when neither exists.
	 */
	private PlaybackOrder getPlaybackOrder()
	{
		PlaybackOrder order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			} else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			} else {
				order = PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}
	
	/**
	 * Applies the mode through the service and to the playlist, and stores it under "REPEAT_MODE".
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor !=null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The label is looked up on first use; calls made before it exists do nothing.
	 */
	private void setTimeText(String timeText)
	{
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(timeText);
		}
	}

	/**
	 * Derives primaryColor from the toolbar theme's text color when swatchColor is -1, or uses the
	 * swatch, then derives accentColor and tints the play, pause and stop icons and the title and
	 * time text.
	 */
	private void applyToolbarColor(int swatchColor)
	{
		if (swatchColor == -1) {
		 	int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		 	// A theme id of 0 means no toolbar theme, and primaryColor keeps its previous value.
		 	if (toolbarThemeId != 0) {
	        	primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
		 	}
		} else {
			primaryColor = swatchColor;
		}
        accentColor = primaryColor;
	 	int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	 	if (toolbarThemeId != 0) {
		 	accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
	 	}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
        	pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView curTimeView = (TextView)findViewById(R.id.time_current);
        if (curTimeView != null) {
            curTimeView.setTextColor(primaryColor);
        }
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Needs mounted external storage and a valid item; live streams are refused, and a ringtone is
	 * refused on devices without telephony. Otherwise SetRingtoneService gets the item, playlist
	 * folder and type.
	 */
	private void setRingtone(int index, int type)
	{
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} 
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String info = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws.
	 */
	private String getTypeLabel(int type)
	{
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}
	
    /**
     * Gives the manager a base playlist built from the shared path and settings, then starts
     * expansion with the resource array ids, asking it to save afterwards; the result returns as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
    	Intent expandIntent = new Intent("com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio149556_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio149556/radio_playlist_541766_535138_149556";
		builder.source = PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
		builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
		Radio149556_PlaylistManager.setLoadedPlaylist(builder.build());
    	expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149556_track_files);
    	expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149556_track_titles);
    	expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149556_track_descriptions);
    	expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149556_track_types);
		expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149556_playlist.json");
		expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
    	startRefreshing();
    }
    
    /**
     * Hands the current playlist to the manager through its static setter before starting the
     * save.
     */
    private void saveList()
    {
    	Intent saveIntent = new Intent("com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.action.SAVE",
    		null, this, Radio149556_PlaylistManager.class);
    	saveIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149556_playlist.json");
        Radio149556_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
    }
    
    /**
     * Starts the spinner when the menu entry exists; otherwise sets refreshPending so
     * onCreateOptionsMenu can start it later.
     */
    private void startRefreshing()
    {
    	boolean isSpinning = true;
        if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.b(refreshItem);
        	isSpinning = false;
        }
        refreshPending = isSpinning;
    }
    
    private void stopRefreshing()
    {
        if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.a(refreshItem);
        }
        refreshPending = false;
    }
    
    /**
     * Attaches or updates the adapter, scrolls to the saved first row, then runs the same autoplay
     * rule as the service connection.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        {
            RecyclerView.Adapter adapter;
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio149556);
                recyclerView.setAdapter(adapter);
            } else {
            	PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            	if (playlistAdapter != null) {
	                playlistAdapter.setPlaylist(playlist);
            	}
            }
        }
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // "listIndex" is written by savePreferences; a first run scrolls to 0.
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
	            layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // Play first track if appropriate
            if (autoPlayTrack >= 0) {
            	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play happens only when the service is stopped, or is paused on a
				// different playlist. A track already playing, or paused in this playlist, is not
				// interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
    				playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (! playFirstOnConnect) {
            	return;
            } else {
            	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrack(0);
				}
			}
			playFirstOnConnect = false;
		}
    }
    
    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist state and current track.
     */
    private void savePreferences()
    {
        int startIndex = 0;
    	if (layoutManager == null) {
    	    return;
    	}
    	startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (startIndex == -1) {
        	startIndex = 0;
        }
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
	        SharedPreferences.Editor editor = sp.edit();
	        if (editor != null) {
	            editor.putInt("listIndex", startIndex);
	            if (playlist != null) {
	                editor.putString("playerState", playlist.playbackState.name());
	                editor.putInt("currentTrack", playlist.getCurrentIndex());
	            }
	            editor.commit();
	        }
        }
    }
    
	/**
	 * Before Android M writing system settings needs no runtime approval, so this always returns
	 * true there.
	 */
	private boolean canWriteSettings()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	return Settings.System.canWrite(this);
        }
		return true;
	}
	
    /**
     * A missing telephony manager counts as having a phone radio.
     */
    private boolean hasTelephony()
    {
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	return telephonyManager == null ||
    		telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
    }
    
    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reconciles each playlist item's cache entry with files on disk and with the service's
     * playback state, off the main thread. It returns true when an entry changed, and
     * onPostExecute then redraws the list.
     */
    final class TrackCacheSyncTask extends AsyncTask
	{
    	Radio149556 radio;
    	
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				// The network flag is read once for the whole pass.
				boolean connected = NetworkState.isConnected();
				boolean samePlaylist = false;
				AudioService audioService = radio.audioService;
				if (audioService != null) {
					samePlaylist = radio.playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = null;
					if (samePlaylist) {
						currentItem = audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = radio.playlist.size();
					// The loop checks isCancelled on each item, so cancelling from onStop ends it
					// early.
					for (int i = 0; i < count && ! isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (radio.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
							boolean haveCache = false;
							// A retained entry loses its retained flag when its file is gone.
							if (cacheItem.retained) {
								haveCache =
									radio.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								// Retained entries whose file is gone lose the retained flag.
								if (! haveCache) {
									radio.audioCacheService.setItemRetained(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								// A downloaded entry becomes retained when its file exists;
								// otherwise it is reset to NONE.
								haveCache =
									radio.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (haveCache) {
									radio.audioCacheService.setItemRetained(uri, true);
								} else {
									radio.audioCacheService.setItemStatus(uri, CacheState.NONE);
								}
								changed = true;
							}
							CacheState cacheState = cacheItem.state;
							// Queued entries start downloading only when the device was connected
							// at the start of the pass and the item is downloadable and not a live
							// stream.
							if (connected && cacheState == CacheState.QUEUED) {
								if (item.isDownloadable() && ! item.type.isLiveStream()) {
									radio.audioCacheService.download(item.uri);
								}
							} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (! samePlaylist || ! isCurrentItem)) {
								// Mark it as no longer playing
								radio.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track takes STREAMING, PLAYING or PAUSED from the service;
						// in any other state the loop continues without marking a change.
						if (samePlaylist && isCurrentItem) {
							// Mark the current track as playing, streaming, or paused
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									radio.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
								} else {
									radio.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
								}
							} else if (audioService.isPaused()) {
								radio.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
							} else {
								continue;
							}
							changed = true;
						}
					}
				} else { // no audio service
					int count = radio.playlist.size();
					for (int i = 0; i < count && ! isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (radio.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
							boolean haveCache = false;
							if (cacheItem.retained) {
								haveCache =
									radio.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (! haveCache) {
									radio.audioCacheService.setItemRetained(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								haveCache =
									radio.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (haveCache) {
									radio.audioCacheService.setItemRetained(uri, true);
								} else {
									radio.audioCacheService.setItemStatus(uri, CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService audioCache = radio.audioCacheService; 
			}
			return new Boolean(changed);
		}
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws only when something changed and the task was not cancelled.
		 */
		protected final void onPostExecute(Object result)
		{
			boolean needUpdate = ((Boolean)result).booleanValue();
	        if (! isCancelled() && needUpdate && radio.recyclerView != null) {
		        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
		        if (adapter != null) {
		            adapter.notifyDataSetChanged();
		        }
	        }
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Applies Radio149556_PlaylistManager results: a loaded or expanded list replaces the current
	 * one, a missing file triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		        // Computed before the playlist is replaced: true when the service has no list or
		        // holds the old one, so it is moved to the new list below.
		        boolean playlistChanged = audioService != null &&
		        	(audioService.getPlaylist() == null ||
			        audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaybackOrder playbackOrder = getPlaybackOrder();
				Playlist newList = Radio149556_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					// The new list always gets repeat OFF and keeps the current playback order.
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
			        refreshAdapter();
			        // The loaded list is saved back through the manager.
			        saveList();
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
			        updatePlaybackUi();
					if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == PlaybackState.Paused) {
						// Start blinking the time display while paused
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the manager expands one from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistChanged = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaybackOrder playbackOrder = getPlaybackOrder();
				Playlist newList = Radio149556_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshing();
			} else if ("com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev535138.app541766.Radio149556.PlaylistManager.broadcast.ERROR".equals(action)) {
			    String message = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
			    if (message != null) {
			        // The STATUS extra must hold a PlaylistStatus constant name, since valueOf
			        // throws on any other text.
			        PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
						case ERROR_EXPANDING:
				            stopRefreshing();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
					}
			    }
			}
		}
	}
	
	/**
	 * Maps AudioService broadcasts to the screen, dropping any that arrive while the service holds
	 * another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				// Ignore broadcasts that aren't for this playlist
				return;
			}
		    if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
		    	String playerStateText = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
		    	int playerTypeValue = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
		        // The STATE extra must hold a PlaybackState constant name; valueOf throws on
		        // anything else.
		        PlaybackState playbackState = PlaybackState.valueOf(playerStateText);
		        boolean isPlaying = true;
		        switch (playbackState) {
			        // Preparing shows the new title, switches to the pause button, stops blinking
			        // and resets the seek bar and time.
			        case Preparing:
		        		if (audioService != null) {
		        			setTrackTitle(audioService.getNowPlayingText());
		        		}
		        		isPlaying = true;
			    		setStatusBarsFor(isPlaying);
			            if (blinkTimer != null && timeCurrent != null) {
				            blinkTimer.stop();
			            	timeCurrent.setVisibility(View.VISIBLE);
			            }
			            if (seekBar != null) {
			            	seekBar.setProgress(0);
			            }
    					setTimeText("0:00");
			            break;
		            // Stopped resets the time and blinking and clears the title unless it already
		            // shows no_track.
		            case Stopped:
		            	// Clear the time and track name
		            	if (seekBar == null) {
		            		seekBar = (SeekBar)findViewById(R.id.seekbar);
		            	}
		            	if (seekBar != null) {
			            	seekBar.setProgress(0);
		            	}
    					setTimeText("0:00");
		        		isPlaying = false;
			    		setStatusBarsFor(isPlaying);
			            if (blinkTimer != null && timeCurrent != null) {
				            blinkTimer.stop();
			            	timeCurrent.setVisibility(View.VISIBLE);
			            }
			            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
			            	setTrackTitle("");
			            }
			            break;
		            // Paused switches to the play button and blinks the time.
		            case Paused:
		        		isPlaying = false;
			    		setStatusBarsFor(isPlaying);
			            if (blinkTimer != null) {
				            blinkTimer.start();
			            }
			            break;
		            // Playing refreshes the UI, which also starts the position poll.
		            case Playing:
		            	updatePlaybackUi();
			    		setStatusBarsFor(true);
			            if (blinkTimer != null && timeCurrent != null) {
				            blinkTimer.stop();
			            	timeCurrent.setVisibility(View.VISIBLE);
			            }
			            break;
		        }
		        // Rows are redrawn after every state change.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		            adapter.notifyDataSetChanged();
		        }
		    } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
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
		    	if (text == null || text.length() == 0) {
		    		text = getString(R.string.no_track);
		    	} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
		    		if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
			    		text = "";
		    		}
		    	}
		    	setTrackTitle(text);
		    } else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
		    	String error = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
		    	if (error != null) {
			    	setTrackTitle(error);
		    	}
		    }
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitle == null) {
			trackTitle = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}
}
