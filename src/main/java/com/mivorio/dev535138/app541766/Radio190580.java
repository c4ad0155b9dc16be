/*
 * Activity that shows a playlist of audio tracks and live streams, drives the audio service that
 * plays them, and mirrors playback in a control bar with play, pause and stop buttons, a title and
 * a time field. The playlist is either built from string-array resources in onCreate or loaded,
 * expanded and saved by the playlist manager service. The manager reports back through local
 * broadcasts handled by PlaylistManagerReceiver, and the result is reconciled with the service's
 * playlist before the list adapter gets it. User actions become intents started on the audio or
 * cache service, while AudioServiceReceiver and a one-second updater feed state back into the
 * controls. Context menu entries can set a track as a sound after a settings and storage
 * permission flow, share it, or open a track info dialog filled by background tasks. Services are
 * bound and receivers registered in onStart and released in onStop, so service-dependent code
 * checks audioService for null.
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

// ItemClickListener handles clicks on playlist entries, ContextMenuListener builds the context menus of the playlist
public class Radio190580 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	private static MivorioActivity.ParentChecker sHelper = new MivorioActivity.ParentChecker();

	// background color of the media controls
	private int controlsBackgroundColor;

	protected void setContentView()
	{
		// app-specific layout
		setContentView(R.layout.audio_main);
	}

	protected boolean isParentReachable()
	{
		// can the parent be reached with the parent method
		return sHelper.isReachable(this, "material");
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio190580_activity_title);
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Refresh entry of the options menu, held only while needRefreshAction is set; it is null
	 * before the menu is built or after the entry was removed, which is why hideRefreshItem falls
	 * back to the startProgressWhenActionReady flag.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when progress was requested before refreshItem existed; onCreateOptionsMenu applies it
	 * once the menu is built, and it is saved across recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * True for expandable playlists; onCreateOptionsMenu keeps the refresh entry only when it is
	 * set.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) is up; cleared by that dialog's OK and cancel
	 * listeners and saved in onSaveInstanceState so the dialog content can be rebuilt after
	 * recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. It may be swapped for the service's own instance in
	 * onServiceConnected or for the playlist manager's result, so callers read it fresh and check
	 * it for null.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// client to talk to the AudioService
	private AudioService audioService;
	/**
	 * serviceBound is set only in onServiceConnected; bindingService marks a bind in flight so
	 * onStart does not bind a second time before the connection arrives. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindingService = false;
	private PlaylistLoadTask playlistLoadTask;
	/**
	 * Decides whether the playlist comes from the playlist manager service (load, expand, save) or
	 * is built directly from resources; restored from the saved state.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Set while a non-configuration instance is handed over and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	// receives broadcast messages from the audio service
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private String statusText;
	/**
	 * Created together with the activity, so runnables posted to it run on the thread that created
	 * the activity; showTrackInfo and onPrepareDialog use it to defer dialog work.
	 */
	private final Handler handler = new Handler();

	// broadcast manager to pass messages between components within this app
	private LocalBroadcastManager broadcastManager;
	// task to bring the cache states up to date in the background
	private PlaylistCacheTask cacheTask;
	// view of the track info dialog
	private View trackInfoView;
	// what we show in the track info dialog
	String trackInfoTitle;
	/**
	 * Vertical scroll of the info dialog text, saved and restored so a recreated dialog reopens at
	 * the same place; reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// the track we're getting track info for
	AudioItem pendingTrack;
	// task for getting the track info
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL compared by isNewHtml; a live stream whose URI equals it gets empty info at once
	 * instead of a new fetch. Being volatile, a write from one thread is visible to reads on
	 * others.
	 */
	volatile String lastBadHtml;

	/**
	 * True only on a fresh start that did not come from a notification; cleared after the first
	 * autoplay decision in setupPlaylistAdapter or onServiceConnected so track 0 is started at
	 * most once.
	 */
	private boolean autoPlayFirstTrack;
	/**
	 * Display rotation read at the end of onCreate; -1 until then or when no display is available.
	 */
	private int rotation = -1;
	/**
	 * Row index from the AutoPlayTrack intent extra on a fresh start, -1 for none; it takes
	 * priority over autoPlayFirstTrack and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	private SeekBar seekBar;
	private TextView timeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until looked up in onCreate; used for the fallback share text that names the app.
	 */
	int appNameResId = -1;
	/**
	 * Context menu operation (1 ringtone, 2 notification, 3 alarm) and row waiting for a
	 * permission answer; -1 marks none. The two are set together and cleared together once the
	 * answer is handled.
	 */
	private int pendingOperation = -1;
	private int pendingPosition = -1;
	/**
	 * Single Toast reused by showToast.
	 */
	private Toast toast = null;
	private int controlsColor = -536870913;
	private int secondaryControlsColor = -536870913;
	/**
	 * Blink phase of the time field, flipped on every BlinkTimer tick.
	 */
	private boolean timeVisible = false;

	@Override
	public void onItemClick(int position)
	// start playing selected track
	{
		// Negative positions are dropped here, before playTrack would set them as the current
		// index.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	// create the context menu as appropriate
	{
		// Each entry carries the row position as item id and the action as group id, which
		// onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification sound, 3
		// alarm sound, 4 share. A row without an item still gets a default header and the
		// remaining entries, just no track info entry.
		if ((this.playlist == null) || (!this.playlist.isValidIndex(position)))
		{
			return;
		}
		AudioItem track = this.playlist.getItem(position);
		if (track != null)
		{
			menu.setHeaderTitle(track.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			String defaultTitle = this.getString(R.string.audio_context_menu_title);
			menu.setHeaderTitle(defaultTitle);
		}
		// The ringtone entry also needs telephony; hasPhone reports a device with phone type none
		// as unable to ring.
		if ((this.canSetRingtone) && (hasPhone()))
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.canSetNotificationSound)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.canSetAlarmSound)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.canShare)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onCreate(Bundle pSavedInstanceState)
	{
		super.onCreate(pSavedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio190580_activity_title);
		// The control bar is inflated from radio_controls into the music_controls stub; if
		// inflation yields no view the stub is hidden so no empty bar remains.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only when not cached yet and gets this activity as click
		// listener; onClick tells them apart by view id.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null)
		{
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that content changes do not change its own size.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1)
		{
			this.appNameResId = AppInfo.getAppNameResId(this);
		}
		// trackInfoPending becomes true when the info dialog was showing or a track info fetch was
		// under way; in that case the saved playlist is loaded with a max age of 0 below.
		boolean trackInfoPending;
		if (pSavedInstanceState != null)
		{
			trackInfoPending = pSavedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			// These keys must match the ones written in onSaveInstanceState.
			this.lastBadHtml = pSavedInstanceState.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) pSavedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null)
			{
				trackInfoPending = true;
			}
			this.trackInfoTitle = pSavedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = pSavedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = pSavedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = pSavedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = pSavedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = pSavedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = pSavedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = pSavedInstanceState.getString("StatusText");
			// The restored status text is shown right away, before any service broadcast arrives.
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenActionReady = pSavedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = pSavedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = pSavedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// AutoPlayTrack is honoured only on a fresh start, so a rotation does not restart the
			// requested track.
			this.autoPlayTrack = (pSavedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		// Example: opened from the notification with no saved state gives autoPlayFirstTrack
		// false, so tapping the notification does not start track 0 over what is playing.
		this.autoPlayFirstTrack = (pSavedInstanceState == null) && (!fromNotification);
		// With the playlist manager idle the playlist is fetched now; otherwise its pending load
		// or expansion delivers the playlist through PlaylistManagerReceiver.
		if (!Radio190580_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio190580_track_types, R.array.Radio190580_track_files);
			if (this.playlistIsExpandable)
			{
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours, so a saved playlist up to a day old is accepted; while
				// the track info dialog is being restored the max age passed is 0 instead.
				loadPlaylist((!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the string-array
				// resources, with automatic source, the current order, repeat off and the class
				// name as id, and is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio190580/radio_playlist_541766_535138_190580";
				Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Radio190580_track_files, R.array.Radio190580_track_titles, R.array.Radio190580_track_descriptions, R.array.Radio190580_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.playbackOrder = getPlaylistMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.id = getClass().getName();
				this.playlist = tracksExpander.build();
				setupPlaylistAdapter();
			}
		}
		else
		{
			if (pSavedInstanceState == null)
			{
				// On a fresh start both flags are recomputed from the resources; after recreation
				// the values restored from the bundle are kept.
				this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio190580_track_types, R.array.Radio190580_track_files);
			}
			// While an expansion runs, the refresh entry shows progress until PLAYLIST_EXPANDED or
			// an ERROR_EXPANDING status ends it.
			if (Radio190580_PlaylistManager.isExpanding(this))
			{
				hideRefreshItem();
			}
		}
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is recorded once; the "window" service is the WindowManager.
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			this.rotation = defaultDisplay.getRotation();
		}
		// -1 makes applyToolbarTheme take the tint from the toolbar theme; onToolbarSwatchReady
		// can later re-tint with the swatch text color.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container that onCreate fills.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	// create the options menu for this activity
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is forced into the action bar with its own icon when showShareAction holds, and
		// removed from the menu otherwise.
		if (this.showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh entry is kept only when needRefreshAction is set; holding its reference lets
		// hideRefreshItem and showRefreshItem reach it, and a progress request made before the
		// menu existed is applied here.
		if (this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenActionReady)
			{
				hideRefreshItem();
			}
		}
		else
		{
			// Clearing refreshItem keeps later hide and show calls away from the removed entry.
			this.refreshItem = null;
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
	// act on the selected options menu entry
	{
		boolean retVal = false;
		int itemId = item.getItemId();
		// Shuffle entries change the order but leave retVal false, so the base class also receives
		// them; repeat entries count as handled only when a playlist exists.
		if (itemId == R.id.shuffle_mode_off)
		{
			setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			if (this.playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				retVal = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (this.playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				retVal = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (this.playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				retVal = true;
			}
		}
		else if (itemId == R.id.stop)
		{
			// Stop is sent as an intent to the service's class with its stop action; without a
			// service the entry is still reported as handled.
			if (this.audioService != null)
			{
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			retVal = true;
		}
		else if (itemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			retVal = true;
		}
		else if (itemId == R.id.refresh)
		{
			// The scroll position and playback state are saved before the expansion replaces the
			// playlist, so setupPlaylistAdapter can scroll back to the saved listIndex.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			retVal = true;
		}
		else if (itemId == R.id.share)
		{
			// Share text is chosen in order: the service's now-playing text plus the URI of a
			// remote current item; else the text for the local playlist's current item; else a
			// listening_to message naming the app.
			String shareText = "";
			if ((this.audioService != null) && (this.audioService.hasTrack()))
			{
				String title = this.audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
				{
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem track = this.audioService.getCurrentItem();
				if ((track != null) && (track.isRemote()))
				{
					if (shareText.length() > 0)
					{
						shareText = shareText + " ";
					}
					shareText = shareText + track.uri;
				}
			}
			else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
			{
				shareText = buildNowPlayingText(this.playlist.getCurrentItem());
			}
			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
			}
			Intent sendIntent = new Intent("android.intent.action.SEND");
			sendIntent.setType("text/plain");
			sendIntent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(sendIntent);
			retVal = true;
		}
		if (!retVal)
		{
			if (super.onOptionsItemSelected(item))
			{
				retVal = true;
			}
		}
		return retVal;
	}

	@Override
	public void onClick(View view)
	// handle the media control buttons
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			// Play hands the local playlist to the service and then sends the play intent with the
			// current index, or 0 when there is no playlist; nothing is sent while no service is
			// known.
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// Prev and next go to the service only when it holds this playlist; otherwise they
			// just move the local cursor and redraw the rows, and without a playlist an error
			// toast is shown.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null)
			{
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between the two orders and confirms the new one in a
			// toast.
			if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
			// playlist the cycle starts from getDefaultRepeatMode, so the first tap selects
			// ONE_TRACK.
			Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : getDefaultRepeatMode();
			switch (repeatMode)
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	// act on the selected playlist context menu entry
	{
		// Item ids are row positions and group ids are actions, as set up in onCreateContextMenu;
		// an item id of -1 carries no row and goes to the base class.
		int track = item.getItemId();
		if (track == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
			// Groups 1 to 3 first need the system write-settings right: with it they continue in
			// setAsAudioWithPermission, otherwise requestWriteSettingsPermission asks for it and
			// the operation resumes from onActivityResult.
			case 1:
				if (this.canSetRingtone)
				{
					if (canWriteSettings())
					{
						setAsAudioWithPermission(1, track);
					}
					else
					{
						requestWriteSettingsPermission(1, track);
					}
				}
				return true;
			case 2:
				if (this.canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						setAsAudioWithPermission(2, track);
					}
					else
					{
						requestWriteSettingsPermission(2, track);
					}
				}
				return true;
			case 3:
				if (this.canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						setAsAudioWithPermission(3, track);
					}
					else
					{
						requestWriteSettingsPermission(3, track);
					}
				}
				return true;
			// Sharing a single row uses the same text builder as the now-playing share, with the
			// app-name message as fallback.
			case 4:
				if (this.canShare)
				{
					Intent sendIntent = null;
					if (this.playlist != null)
					{
						AudioItem sharedTrack = this.playlist.getItem(track);
						if (sharedTrack != null)
						{
							String shareText = buildNowPlayingText(sharedTrack);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
							}
							sendIntent = new Intent("android.intent.action.SEND");
							sendIntent.setType("text/plain");
							sendIntent.putExtra("android.intent.extra.TEXT", shareText);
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
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				return true;
			// Track info stores the row as pendingTrack and opens the progress dialog;
			// onPrepareDialog for id 3 then starts the matching info task.
			case 6:
				if (this.playlist != null)
				{
					AudioItem infoTrack = this.playlist.getItem(track);
					if (infoTrack != null)
					{
						infoTrack.type.isLiveStream();
						this.pendingTrack = infoTrack;
						showDialog(3);
					}
				}
				return true;
			// Group 11 downloads a downloadable, non-live track and plays it afterwards: the play
			// intent is wrapped in a PendingIntent and handed to the cache service, directly when
			// bound or inside a DOWNLOAD intent otherwise.
			case 11:
				if (this.playlist != null)
				{
					AudioItem streamFile = this.playlist.getItem(track);
					if ((streamFile != null) && (streamFile.isDownloadable()) && (!streamFile.type.isLiveStream()))
					{
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the play intent and the playlist load intent are kept apart as
						// distinct PendingIntents.
						int streamRequestCode = RequestCodes.next();
						Playlist streamFileList = this.playlist;
						String streamTitle = streamFile.title;
						Intent playTrackIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
						playTrackIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", track);
						playTrackIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
						if (streamFileList != null)
						{
							playTrackIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", streamFileList.id);
						}
						playTrackIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio190580_PlaylistManager.getActionPrefix());
						if ((streamTitle != null) && (!streamTitle.isEmpty()))
						{
							playTrackIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", streamTitle);
						}
						// The play intent also carries a PendingIntent that starts a playlist
						// manager load of Radio190580_playlist.json, next to the playlist id and
						// the manager's action prefix.
						Intent plIntent = Radio190580_PlaylistManager.createLoadIntent(this, "Radio190580_playlist.json");
						playTrackIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), plIntent, 0));
						PendingIntent pendingPlayTrackIntent = PendingIntent.getService(this, streamRequestCode, playTrackIntent, 0);
						if (pendingPlayTrackIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (this.audioCacheService != null)
						{
							this.audioCacheService.startDownload(streamFile.uri, false, true, pendingPlayTrackIntent);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", streamFile.uri);
							cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", pendingPlayTrackIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Group 12 only caches the file, with autoplay off.
			case 12:
				if (this.playlist != null)
				{
					AudioItem cacheFile = this.playlist.getItem(track);
					if ((cacheFile != null) && (cacheFile.isDownloadable()) && (!cacheFile.type.isLiveStream()))
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(cacheFile.uri);
							return true;
						}
						Intent cacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", cacheFile.uri);
						cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
				return true;
			// Group 13 cancels a download and needs the bound cache service; without it nothing is
			// sent.
			case 13:
				if ((this.playlist != null) && (this.audioCacheService != null))
				{
					AudioItem cacheAllFile = this.playlist.getItem(track);
					if (cacheAllFile != null)
					{
						this.audioCacheService.cancelDownload(cacheAllFile.uri);
					}
				}
				return true;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(track);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop (groups 16 and 17) act only when the row is the current track of the
			// playlist the service holds, and turn autoplay off before sending the intent.
			case 16:
				if ((this.audioService != null) && (this.playlist != null)
						&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(track)))
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			case 17:
				if ((this.audioService != null) && (this.playlist != null)
						&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(track)))
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stopIntent);
				}
				return true;
			// Group 18 rewinds: for the current track of the service's playlist playback is reset
			// and the cache progress zeroed; for any other row only the cache progress is zeroed,
			// which needs the cache service. The list is redrawn only if one of these ran.
			case 18:
				if ((this.audioService != null) && (this.playlist != null))
				{
					boolean cancelled = false;
					if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(track)))
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.resetPlayback();
						if (this.audioCacheService != null)
						{
							this.audioCacheService.setItemProgress(this.playlist.getUri(track), 0);
						}
						cancelled = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.setItemProgress(this.playlist.getUri(track), 0);
						cancelled = true;
					}
					if (cancelled)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Group 19 deletes the cached copy, directly through the bound cache service or with a
			// DELETE intent.
			case 19:
				if (this.playlist != null)
				{
					AudioItem uncacheFile = this.playlist.getItem(track);
					if (uncacheFile != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteCached(uncacheFile.uri);
							return true;
						}
						Intent uncacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						uncacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", uncacheFile.uri);
						startService(uncacheIntent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent server)
		// process a message received from the SetRingtoneService
		{
			String action = server.getAction();
			if (!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private void updatePlayPauseButtons(boolean pPlayPauseButtonsVisible)
	// switch between the play and the pause button
	{
		// When the argument is true and the service holds this playlist, play is hidden and pause
		// shown; in every other case play is shown and pause hidden, so exactly one of the two is
		// visible when both exist.
		boolean playButtonIsVisible = false;
		if ((pPlayPauseButtonsVisible) && (isPlayingThisPlaylist()))
		{
			playButtonIsVisible = true;
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playButtonIsVisible)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playButtonIsVisible)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaybackState()
	// save the current playback state
	{
		if (this.layoutManager != null)
		{
			// The first fully visible row is stored as listIndex, 0 when none is fully visible,
			// and setupPlaylistAdapter scrolls back to it; playback state and current index are
			// stored only when a playlist exists.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences sp = getPreferences(0);
			if (sp != null)
			{
				SharedPreferences.Editor spe = sp.edit();
				if (spe != null)
				{
					spe.putInt("listIndex", listIndex);
					if (this.playlist != null)
					{
						spe.putString("playerState", this.playlist.playbackState.name());
						spe.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					spe.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	// is this playlist playing?
	{
		boolean retVal = false;
		// Only playlist identity is checked, not playback state: a stopped or paused service
		// holding the same playlist still counts.
		if ((this.audioService == null) || (this.playlist == null) || (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())))
		{
			return retVal;
		}
		retVal = true;
		return retVal;
	}

	private String buildNowPlayingText(AudioItem pTrack)
	// get the text that describes what's playing
	{
		String nowPlayingText = "";
		if (pTrack != null)
		{
			String title = pTrack.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = pTrack.album;
				String artist = pTrack.artist;
				String year = pTrack.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
				// 1999)"; only a year gives "Song (1999)"; with none of the three the title stays
				// bare.
				if ((hasAlbum) || (hasArtist) || (hasYear))
				{
					String text = title + " (";
					if (hasAlbum)
					{
						text = text + album;
						if (hasArtist)
						{
							text = text + ", " + artist;
						}
						if (hasYear)
						{
							text = text + ", " + year;
						}
					}
					else if (hasArtist)
					{
						text = text + artist;
						if (hasYear)
						{
							text = text + ", " + year;
						}
					}
					else if (hasYear)
					{
						text = text + year;
					}
					title = text + ")";
				}
				// Remote tracks get their URI appended after a space.
				if (pTrack.isRemote())
				{
					nowPlayingText = (title.length() > 0 ? title + " " : title) + pTrack.uri;
				}
				else
				{
					nowPlayingText = title;
				}
			}
			else
			{
				// Without a title the URI stands in; with neither, an empty text goes into the
				// listening_to string.
				String path = pTrack.uri;
				if ((path != null) && (path.length() > 0))
				{
					nowPlayingText = pTrack.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to string, even for a null track.
		return getString(R.string.listening_to, nowPlayingText);
	}

	private boolean isNewHtml(String newHtml)
	{
		// Null never counts as new; any other URL counts unless it equals lastBadHtml.
		boolean retVal = false;
		if (newHtml != null)
		{
			retVal = !newHtml.equals(this.lastBadHtml);
		}
		return retVal;
	}

	private Playlist.PlaybackOrder getPlaylistMode()
	{
		Playlist.PlaybackOrder mode = null;
		if (mode != null)
		{
			return mode;
		}
		// The order comes from the local playlist first, then from the service, and falls back to
		// SEQUENTIAL.
		if (this.playlist != null)
		{
			mode = this.playlist.playbackOrder;
		}
		else if (this.audioService != null)
		{
			mode = this.audioService.getPlaybackOrder();
		}
		else
		{
			mode = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return mode;
	}

	private static String getEventName()
	{
		// Returns "radio_event": the lowercased prefix followed by "_event".
		String lowerPlaylistPrefix = "Radio".toLowerCase();
		String playlistPrefix = lowerPlaylistPrefix + "_event";
		return playlistPrefix;
	}

	private SharedPreferences getPreferences6()
	// gets the audio settings
	{
		// Preferences file named after AudioActivity that holds PLAYLIST_MODE and REPEAT_MODE,
		// written by setPlaylistMode and setRepeatMode.
		SharedPreferences SP = getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", 0);
		return SP;
	}

	private void setPlaylistMode(Playlist.PlaybackOrder pMode, String pToastMessage)
	// turn shuffle on/off
	{
		// The order is set on the local playlist and on the service's playlist separately, since
		// they may be different objects; pMode must not be null because its name is stored.
		if (this.playlist != null)
		{
			this.playlist.playbackOrder = pMode;
		}
		Playlist servicePlaylist;
		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = pMode;
		}
		SharedPreferences sp = getPreferences6();
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString("PLAYLIST_MODE", pMode.name());
				spe.commit();
			}
		}
		// Menu callers pass null to skip the toast; indicator taps pass a confirmation message.
		if ((pToastMessage != null) && (pToastMessage.length() > 0))
		{
			showToast(pToastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode pMode, String pToastMessage)
	// turn repeat mode on/off
	{
		// Repeat goes to the service through its setter, to the local playlist field, and to
		// REPEAT_MODE as the enum name, e.g. "ALL_TRACKS".
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(pMode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = pMode;
		}
		SharedPreferences sp = getPreferences6();
		SharedPreferences.Editor spe;
		if (sp != null)
		{
			spe = sp.edit();
			if (spe != null)
			{
				String rmName = pMode.name();
				spe.putString("REPEAT_MODE", rmName);
				spe.commit();
			}
		}
		if ((pToastMessage != null) && (pToastMessage.length() > 0))
		{
			showToast(pToastMessage);
		}
	}

	private void requestWriteSettingsPermission(int pOperation, int pPosition)
	// request permission to change system settings
	{
		// Operation and row are parked in fields because the answer arrives later through
		// onActivityResult with request code 50.
		this.pendingOperation = pOperation;
		this.pendingPosition = pPosition;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface pDialog, int pWhich)
			{
				switch (pWhich)
				{
					// -1 is the dialog's positive button and opens the system screen where this
					// package can be allowed to modify system settings; the negative button (-2),
					// any other button, and cancelling the dialog drop the parked operation.
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						Uri uri = Uri.parse("package:com.mivorio.dev535138.app541766");
						intent.setData(uri);
						int requestCode = 50;
						Radio190580.this.startActivityForResult(intent, requestCode);
						break;
					case -2:
						Radio190580.this.pendingOperation = -1;
						Radio190580.this.pendingPosition = -1;
						break;
					default:
						Radio190580.this.pendingOperation = -1;
						Radio190580.this.pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
		{
			public final void onCancel(DialogInterface pDialog)
			{
				Radio190580.this.pendingOperation = -1;
				Radio190580.this.pendingPosition = -1;
			}
		};
		showConfirmDialog(message, listener, onCancel);
	}

	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData)
	{
		switch (pRequestCode)
		{
			case 50:
				// After returning from the settings screen the parked operation resumes only if
				// the right was granted and both operation and row are set; otherwise it is
				// dropped. Other request codes go straight to the base class.
				if (canWriteSettings())
				{
					if ((this.pendingOperation != -1) && (this.pendingPosition != -1))
					{
						setAsAudioWithPermission(this.pendingOperation, this.pendingPosition);
					}
				}
				else
				{
					this.pendingOperation = -1;
					this.pendingPosition = -1;
				}
			default:
				break;
		}
		super.onActivityResult(pRequestCode, pResultCode, pData);
	}

	private void setAsAudio(int pPosition, int pRingtoneType)
	// set the selected item as the sound of the specified type
	{
		AudioItem rtTrack;
		String rtPath;
		int duration;
		// Setting a sound needs mounted external storage, a playlist and a valid row; each missing
		// piece ends in its own toast.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				if (this.playlist.isValidIndex(pPosition))
				{
					rtTrack = this.playlist.getItem(pPosition);
				}
				else
				{
					rtTrack = null;
				}
				if (rtTrack != null)
				{
					// Live streams cannot become a sound; the toast names the requested type
					// through getAudioTypeName.
					if (rtTrack.type.isLiveStream())
					{
						rtPath = getString(R.string.unable_to_set_live_stream, getAudioTypeName(pRingtoneType));
						duration = 1;
						Toast.makeText(this, rtPath, duration).show();
					}
					else
					{
						// Only the ringtone, type 1, needs telephony.
						if ((!hasPhone()) && (pRingtoneType == 1))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The work happens in SetRingtoneService, which receives the item, the
							// playlist folder and the sound type; its outcome comes back as a
							// RINGTONE_SET or ERROR broadcast.
							Intent startIntent = new Intent(Radio190580.this, SetRingtoneService.class);
							startIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", rtTrack);
							startIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							startIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", pRingtoneType);
							startService(startIntent);
						}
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
			rtPath = getString(R.string.unable_to_set_no_external_storage, getAudioTypeName(pRingtoneType));
			duration = 1;
			Toast.makeText(this, rtPath, duration).show();
		}
	}

	private void showToast(String pMessage)
	// show a message; get or create the toast as needed
	{
		if ((pMessage == null) || (pMessage.length() <= 0))
		{
			return;
		}
		// One Toast is created lazily and reused, its text replaced on each call, so repeated taps
		// update a single message.
		if (this.toast == null)
		{
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null)
		{
			this.toast.setText(pMessage);
			this.toast.show();
		}
	}

	private String getAudioTypeName(int pAudioType)
	// turn the given audio type into a human-readable name for display
	{
		StringBuilder title = new StringBuilder();
		// Type codes are 1 ringtone, 2 notification and 4 alarm; callers map the alarm operation 3
		// to 4. Any other value throws IllegalArgumentException.
		switch (pAudioType)
		{
			case 1:
				title.append(this.getString(R.string.ringtone));
				break;
			case 2:
				title.append(this.getString(R.string.notification_sound));
				break;
			case 4:
				title.append(this.getString(R.string.alarm_sound));
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + pAudioType);
		}
		return title.toString();
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder's serviceRef gives the service object; right after connecting the
			// controls are refreshed, and a paused playback of this playlist makes the time field
			// blink.
			Radio190580.this.audioService = ((AudioService) ((ServiceBinder) service).serviceRef.get());
			Radio190580.this.serviceBound = true;
			isTimeDisplayEnabled();
			Radio190580.this.updatePlaybackUi();
			if ((Radio190580.this.audioService != null) && (Radio190580.this.isPlayingThisPlaylist()) && (Radio190580.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				Radio190580.this.startBlinking();
			}
			if ((Radio190580.this.playlist != null) && (Radio190580.this.audioService != null))
			{
				Playlist servicePlaylist = Radio190580.this.audioService.getPlaylist();
				// If the service already holds a non-empty playlist that is this one, the activity
				// adopts the service's instance so list and player share one current index and
				// state; if the service holds none or an empty one, it is given ours; a different
				// non-empty playlist is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (Radio190580.this.playlist.isSamePlaylist(servicePlaylist))
					{
						Radio190580.this.playlist = servicePlaylist;
						int mode = 3;
						Radio190580.this.audioService.playerType = mode;
						Radio190580.this.audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio190580.this.recyclerView.getAdapter();
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					Radio190580.this.audioService.setPlaylist(Radio190580.this.playlist);
					int mode = 3;
					Radio190580.this.audioService.playerType = mode;
					Radio190580.this.audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();
				// A track requested by the intent wins over the first track. Both flags are
				// cleared so that autoplay happens only once. As in setupPlaylistAdapter, playback
				// starts only when the service is stopped, or paused on a different playlist.
				boolean samePlaylist = Radio190580.this.playlist.isSamePlaylist(Radio190580.this.audioService.getPlaylist());
				boolean mayAutoPlay = Radio190580.this.audioService.isStopped() || Radio190580.this.audioService.isPaused() && !samePlaylist;
				if (Radio190580.this.autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
					{
						Radio190580.this.playTrack(Radio190580.this.autoPlayTrack);
					}
					Radio190580.this.autoPlayTrack = -1;
					Radio190580.this.autoPlayFirstTrack = false;
				}
				else
				{
					if (Radio190580.this.autoPlayFirstTrack)
					{
						if (mayAutoPlay)
						{
							Radio190580.this.playTrack(0);
						}
						Radio190580.this.autoPlayFirstTrack = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps pointing at the last service
			// object until a new connection or onDestroy.
			Radio190580.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Once connected, the cache service gets audio_cache.dat as its active file and is
			// asked to load Radio190580_cache.dat, then a PlaylistCacheTask reconciles the list
			// with the cache in the background; the task is kept so onStop can cancel it.
			Radio190580.this.audioCacheService = ((AudioCacheService) ((ServiceBinder) service).serviceRef.get());
			Radio190580.this.cacheServiceBound = true;
			String cacheFile = "audio_cache.dat";
			Radio190580.this.audioCacheService.setActiveFile(cacheFile);
			cacheFile = "Radio190580_cache.dat";
			Radio190580.this.audioCacheService.requestLoad(cacheFile);
			Radio190580.this.cacheTask = new PlaylistCacheTask();
			Radio190580.this.cacheTask.activity = Radio190580.this;
			Radio190580.this.cacheTask.execute();
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Disconnecting clears the bound flag and the load task reference; audioCacheService
			// itself stays set.
			Radio190580.this.cacheServiceBound = false;
			Radio190580.this.playlistLoadTask = null;
			isCachingEnabled();
		}
	};

	protected void hideRefreshItem()
	// show the progress animation on the refresh item, or remember to do so once it exists
	{
		// With an item, MenuItemCompat.b is applied to it; without one, the flag makes
		// onCreateOptionsMenu apply it once the menu is built.
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.b(this.refreshItem);
			this.startProgressWhenActionReady = false;
		}
		else
		{
			this.startProgressWhenActionReady = true;
		}
	}

	protected void showRefreshItem()
	// end the progress animation on the refresh item
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.a(this.refreshItem);
		}
		// The flag is cleared even without an item, so a menu built later does not start progress.
		this.startProgressWhenActionReady = false;
	}

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		// flash the time field while playback is paused
		{
			// Each tick applies the current phase and then flips it, so the field alternates
			// between visible and invisible; stopBlinking makes it visible again.
			if (Radio190580.this.timeText != null)
			{
				int visibility;
				if (Radio190580.this.timeVisible)
				{
					visibility = TextView.VISIBLE;
				}
				else
				{
					visibility = TextView.INVISIBLE;
				}
				Radio190580.this.timeText.setVisibility(visibility);
				Radio190580.this.timeVisible = !Radio190580.this.timeVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		// update the seek bar and the time field once a second while playing
		{
			// Runs once and reposts itself after 1000 ms only while the service reports playing,
			// so the loop ends on its own at pause or stop and is restarted through
			// updatePlaybackUi.
			if (Radio190580.this.audioService == null)
			{
				return;
			}
			if (Radio190580.this.seekBar != null)
			{
				int position = Radio190580.this.audioService.getPosition();
				// A position of -1 shows 0:00.
				if (position != -1)
				{
					Radio190580.this.seekBar.setProgress(position);
					Radio190580.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					Radio190580.this.seekBar.setProgress(position);
					Radio190580.this.setCurrentTimeText("0:00");
				}
				if (Radio190580.this.audioService.isPlaying())
				{
					Radio190580.this.seekBar.postDelayed(Radio190580.this.progressUpdater, 1000L);
				}
				return;
			}
			// Without a seek bar only the time field is updated, and the repost goes through
			// timeText.
			isTimeDisplayEnabled();
			int position = Radio190580.this.audioService.getPosition();
			if (position != -1)
			{
				Radio190580.this.setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				Radio190580.this.setCurrentTimeText("0:00");
			}
			if (Radio190580.this.audioService.isPlaying())
			{
				Radio190580.this.timeText.postDelayed(Radio190580.this.progressUpdater, 1000L);
			}
		}
	};

	// whether the seek bar is refreshed from the player
	private static boolean isSeekBarEnabled()
	{
		return false;
	}

	// whether the time field is refreshed from the player
	private static boolean isTimeDisplayEnabled()
	{
		return true;
	}

	// whether the now playing text is shown
	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	// whether this activity uses the audio cache
	private static boolean isCachingEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		// Repeat mode given to each playlist the manager delivers, and the start of the repeat
		// cycle when there is no playlist.
		return Playlist.RepeatMode.OFF;
	}

	private boolean isCachedFileAvailable(String pPath)
	// does the cached copy of the given file exist?
	{
		// False without a bound cache service or for a null or empty name; otherwise the cache
		// service maps the name to a path whose file must exist.
		return (this.audioCacheService != null) && (pPath != null) && (pPath.length() > 0) && (new File(this.audioCacheService.getFilePath(pPath)).exists());
	}

	private void stopBlinking()
	{
		// Stopping also forces the time field visible, so it is not left hidden in an off phase.
		if ((this.blinkTimer != null) && (this.timeText != null))
		{
			this.blinkTimer.stop();
			this.timeText.setVisibility(TextView.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (this.blinkTimer != null)
		{
			this.blinkTimer.start();
		}
	}

	private void resetProgress()
	// move the seek bar and the time field back to the start
	{
		// The seek bar is looked up again because onStop clears the cached reference.
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void playTrack(int position)
	// play the item at the requested position
	{
		AudioItem track;
		if (playlist != null)
		{
			// The current index is set first, so the playlist records the choice even when
			// playback cannot start.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null)
		{
			// The track is taken from the adapter; without an adapter, an item or a service
			// nothing is sent to the service.
			track = (AudioItem) playlistAdapter.getItem(position);
		}
		else
		{
			track = null;
		}

		if ((track != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			int mode = 3;
			audioService.playerType = mode;
			audioService.setAutoPlay(false);
			Intent payload = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			payload.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
			startService(payload);

			// Clearing trackTitleText makes updatePlaybackUi look the view up again and fetch the
			// now-playing text from the service.
			trackTitleText = null;
			// When not yet bound, the same play intent is used to bind, and the controls are then
			// refreshed from onServiceConnected instead of here.
			if (!serviceBound)
			{
				bindingService = true;
				bindService(payload, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String time)
	// show the playing time
	{
		if (timeText == null)
		{
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null)
		{
			timeText.setText(time);
		}
	}

	private void setTrackTitle(String trackTitle)
	// remember and show the status text
	{
		// statusText is stored even when the view is missing, so it can still be saved and
		// restored.
		statusText = trackTitle;
		if (trackTitleText == null)
		{
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null)
		{
			trackTitleText.setText(trackTitle);
		}
	}

	void showTrackInfo(final AudioItem pTrack, final ShoutcastInfo pSCInfo)
	// show the track info dialog with the retrieved info
	{
		// The running task and pending track are cleared first; the dialog work is then posted to
		// handler so it runs on the activity's thread.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					// The progress dialog (id 3) is removed before the info dialog (id 2) is
					// shown.
					Radio190580.this.removeDialog(3);
					String title;
					String description;
					// ShoutcastInfo.empty() is compared by identity and stands for no stream data.
					// Example: track "Station A" with song "Song B" gives a title of "Station A",
					// two line separators, then "Song B"; the description lists online or offline
					// status, listeners, peak, maximum and bitrate, one per line.
					if ((pSCInfo != null) && (pSCInfo != ShoutcastInfo.empty()))
					{
						String separator = System.getProperty("line.separator");
						if (pSCInfo.getSongTitle().length() > 0)
						{
							title = pTrack.title + separator + separator + pSCInfo.getSongTitle();
						}
						else
						{
							title = pTrack.title;
						}
						StringBuilder buf = new StringBuilder();
						int resId = R.string.metadata_status_offline;
						if (pSCInfo.status != 0)
						{
							resId = R.string.metadata_status_online;
						}
						buf.append(getString(resId));
						buf.append(separator);
						buf.append(getString(R.string.metadata_current_listeners, Integer.valueOf(pSCInfo.currentListeners), Integer.valueOf(pSCInfo.uniqueListeners)));
						buf.append(separator);
						buf.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(pSCInfo.peakListeners)));
						buf.append(separator);
						buf.append(getString(R.string.metadata_max_listeners, Integer.valueOf(pSCInfo.maxListeners)));
						buf.append(separator);
						buf.append(getString(R.string.metadata_bitrate, Integer.valueOf(pSCInfo.bitrate)));
						description = buf.toString();
					}
					else
					{
						title = pTrack.title;
						description = "";
					}
					Radio190580.this.trackInfoTitle = title;
					Radio190580.this.trackInfoShoutcast = description;
					// Artist, album and year are blanked so onPrepareDialog hides those sections,
					// and the scroll offset starts at the top.
					Radio190580.this.trackInfoArtist = "";
					Radio190580.this.trackInfoAlbum = "";
					Radio190580.this.trackInfoYear = "";
					Radio190580.this.trackInfoDescription = pTrack.description;

					Radio190580.this.trackInfoScrollY = 0;
					Radio190580.this.showingTrackInfo = true;
					Radio190580.this.showDialog(2);
					Radio190580.this.isNewHtml(pTrack.uri);
				}
			});
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogOnClick, DialogInterface.OnCancelListener callback)
	// show a confirmation dialog whose buttons both report to the given listener
	{
		new android.support.v7.app.AlertDialog.Builder(this).b(message).a(dialogOnClick).b(dialogOnClick).a(callback).b().show();
	}

	private void expandPlaylist()
	// expand the current playlist
	{
		Intent expandIntent = new Intent("com.mivorio.dev535138.app541766.Radio190580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio190580_PlaylistManager.class);
		// The manager's current playlist is first set to an empty shell with this class name as id
		// and the current order; the EXPAND intent then names the resource arrays to fill it from
		// and the file to save it to.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio190580/radio_playlist_541766_535138_190580";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playbackOrder = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio190580_PlaylistManager.setCurrentPlaylist(expander.build());
		int files = R.array.Radio190580_track_files;
		expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", files);
		int titles = R.array.Radio190580_track_titles;
		expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", titles);
		int descriptions = R.array.Radio190580_track_descriptions;
		expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptions);
		int trackTypes = R.array.Radio190580_track_types;
		expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypes);
		String sourceFilename = "Radio190580_playlist.json";
		expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", sourceFilename);
		boolean saveAfterExpanding = true;
		expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
		// The expansion runs in the manager service and ends in a PLAYLIST_EXPANDED or ERROR
		// broadcast; the refresh entry shows progress until then.
		startService(expandIntent);
		hideRefreshItem();
	}

	private void loadPlaylist(long pMaxAge)
	// load the saved playlist if it isn't older than the given age
	{
		// The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver expand the playlist from resources instead.
		Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio190580.PlaylistManager.action.LOAD", null, this, Radio190580_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio190580_playlist.json");
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", pMaxAge);
		startService(intent);
	}

	private void setupPlaylistAdapter()
	// show the playlist and start the requested track
	{
		if (this.recyclerView == null)
		{
			return;
		}
		// The adapter is created once; later calls only hand it the new playlist.
		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio190580));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		// The list scrolls back to the listIndex saved by savePlaybackState, 0 if none was saved.
		SharedPreferences sp = getPreferences(0);
		if (sp != null)
		{
			int listIndex = sp.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Autoplay needs the service; without it both flags stay set and onServiceConnected
		// decides later. Playback starts only when the service is stopped, or paused on another
		// playlist, so a paused track of this playlist is not restarted.
		if ((this.playlist != null) && (this.audioService != null))
		{
			if (this.autoPlayTrack >= 0)
			{
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
				{
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else
			{
				if (!this.autoPlayFirstTrack)
				{
					return;
				}
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			this.autoPlayFirstTrack = false;
		}
	}

	private void syncWithServicePlaylist(Playlist pPlaylist)
	// take over the current track and state of the playlist the service is playing
	{
		if ((this.audioService != null) && (pPlaylist != null))
		{
			// If the service holds no playlist, it simply receives pPlaylist.
			Playlist oldPlaylist = this.audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist does not match the shown one but is the same
				// playlist as pPlaylist, the current index carries over: the service playlist's
				// index if its item is what the service plays, else the playing item's index in
				// pPlaylist, searched by item and then by URI. Example: the service plays index 4
				// of an older copy whose index 4 now holds another item, so pPlaylist is searched
				// for the playing item.
				if (!oldPlaylist.matches(this.playlist))
				{
					if (!oldPlaylist.isSamePlaylist(pPlaylist))
					{
						// A different playlist in the service is left untouched and the service
						// keeps it.
						return;
					}
					int oldIndex = oldPlaylist.getCurrentIndex();
					if ((oldIndex == -1) || (!AudioItem.areSame(oldPlaylist.getItem(oldIndex), this.audioService.getCurrentItem())))
					{
						AudioItem liveTrack = this.audioService.getCurrentItem();
						if (liveTrack != null)
						{
							oldIndex = pPlaylist.indexOf(liveTrack);
							if (oldIndex == -1)
							{
								oldIndex = pPlaylist.indexOfUri(liveTrack.uri);
							}
						}
						else
						{
							oldIndex = -1;
						}
					}
					if (pPlaylist.isValidIndex(oldIndex))
					{
						pPlaylist.setCurrentIndex(oldIndex);
					}
				}
				// The playback state is copied even when the playlists already match.
				pPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(pPlaylist);
			this.audioService.playerType = 3;
		}
	}

	protected void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// bindingService blocks a second bind while the first connection is still pending; the
		// START intent also passes the player type.
		if ((!this.serviceBound) && (!this.bindingService))
		{
			this.bindingService = true;
			Intent serviceIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
			int mode = 3;
			serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", mode);
			ServiceConnection conn = this.audioServiceConnection;
			int flags = 1;
			bindService(serviceIntent, conn, flags);
		}
		// The cache service is bound whenever it is not bound yet; onStop unbinds it.
		if (!this.cacheServiceBound)
		{
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created and registered here and unregistered and set to null in onStop, so
		// each onStart registers fresh ones.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter playStateFilter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
			String action1 = "com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED";
			playStateFilter.addAction(action1);
			String action2 = "com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED";
			playStateFilter.addAction(action2);
			String action3 = "com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED";
			playStateFilter.addAction(action3);
			String action4 = "com.mivorio.dev535138.app541766.broadcast.ERROR";
			playStateFilter.addAction(action4);
			playStateFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, playStateFilter);
			}
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter ringtoneSetFilter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
			String action1 = "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR";
			ringtoneSetFilter.addAction(action1);
			ringtoneSetFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneSetFilter);
			}
		}
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.mivorio.dev535138.app541766.Radio190580.PlaylistManager.broadcast.PLAYLIST_LOADED");
			String action1 = "com.mivorio.dev535138.app541766.Radio190580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			playlistManagerReceiverFilter.addAction(action1);
			String action2 = "com.mivorio.dev535138.app541766.Radio190580.PlaylistManager.broadcast.PLAYLIST_SAVED";
			playlistManagerReceiverFilter.addAction(action2);
			String action3 = "com.mivorio.dev535138.app541766.Radio190580.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			playlistManagerReceiverFilter.addAction(action3);
			String action4 = "com.mivorio.dev535138.app541766.Radio190580.PlaylistManager.broadcast.ERROR";
			playlistManagerReceiverFilter.addAction(action4);
			playlistManagerReceiverFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerReceiverFilter);
			}
		}
		// Uses whatever audioService is already known; without it the controls wait for
		// onServiceConnected.
		updatePlaybackUi();
	}

	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if ((this.playlistIsExpandable) && (!Radio190580_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylist();
		}
		if (this.cacheTask != null)
		{
			// Cancelling lets the cache task leave its loop early; onPostExecute also skips the
			// redraw after cancellation.
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound)
		{
			ServiceConnection connection = this.audioServiceConnection;
			unbindService(connection);
			this.serviceBound = false;
			this.bindingService = false;
		}
		if (this.cacheServiceBound)
		{
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}
		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// View references are dropped so the next start looks them up again, and the refresh entry
		// stops showing progress.
		this.trackTitleText = null;
		this.seekBar = null;
		showRefreshItem();
	}

	private void savePlaylist()
	// save the current playlist
	{
		Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio190580.PlaylistManager.action.SAVE", null, this, Radio190580_PlaylistManager.class);
		String filename = "Radio190580_playlist.json";
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
		// The playlist is placed in the manager's current-playlist slot before the SAVE intent is
		// started.
		Radio190580_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent server)
		// process a message received from the playlist manager
		{
			String action = server.getAction();
			boolean link = false;
			if ("com.mivorio.dev535138.app541766.Radio190580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// link is decided before this.playlist is replaced: the service is relinked only
				// if it has no playlist or holds the same playlist as the one shown so far.
				if ((Radio190580.this.audioService != null) && ((Radio190580.this.audioService.getPlaylist() == null) || (Radio190580.this.audioService.getPlaylist().isSamePlaylist(Radio190580.this.playlist))))
				{
					link = true;
				}
				// The delivered playlist gets the default repeat mode and the order currently in
				// use, is synced with the service, shown, and saved back to the file.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.PlaybackOrder pbOrder = Radio190580.this.getPlaylistMode();
				Playlist pl = Radio190580_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					Radio190580.this.playlist = pl;
					Radio190580.this.playlist.repeatMode = repeatMode;
					Radio190580.this.playlist.playbackOrder = pbOrder;
					Radio190580.this.syncWithServicePlaylist(Radio190580.this.playlist);
					Radio190580.this.setupPlaylistAdapter();
					Radio190580.this.savePlaylist();
					if (link)
					{
						Radio190580.this.audioService.setPlaylist(Radio190580.this.playlist);
						int mode = 3;
						Radio190580.this.audioService.playerType = mode;
					}
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					Radio190580.this.updatePlaybackUi();
					if ((Radio190580.this.audioService != null) && (Radio190580.this.isPlayingThisPlaylist()) && (Radio190580.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						Radio190580.this.startBlinking();
					}
					isCachingEnabled();
				}
				return;
			}
			if ("com.mivorio.dev535138.app541766.Radio190580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is expanded from resources, and the expand
				// request also asks for saving.
				Radio190580.this.expandPlaylist();
				return;
			}
			if ("com.mivorio.dev535138.app541766.Radio190580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as a load, except that nothing is saved here and the refresh entry stops
				// its progress even when no playlist came back.
				if ((Radio190580.this.audioService != null) && ((Radio190580.this.audioService.getPlaylist() == null) || (Radio190580.this.audioService.getPlaylist().isSamePlaylist(Radio190580.this.playlist))))
				{
					link = true;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.PlaybackOrder pbOrder = Radio190580.this.getPlaylistMode();
				Playlist pl = Radio190580_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					Radio190580.this.playlist = pl;
					Radio190580.this.playlist.repeatMode = repeatMode;
					Radio190580.this.playlist.playbackOrder = pbOrder;
					Radio190580.this.syncWithServicePlaylist(Radio190580.this.playlist);
					Radio190580.this.setupPlaylistAdapter();
					if (link)
					{
						Radio190580.this.audioService.setPlaylist(Radio190580.this.playlist);
						Radio190580.this.audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				Radio190580.this.showRefreshItem();
				return;
			}
			// PLAYLIST_SAVED needs no reaction; for ERROR only ERROR_EXPANDING acts, ending the
			// refresh progress. valueOf throws on a status name the enum does not know.
			if ((!"com.mivorio.dev535138.app541766.Radio190580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
					&& ("com.mivorio.dev535138.app541766.Radio190580.PlaylistManager.broadcast.ERROR".equals(action)))
			{
				String statusExtra = server.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
				if (statusExtra != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Radio190580.this.showRefreshItem();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent server)
		// process a message received from the AudioCacheService
		{
			isCachingEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent server)
		// process a message received from the AudioService
		{
			String now_playing;
			String str2;

			str2 = server.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so playback of
			// another playlist does not change these controls.
			if (Radio190580.this.isPlayingThisPlaylist() == false)
			{
				return;
			}
			if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(str2))
			{
				str2 = server.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
				server.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name; valueOf throws on null or unknown
				// text.
				AudioService.PlaybackState st = AudioService.PlaybackState.valueOf(str2);
				switch (st)
				{
					// Preparing shows the new title, the pause button and a zeroed position.
					case Preparing:
						if (Radio190580.this.audioService != null)
						{
							now_playing = Radio190580.this.audioService.getNowPlayingText();
							Radio190580.this.setTrackTitle(now_playing);
						}
						Radio190580.this.updatePlayPauseButtons(true);
						Radio190580.this.stopBlinking();
						if (Radio190580.this.seekBar != null)
						{
							Radio190580.this.seekBar.setProgress(0);
						}
						Radio190580.this.setCurrentTimeText("0:00");
						break;
					// Stopped rewinds the position, shows play, and blanks the title unless it is
					// the no_track placeholder.
					case Stopped:
						Radio190580.this.resetProgress();
						Radio190580.this.updatePlayPauseButtons(false);
						Radio190580.this.stopBlinking();
						if (Radio190580.this.statusText != null)
						{
							String noTrack = getString(R.string.no_track);
							if (!noTrack.equals(Radio190580.this.statusText))
							{
								Radio190580.this.setTrackTitle("");
							}
						}
						break;
					// Playing refreshes the whole bar, which also restarts the once-a-second
					// updater.
					case Playing:
						isSeekBarEnabled();
						isTimeDisplayEnabled();
						Radio190580.this.updatePlaybackUi();
						Radio190580.this.updatePlayPauseButtons(true);
						Radio190580.this.stopBlinking();
						break;
					// Paused shows play and makes the time field blink.
					case Paused:
						Radio190580.this.updatePlayPauseButtons(false);
						Radio190580.this.startBlinking();
						break;
					default:
						break;
				}
				// Each state change redraws the rows so they reflect the new state.
				RecyclerView.Adapter adapter = Radio190580.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(str2))
			{
				if (Radio190580.this.seekBar != null)
				{
					// SEEK_POSITION defaults to 0 when missing and is formatted by TimeFormatter.
					int currentSeekMs = server.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
					Radio190580.this.seekBar.setProgress(currentSeekMs);
					Radio190580.this.setCurrentTimeText(TimeFormatter.format(currentSeekMs));
					return;
				}
				isTimeDisplayEnabled();
				int currentSeekMs = server.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
				Radio190580.this.setCurrentTimeText(TimeFormatter.format(currentSeekMs));
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str2))
			{
				isNowPlayingTextEnabled();
				now_playing = server.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; a real text arriving while stopped
				// is blanked unless the placeholder is what is showing.
				if ((now_playing == null) || (now_playing.length() == 0))
				{
					now_playing = getString(R.string.no_track);
				}
				else if ((Radio190580.this.audioService != null)
						&& (Radio190580.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						&& (Radio190580.this.statusText != null)
						&& (!Radio190580.this.statusText.equals(Radio190580.this.getString(R.string.no_track))))
				{
					now_playing = "";
				}
				Radio190580.this.setTrackTitle(now_playing);
			}
			else if ((!"com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(str2))
					&& ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(str2)))
			{
				// Errors replace the title with the service's message when one is given;
				// TRACK_CHANGED needs no reaction here.
				str2 = server.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
				if (str2 != null)
				{
					Radio190580.this.setTrackTitle(str2);
				}
			}
		}
	}

	protected void onResume()
	{
		super.onResume();
	}

	private boolean canWriteSettings()
	// can we set ringtones, etc
	{
		boolean canWrite = true;
		// Before API 23 (M) the write-settings right is treated as granted.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistIsExpandable)
		{
			// On return to an expandable playlist the manager's last status decides: EXPANDED
			// redoes the expansion, SAVED reloads the file if under a day old, and any other
			// status leaves the playlist as it is.
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio190580_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Cleared again in onPause.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle pSavedInstanceState)
	// save the state of this activity to the given Bundle
	{
		super.onSaveInstanceState(pSavedInstanceState);
		if (this.pendingTrack != null)
		{
			pSavedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		// Keys must match those read in onCreate.
		pSavedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		pSavedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no value
		// is written and onCreate falls back to 0.
		if ((this.showingTrackInfo) && (trackInfoView != null))
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				this.trackInfoScrollY = v.getScrollY();
				pSavedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		pSavedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		pSavedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		pSavedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		pSavedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		pSavedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		pSavedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		pSavedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
		pSavedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		pSavedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		pSavedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle pSavedInstanceState)
	{
		super.onRestoreInstanceState(pSavedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int pId)
	{
		switch (pId)
		{
			case 2:
				// Dialog 2 inflates a fresh trackInfoView, which onPrepareDialog fills and
				// onSaveInstanceState reads the scroll from; OK and cancel both clear
				// showingTrackInfo.
				Radio190580.this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface pDialog, int which)
					{
						Radio190580.this.showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener onOkCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface pDialog)
					{
						Radio190580.this.showingTrackInfo = false;
					}
				};
				return new android.support.v7.app.AlertDialog.Builder(this).a().a(Radio190580.this.trackInfoView).a(onOkClickListener).a(onOkCancelListener).b();
			case 3:
				// Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
				// info task and drops the pending track.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener onProgressCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface pDialog)
					{
						if (Radio190580.this.trackInfoTask != null)
						{
							Radio190580.this.trackInfoTask.cancel(true);
							Radio190580.this.trackInfoTask = null;
							Radio190580.this.pendingTrack = null;
							Radio190580.this.removeDialog(3);
						}
					}
				};
				progressDialog.setOnCancelListener(onProgressCancelListener);
				return progressDialog;
			default:
				return super.onCreateDialog(pId);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each section (artist, album, year, stream, description) shows its heading, rule line
			// and text only when its value is non-empty, and is hidden otherwise.
			if ((Radio190580.this.showingTrackInfo) && (trackInfoView != null))
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					// An empty or missing title is replaced by the track_has_no_title text.
					if ((Radio190580.this.trackInfoTitle == null) || (Radio190580.this.trackInfoTitle.length() <= 0))
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
					else
					{
						titleTextView.setText(Radio190580.this.trackInfoTitle);
					}
				}
				View artistHeadingV = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineV = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((Radio190580.this.trackInfoArtist != null) && (Radio190580.this.trackInfoArtist.length() > 0))
				{
					if (artistHeadingV != null)
					{
						artistHeadingV.setVisibility(View.VISIBLE);
					}
					if (artistLineV != null)
					{
						artistLineV.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(Radio190580.this.trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingV != null)
					{
						artistHeadingV.setVisibility(View.GONE);
					}
					if (artistLineV != null)
					{
						artistLineV.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingV = trackInfoView.findViewById(R.id.album_heading);
				View albumLineV = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((Radio190580.this.trackInfoAlbum != null) && (Radio190580.this.trackInfoAlbum.length() > 0))
				{
					if (albumHeadingV != null)
					{
						albumHeadingV.setVisibility(View.VISIBLE);
					}
					if (albumLineV != null)
					{
						albumLineV.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(Radio190580.this.trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingV != null)
					{
						albumHeadingV.setVisibility(View.GONE);
					}
					if (albumLineV != null)
					{
						albumLineV.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingV = trackInfoView.findViewById(R.id.year_heading);
				View yearLineV = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((Radio190580.this.trackInfoYear != null) && (Radio190580.this.trackInfoYear.length() > 0))
				{
					if (yearHeadingV != null)
					{
						yearHeadingV.setVisibility(View.VISIBLE);
					}
					if (yearLineV != null)
					{
						yearLineV.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(Radio190580.this.trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingV != null)
					{
						yearHeadingV.setVisibility(View.GONE);
					}
					if (yearLineV != null)
					{
						yearLineV.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutCastHeadingV = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutCastLineV = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutCastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((Radio190580.this.trackInfoShoutcast != null) && (Radio190580.this.trackInfoShoutcast.length() > 0))
				{
					if (shoutCastHeadingV != null)
					{
						shoutCastHeadingV.setVisibility(View.VISIBLE);
					}
					if (shoutCastLineV != null)
					{
						shoutCastLineV.setVisibility(View.VISIBLE);
					}
					if (shoutCastTextView != null)
					{
						shoutCastTextView.setText(Radio190580.this.trackInfoShoutcast);
						shoutCastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutCastHeadingV != null)
					{
						shoutCastHeadingV.setVisibility(View.GONE);
					}
					if (shoutCastLineV != null)
					{
						shoutCastLineV.setVisibility(View.GONE);
					}
					if (shoutCastTextView != null)
					{
						shoutCastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingV = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineV = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((Radio190580.this.trackInfoDescription != null) && (Radio190580.this.trackInfoDescription.length() > 0))
				{
					if (descriptionHeadingV != null)
					{
						descriptionHeadingV.setVisibility(View.VISIBLE);
					}
					if (descriptionLineV != null)
					{
						descriptionLineV.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(Radio190580.this.trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text has been laid
							// out.
							Runnable runnable = new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, Radio190580.this.trackInfoScrollY);
								}
							};
							scrollView.post(runnable);
						}
						return;
					}
				}
				else
				{
					if (descriptionHeadingV != null)
					{
						descriptionHeadingV.setVisibility(View.GONE);
					}
					if (descriptionLineV != null)
					{
						descriptionLineV.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the info fetch for pendingTrack: live streams use StreamInfoTask,
			// assets AssetInfoTask, and anything else RemoteInfoTask.
			AudioItem pTrack = Radio190580.this.pendingTrack;
			if (pTrack != null)
			{
				if (pTrack.type.isLiveStream())
				{
					String url = pTrack.uri;
					// A stream URL equal to lastBadHtml skips the fetch and shows the dialog with
					// empty stream info at once.
					if (isNewHtml(url))
					{
						Radio190580.this.pendingTrack = pTrack;
						StreamInfoTask.DownloadListener2 callback = new Radio190580ShoutcastInfoListener(Radio190580.this, pTrack);
						StreamInfoTask task = new StreamInfoTask(callback);
						Radio190580.this.trackInfoTask = task;
						task.execute(new String[] { url });
						return;
					}
					Radio190580.this.showTrackInfo(pTrack, ShoutcastInfo.empty());
					return;
				}
				Radio190580.this.pendingTrack = pTrack;
				TrackInfoCallback callback = new Radio190580TrackInfoListener(Radio190580.this, pTrack);
				if (pTrack.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					Radio190580.this.trackInfoTask = task;
					try
					{
						String url = pTrack.uri;
						// Asset paths are prefixed with the playlist folder when it is non-empty.
						// Example: folder "radio" and URI "a.mp3" open "radio/a.mp3"; with no
						// folder, "a.mp3".
						String folder = Radio190580.this.playlist != null ? Radio190580.this.playlist.folder : null;
						String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						Radio190580.this.trackInfoTask = null;
						Radio190580.this.pendingTrack = null;
						if (Radio190580.this.handler != null)
						{
							Radio190580.this.handler.post(new ShowTrackInfoTask(Radio190580.this, pTrack));
						}
						return;
					}
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
				Radio190580.this.trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] { pTrack.uri });
				return;
			}
			// Without a pending track, TrackInfoErrorRunnable is posted instead.
			if (Radio190580.this.handler != null)
			{
				Radio190580.this.handler.post(new TrackInfoErrorRunnable(Radio190580.this));
			}
		}
	}

	private void updatePlaybackUi()
	// show the state of the player if it is playing this playlist
	{
		// Nothing changes unless the service holds this playlist.
		if ((audioService != null) && (isPlayingThisPlaylist()))
		{
			if (audioService.hasTrack())
			{
				// The title is fetched from the service only when no title view is cached, as
				// right after playTrack cleared it.
				if (trackTitleText == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if ((audioService.isPlaying()) && (timeText != null))
				{
					// The updater is posted only when the time field exists, and it then reposts
					// itself through the seek bar or the time field.
					timeText.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			// Buttons follow the service's playing flag: pause while playing, play otherwise.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onDestroy()
	{
		// The info task and blink timer are stopped and the service references cleared before the
		// base class tears the activity down.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		if (this.blinkTimer != null)
		{
			this.blinkTimer.stop();
		}
		Radio190580.this.pendingTrack = null;
		Radio190580.this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults)
	// called when we call requestPermissions and the user responds
	{
		// The request code is the parked operation from setAsAudioWithPermission: 1 ringtone, 2
		// notification, 3 alarm, the last mapped to sound type 4. A result counts as granted only
		// if its first entry is 0, PERMISSION_GRANTED.
		boolean isPermissionGranted = (pGrantResults.length > 0) && (pGrantResults[0] == 0);
		switch (pRequestCode)
		{
			case 1:
				if (isPermissionGranted)
				{
					setAsAudio(this.pendingPosition, 1);
				}
				break;
			case 2:
				if (isPermissionGranted)
				{
					setAsAudio(this.pendingPosition, 2);
				}
				break;
			case 3:
				if (isPermissionGranted)
				{
					setAsAudio(this.pendingPosition, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults);
				break;
		}
		// The parked operation is cleared for every request code, including those passed to the
		// base class.
		this.pendingOperation = -1;
		this.pendingPosition = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position and playback state are saved on every pause so setupPlaylistAdapter can
		// restore the list position.
		savePlaybackState();
		this.retainingInstance = false;
	}

	private void setAsAudioWithPermission(int pOperation, int pPosition)
	// request permission to write UNLESS we already have it
	{
		this.pendingOperation = pOperation;
		this.pendingPosition = pPosition;
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		// 0 is PERMISSION_GRANTED; without the storage permission the operation stays parked and
		// the answer arrives in onRequestPermissionsResult with the operation as request code.
		if (ContextCompat.checkSelfPermission(this, permission) != 0)
		{
			// When a rationale is due, a confirmation dialog explains the request first, and only
			// its positive button asks the system.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface pDialog, int pWhich)
					{
						switch (pWhich)
						{
							case -2:
								Radio190580.this.pendingOperation = -1;
								Radio190580.this.pendingPosition = -1;
								break;
							case -1:
								String[] permissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
								ActivityCompat.requestPermissions(Radio190580.this, permissions, Radio190580.this.pendingOperation);
								break;
							default:
								Radio190580.this.pendingOperation = -1;
								Radio190580.this.pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface pDialog)
					{
						Radio190580.this.pendingOperation = -1;
						Radio190580.this.pendingPosition = -1;
					}
				};
				showConfirmDialog(message, listener, onCancel);
				return;
			}
			String[] permissions = new String[] { permission };
			ActivityCompat.requestPermissions(this, permissions, pOperation);
			return;
		}
		// With the permission already held the operation runs at once, operation 3 becoming sound
		// type 4, and the parked values are cleared.
		switch (pOperation)
		{
			case 1:
				setAsAudio(pPosition, 1);
				break;
			case 2:
				setAsAudio(pPosition, 2);
				break;
			case 3:
				setAsAudio(pPosition, 4);
				break;
			default:
				break;
		}
		this.pendingOperation = -1;
		this.pendingPosition = -1;
	}

	private boolean hasPhone()
	// does this device have a phone capability?
	{
		boolean hasPhone = true;
		TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
		// Without a TelephonyManager the device is treated as having a phone; phone type 0,
		// PHONE_TYPE_NONE, means it has none.
		if (localTelephonyManager != null)
		{
			int phoneType = localTelephonyManager.getPhoneType();
			if (phoneType == 0)
			{
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	@Override
	protected void onToolbarSwatchReady(int pSwatchColor, int pTextColor)
	// color the media controls to match the toolbar
	{
		// A swatch of -1 keeps the current background; the controls are re-tinted in either case,
		// and a text color of -1 falls back to the theme.
		if (pSwatchColor != -1)
		{
			this.controlsBackgroundColor = pSwatchColor;
			LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (localLinearLayout != null)
			{
				localLinearLayout.setBackgroundColor(this.controlsBackgroundColor);
			}
		}
		applyToolbarTheme(pTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void applyToolbarTheme(int pColor)
	// tint the media controls; -1 takes the color from the toolbar theme
	{
		int attrResult;
		// With -1 the tint is the toolbar theme's text color; if that theme attribute is missing,
		// controlsColor keeps its previous value, starting from its field default.
		if (pColor == -1)
		{
			attrResult = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attrResult != 0)
			{
				pColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResult));
				controlsColor = pColor;
			}
		}
		else
		{
			controlsColor = pColor;
		}
		secondaryControlsColor = controlsColor;
		// secondaryControlsColor starts equal to controlsColor and becomes the theme's secondary
		// text color when a toolbar theme is set.
		attrResult = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attrResult != 0)
		{
			secondaryControlsColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attrResult), controlsColor);
		}
		// Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
		// replaces its color; the title and time text take the same color.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(controlsColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(controlsColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
		{
			view.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Walks activity.playlist off the main thread and returns a Boolean telling whether any cache
	 * entry changed; activity must be set before execute, as cacheServiceConnection does.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Radio190580 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		// bring the cache states of the playlist items in line with the cached files and the player
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if ((playlist != null) && (activity.audioCacheService != null))
			{
				// Queued downloads start only while NetworkState reports a connection.
				boolean downloadAllowed = NetworkState.isConnected();
				AudioService audioService = activity.audioService;
				if (audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// For another playlist the current item is AudioItem.empty(), which the rows
					// are compared against.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each step, so the cancel in onStop ends it
					// early.
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrentItem = track.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded entry whose file is gone loses its downloaded
								// flag. An entry in state
								// DOWNLOADED without the flag gets the flag if the file exists,
								// and falls back to NONE otherwise.
								if (cacheItem.retained)
								{
									if (!activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemRetained(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemRetained(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only for downloadable non-live
								// tracks; entries still marked playing or streaming that are not
								// the current item of this playlist become STOPPED.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
								{
									if ((track.isDownloadable()) && (!track.type.isLiveStream()))
									{
										activity.audioCacheService.download(track.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused; in any other state it is skipped
							// without counting as a change.
							if (isCurrentPlaylist && isCurrentItem)
							{
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!audioService.isPaused())
									{
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the downloaded-file check runs; retained
					// entries whose file exists and entries not in DOWNLOADED are skipped.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.retained)
								{
									if (activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemRetained(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemRetained(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// changed stays false when there is no playlist or no cache service.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and something changed.
			if ((!isCancelled()) && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
