/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with an AudioCacheService tracking downloaded copies of tracks. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved as JSON by the
 * Radio149592_PlaylistManager service, which reports back through local broadcasts that adopt the
 * new playlist, hand it to the audio service and refresh the adapter. The player strip (title,
 * elapsed time, play and pause) follows service broadcasts, a once-a-second poller and a blink
 * timer while paused. Services are bound and receivers registered in onStart, then released in
 * onStop. The context menu offers track info dialogs, ringtone, notification and alarm sounds
 * behind permission round trips, sharing, and cache actions.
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
 * The activity is its own click, row-click and row context-menu listener; PlaylistAdapter calls
 * back into onItemClick and onCreateContextMenu with a row position.
 */
public class Radio149592 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The wait dialog runs
	 * while a track info task works, and showTrackInfo swaps it for the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_WAIT = 3;

	private int    toolbarSwatchColor;
	/**
	 * Last text passed to setTrackTitle. It is saved under "StatusText" and compared with the
	 * no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;

	/**
	 * Set from the binder when the service connects and nulled in onDestroy, so nearly every use
	 * checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A fresh sync task is started each time the cache service connects; onStop cancels and drops
	 * it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once by onCreateDialog and reused by onPrepareDialog to fill the rows and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Track info dialog contents. fillTrackInfo writes them, onPrepareDialog reads them, and they
	 * go through the saved instance state so the dialog can be refilled after the activity is
	 * recreated.
	 */
	int            trackInfoScrollY;
	String         trackTitle;
	String         trackAlbum;
	String         trackArtist;
	String         trackYear;
	String         trackShoutcast;
	String         trackDescription;
	/**
	 * Item whose info is being fetched; set while the wait dialog is up and cleared once the info
	 * dialog is shown or the fetch is cancelled. It is saved as a parcelable so a recreated
	 * activity knows a fetch was in progress.
	 */
	AudioItem      pendingTrackItem;
	TrackInfoTask  currentTask;
	/**
	 * isNewHtml treats a uri equal to this value as not new, and onPrepareDialog then shows a live
	 * stream's info as empty instead of fetching it. The value is saved and restored under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist goes through the playlist manager instead of being built straight
	 * from resources; it decides loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification, and cleared once the first
	 * autoplay decision is made, so autoplay happens at most once per launch.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and reset in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner that was asked for before the options menu existed;
	 * onCreateOptionsMenu starts it once the refresh item can be found.
	 */
	private boolean progressStartPending;
	/**
	 * Keeps the refresh item in the options menu; without it the item is removed.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;

	/**
	 * The playlist the list shows. It may be the very object the audio service holds, after
	 * onServiceConnected adopts the service's copy, or a separate one.
	 */
	private Playlist currentPlaylist;
	private PlaylistLoadTask playlistLoadTask;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate resolves the app name resource; share actions use it when they have no
	 * text.
	 */
	int defaultTitleRes = -1;

	/**
	 * The ringtone type code (1 ringtone, 2 notification, 3 alarm, the same numbers as the context
	 * menu groups) and the playlist index are kept across the permission dialogs and the system
	 * settings screen; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg  = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int controlColor = 0xDfFFFFFF;
	private int controlTintColor = 0xDfFFFFFF;

	/**
	 * serviceBindRequested covers the gap between bindService and the connection callback so
	 * onStart and playTrack do not bind twice; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Gates for the context menu entries and their handlers. Ringtone, notification and alarm
	 * start false, so those entries only appear if these flags are changed.
	 */
	private boolean ringtoneAllowed      = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed    = false;
	private boolean shareAllowed         = true;
	private boolean shareMenuVisible     = true;

	/**
	 * Flipped on every blink tick; the next tick shows the time when it is true and hides it when
	 * it is false.
	 */
	private boolean    blinkVisible = false;

	/**
	 * Created with the activity, so it posts to that thread; showTrackInfo and the asset fallback
	 * use it to run dialog work there whichever thread the info task calls back on.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when bindService completes, from onStart or from playTrack when the service was not yet
	 * bound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The binder carries a reference to the service; audioService stays null if that
			// reference is empty, and the checks below skip the playlist work then.
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			syncPlayerUi();
			// If our playlist is already paused in the service, the elapsed time starts blinking
			// at once instead of waiting for the next state broadcast.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// When the service already holds the same playlist, its copy replaces ours so the
			// selected track and playback state shown match what is playing; a different or empty
			// service playlist is replaced by ours.
			if (currentPlaylist != null && audioService != null) {
				
				// See if the service has a playlist
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					
					// If it's still the same as ours, use the service's copy
					boolean samePlaylist = currentPlaylist.isSamePlaylist(playlist);
					if (samePlaylist) {
						currentPlaylist = playlist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					// Tell the service about our playlist
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// An explicit AutoPlayTrack from the intent wins over the generic autoplay of
				// track 0. Both flags are cleared so autoplay happens at most once; refreshAdapter
				// consumes the same flags if the playlist arrives later. As there, it starts only
				// when the service is stopped, or paused on a different playlist.
				boolean playlistPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistPlaying);
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * The order matters: the active cache file is set and the load requested before CacheSyncTask
	 * reads the cache states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			// Fixed file names passed to the cache service; the sync task only runs after both
			// calls.
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio149592_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio149592.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playlistLoadTask = null;
		}
	};

	// Toggles the visibility of the elapsed time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so it ends by itself on pause or stop. It reposts on the seek bar when there is
	 * one, otherwise on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int seekPos = audioService.getPosition();
					// A position of -1 means none; the bar gets -1 and the text shows "0:00"
					// instead of a formatted time.
					if (seekPos != -1) {
						progressBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					}
					else {
						progressBar.setProgress(seekPos);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						progressBar.postDelayed(this, 1000);
					}
				}
				else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					}
					else {
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the text shared for a playlist item. With a title, any non-empty album, artist and
	 * year follow in brackets in that order, separated by commas: title "A", artist "B", empty
	 * album, year "1999" gives "A (B, 1999)". A remote item adds its uri after a space. Without a
	 * title only the uri is used. The whole result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		StringBuilder sb = new StringBuilder();
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					sb.append(title).append(" (");
					if (hasAlbum) {
						sb.append(album);
						if (hasArtist) {
							sb.append(", ").append(artist);
						}
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasArtist) {
						sb.append(artist);
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasYear) {
						sb.append(year);
					}
					sb.append(")");
				} else {
					sb.append(title);
				}
				if (item.isRemote()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(item.uri);
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					sb.append(item.uri);
				}
			}
		}
		return getString(R.string.listening_to, sb.toString());
	}

	/**
	 * Sets a ringtone of the given type once WRITE_EXTERNAL_STORAGE is granted. If it is already
	 * granted the work runs at once and the pending values are cleared. Otherwise the type doubles
	 * as the permission request code, and onRequestPermissionsResult finishes the job with the
	 * stored index.
	 */
	private void checkPermissionAndSetRingtone(final int type, final int rawIndex) {
		pendingRequestCode = type;
		pendingRequestArg  = rawIndex;
		final int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirm dialog explains first;
			// only its positive button requests the permission, and every other answer or a cancel
			// clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio149592.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showConfirmDialog(msg, listener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			switch (type) {
			case 1: setRingtone(rawIndex, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setRingtone(rawIndex, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setRingtone(rawIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, no older than
	 * maxAgeMillis. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent load = new Intent("com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.action.LOAD", null,
				this, Radio149592_PlaylistManager.class);
		load.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149592_playlist.json");
		load.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(load);
	}

	/**
	 * Called from info task callbacks and from onPrepareDialog. Task state is cleared at once, but
	 * the dialog swap is posted: the wait dialog is removed, the fields filled, the scroll reset
	 * to the top and the info dialog shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(DIALOG_TRACK_WAIT);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The mode is written to our playlist and to the service's, since these may be two objects,
	 * and stored under "PLAYLIST_MODE" with a blocking commit. The options menu passes null text
	 * and so shows no toast.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String statusText)
	{
		// Update playlist, service, and saved preferences
		
		if (currentPlaylist != null) {
			currentPlaylist.playbackOrder = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Show status
		
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}
	
	/**
	 * Like setShuffleMode, but the service gets the mode through its setter and it is stored under
	 * "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
	{
		// Save the repeat mode - set the AudioService's repeat mode
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Show status
		
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Info counts only if non-null and not the object ShoutcastInfo.empty() returns, which is
	 * compared by reference. The song title then goes under the item title after a blank line, and
	 * the stream text lists status, current and unique listeners, peak, maximum and bitrate on
	 * separate lines. Artist, album and year are always emptied, so onPrepareDialog hides those
	 * rows.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcast;
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineBreak = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
			}
			else {
				trackTitle = item.title;
			}
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineBreak)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineBreak)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineBreak)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineBreak)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * The listeners passed in tell buttons apart by their which argument, so one click listener
	 * serves every button.
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.b(msg)
				.a(clickListener)
				.b(clickListener)
				.a(cancelListener)
				.b()
				.show();
	}

	/**
	 * Pause shows only when the service is playing and holds our playlist; in every other case
	 * play shows. Buttons are looked up on first use because onStop does not clear them but
	 * layouts may inflate late.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playlistPlaying = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and a file that exists at the path
	 * the service gives for it.
	 */
	private boolean isCachedFileValid(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri is never new; any other uri is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Opens the system screen that grants write-settings access, with request code 50.
	 * onActivityResult checks the grant and continues into checkPermissionAndSetRingtone with the
	 * stored type and index.
	 */
	private void requestWriteSettingsPermission(final int type, final int rawIndex) {
		pendingRequestCode = type;
		pendingRequestArg  = rawIndex;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRequestArg = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingRequestArg = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showConfirmDialog(msg, listener, cancelListener);
	}

	/**
	 * Hands a newly loaded playlist to the audio service. If the service plays some other
	 * playlist, it is left alone. If it plays an older copy of this playlist, the new one is
	 * pointed at the track being played: the service's own index when it still names the current
	 * item, otherwise a search by item and then by uri. The playback state is copied across before
	 * the hand-over.
	 */
	private void syncAudioServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Reached when the service playlist does not match ours; when it does, the index
				// search is skipped and only the state is copied.
				if (!servicePlaylist.matches((Object)currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// Keep the track the service is playing selected in the new playlist
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// A stale service index, say 4 after the item at 4 changed, fails the sameness
					// test, so the playing item is looked up in the new playlist instead.
					if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}
					// An index of -1 or one outside the new playlist leaves its selection as it
					// was.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is kept and reused, so a new message replaces the text of one still showing
	 * instead of queueing behind it. Null or empty text shows nothing.
	 */
	private void showToast(String title)
	{
		if (title != null && title.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(title);
				toast.show();
			}
		}
	}

	/**
	 * A white swatch means no usable colour, so the toolbar theme's text colour is used; any other
	 * value is used as is. The colour is applied to play, pause, stop, the track title and the
	 * time.
	 */
	private void applyToolbarTheme(int swatchColor)
	{
		if (swatchColor == Color.WHITE) {
			int themeKey = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeKey != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeKey));
			}
		}
		else {
			controlColor = swatchColor;
		}
		
		controlTintColor = controlColor;
		int themeKey = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeKey != 0) {
			controlTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeKey), controlColor);
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(controlColor);
		}
		
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(controlColor);
		}
		
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * for the ringtone type a phone radio. Each failure shows a long toast and stops. On success
	 * SetRingtoneService gets the item, the playlist folder and the type, and reports through
	 * RINGTONE_SET or ERROR broadcasts.
	 */
	private void setRingtone(int rawIndex, int type)
	{
		String status = Environment.getExternalStorageState();
		boolean hasStorage = Environment.MEDIA_MOUNTED.equals(status);
		if (!hasStorage) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (currentPlaylist != null) {
			AudioItem audioItem = currentPlaylist.isValidIndex(rawIndex) ? currentPlaylist.getItem(rawIndex) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				boolean hasPhone = hasPhoneService();
				if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent ringIntent = new Intent(this, SetRingtoneService.class);
				ringIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", audioItem);
				ringIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
				ringIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
				startService(ringIntent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String s)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * The current index is set first so the playlist handed to the service already points at the
	 * track. The title view is dropped so syncPlayerUi looks it up again and rewrites the title.
	 * When the service is not bound yet, the same intent is used to bind and the connection
	 * callback refreshes the UI instead.
	 */
	private void playTrack(final int index)
	{
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The track comes from the adapter, so nothing is played before the adapter exists or for
		// an index it has no item for.
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		
		if (track != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Tell the service to play the selected track
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
			startService(playIntent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlayerUi();
		}
	}

	private void setTrackTitle(String s)
	{
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; anything else throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		int stringId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private static String getEventName() {
		// Always gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. A bare playlist
	 * with our id, path, shuffle mode and repeat OFF is placed in the manager first; the EXPAND
	 * request then fills it from the arrays and saves it as JSON. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void reloadPlaylist()
	{
		Intent expand = new Intent("com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio149592_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio149592/radio_playlist_541766_535138_149592";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio149592_PlaylistManager.setCurrentPlaylist(expander.build());
		expand.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149592_track_files);
		expand.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149592_track_titles);
		expand.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149592_track_descriptions);
		expand.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149592_track_types);
		expand.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149592_playlist.json");
		expand.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time and afterwards just swaps its playlist. The saved
	 * "listIndex" is scrolled to each time. Autoplay needs both a playlist and a bound service, so
	 * it runs from here or from onServiceConnected, whichever finds both present first.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		
		// Update the view
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
					R.layout.audio_list_row_radio149592));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		
		// Restore list scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
		
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending autoplay the method returns here, leaving the flag false as it
				// was.
				if (!autoPlayPending) {
					return;
				}
				boolean playlistPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file for shuffle and repeat, apart from the activity's own
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the mode from our playlist first, then from the service, and falls back to SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder mode = null;
		if (mode == null) {
			if (currentPlaylist != null) {
				return currentPlaylist.playbackOrder;
			}
			if (audioService != null) {
				return audioService.getPlaybackOrder();
			}
			mode = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		
		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) under "listIndex", plus
	 * the playlist's state name and current index. Nothing is stored before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		// First get the position of the first visible list item
		int index = 0;
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem != -1) {
				index = firstItem;
			}

			// Save the list position and player state
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist as ours, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null
				&& currentPlaylist != null
				&& currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so it counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without a refresh item yet, the request is remembered so onCreateOptionsMenu can start the
	 * spinner later.
	 */
	private void startRefreshSpinner() {
		boolean pending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
			pending = false;
		}
		progressStartPending = pending;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Does nothing unless the service holds our playlist. The title is only rewritten when the
	 * title view was dropped, by playTrack or onStop. While playing, one progress update is posted
	 * a second later and keeps reposting itself.
	 */
	private void syncPlayerUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					setTimeText(TimeFormatter.format(seekPos));
				}
				else {
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is placed in the manager before the SAVE request, which names the JSON file.
	 */
	private void savePlaylist()
	{
		Intent save = new Intent("com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.action.SAVE", null,
				this, Radio149592_PlaylistManager.class);
		save.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149592_playlist.json");
		Radio149592_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(save);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = getEventName();
		String valueName = getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry is the action code onContextItemSelected switches on, and the
	 * item id carries the row position: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. Ringtone also needs a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio149592_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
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

	/**
	 * Code 50 is the return from the write-settings screen. If access is now granted and a request
	 * is pending, it goes on to the storage permission step; otherwise the pending values are
	 * cleared. Every result still goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Permission granted
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					checkPermissionAndSetRingtone(pendingRequestCode, pendingRequestArg);
				}
			}
			else {
				// Permission denied
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the current index, or 0 without a playlist. Previous and next go through the
	 * service only when it holds our playlist; otherwise the selection moves in our playlist and
	 * the list is redrawn. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back. Shuffle goes to
	 * SHUFFLE only from SEQUENTIAL and to SEQUENTIAL from any other mode.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playlistIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", playlistIndex);
					playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					String eventName = getEventName();
					String valueName = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (currentPlaylist != null) {
					currentPlaylist.previous();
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
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (currentPlaylist != null) {
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode currentRepeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentRepeatMode) {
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

	/**
	 * The item id is the row position and the group id the action. Handled groups return true even
	 * when a gate flag or a null check made them do nothing; unknown groups and a position of -1
	 * go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					// With write-settings access the storage permission step follows; without it
					// the settings screen comes first and onActivityResult continues later.
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(item.getGroupId(), position);
					}
					else {
						requestWriteSettingsPermission(item.getGroupId(), position);
					}
				}
				break;
			case 2:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(item.getGroupId(), position);
					}
					else {
						requestWriteSettingsPermission(item.getGroupId(), position);
					}
				}
				break;
			case 3:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(item.getGroupId(), position);
					}
					else {
						requestWriteSettingsPermission(item.getGroupId(), position);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent sendIntent = null;
					
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							// The share text has the same shape as the share menu's fallback path,
							// built by describeItem.
							String shareText = describeItem(audioItem);
							if (shareText.length() == 0) {
								int strId = defaultTitleRes;
								String title = AppInfo.getAppName(this, strId);
								shareText = getString(R.string.listening_to, title);
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						// The wait dialog's onPrepareDialog starts the fetch for pendingTrackItem.
						showDialog(DIALOG_TRACK_WAIT);
					}
				}
				break;
			case 11:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					// Download-and-play is offered only for downloadable items that are not live
					// streams.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						final String url = audioItem.uri;
						boolean queued = false;
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so two pending intents from this path are not merged into one.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = null;
						
						// Intent for the audio service to play the requested track once it is downloaded
						final Playlist listPlaylist = currentPlaylist;
						final String title = audioItem.title;
						// The play request carries the track index, player type, playlist id, the
						// manager prefix, the title when present and a PendingIntent that loads
						// the saved playlist file.
						Intent serviceIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
						if (listPlaylist != null) {
							serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", listPlaylist.id);
						}
						serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
								Radio149592_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
						}
						Intent loadIntent = Radio149592_PlaylistManager.createLoadIntent(this, "Radio149592_playlist.json");
						serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service queues the download with the play intent
							// directly; otherwise a DOWNLOAD intent starts the service with
							// autoplay on and the same pending intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(url, false, true, pendingIntent);
								queued = true;
							}
							else {
								Intent cacheStart = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheStart.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", url);
								cacheStart.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
								cacheStart.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheStart);
								queued = true;
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (queued) {
							String eventName = getEventName();
							String valueName = getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					// Plain download: the same checks as download-and-play, with autoplay off when
					// going through a service intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						final String url = audioItem.uri;
						if (audioCacheService != null) {
							audioCacheService.download(url);
						}
						else {
							Intent cacheStart = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheStart.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", url);
							cacheStart.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
							startService(cacheStart);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; without one nothing happens.
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						final String url = audioItem.uri;
						audioCacheService.cancelDownload(url);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				String eventName = getEventName();
				String valueName = getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null && currentPlaylist != null) {
					// Pause, stop and restart apply only when the service holds our playlist and
					// this row is its current index.
					boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && currentPlaylist != null) {
					boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18:
				if (audioService != null && currentPlaylist != null) {
					boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
					boolean updateUi = false;
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The service restarts its playback and the cached progress for the row is
						// set to 0. For a row that is not playing, only the cached progress is
						// reset, which needs the cache service.
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
						}
						updateUi = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
						updateUi = true;
					}
					if (updateUi) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						final String url = audioItem.uri;
						if (audioCacheService != null) {
							// Deleting works through the bound service or, when unbound, a DELETE
							// intent naming the uri.
							audioCacheService.deleteCached(url);
						}
						else {
							Intent cacheStart = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheStart.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", url);
							startService(cacheStart);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Steps in order: inflate the control strip, wire the buttons, set up the list, restore saved
	 * state, read the autoplay extras, then get the playlist. If the manager is not already busy,
	 * an expandable playlist is loaded through it and any other playlist is built from the
	 * resource arrays and shown at once. If the manager is busy, its broadcasts deliver the
	 * playlist and the spinner shows during an expansion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio149592_activity_title);
		
		ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);
		if (placeholder != null) {
			placeholder.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's.
			placeholder.setInflatedId(View.NO_ID);
			if (placeholder.inflate() == null) {
				placeholder.setVisibility(View.GONE);
			}
		}
		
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
		
		if (defaultTitleRes == -1) {
			defaultTitleRes = AppInfo.getAppNameResId(this);
		}

		boolean trackInfoPending = false;
		
		if (savedInstanceState != null) {
			// A restored pendingTrackItem also counts as pending track info, which affects the
			// playlist load age below.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// On recreation the autoplay extra is ignored, so rotating does not start the track
			// again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = savedInstanceState == null && !fromNotification;
		
		if (!Radio149592_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio149592_track_types, R.array.Radio149592_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Pending or shown track info asks for age 0; otherwise one day, 24 * 60 * 60 *
				// 1000 = 86,400,000 ms.
				long maxAge = showingTrackInfo || trackInfoPending ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio149592/radio_playlist_541766_535138_149592";
				expander = expander.withResources(this, R.array.Radio149592_track_files, R.array.Radio149592_track_titles,
						R.array.Radio149592_track_descriptions, R.array.Radio149592_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.playbackOrder = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				currentPlaylist = expander.build();
				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Only on a fresh start is expandability worked out here; after recreation the
				// restored flags are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio149592_track_types, R.array.Radio149592_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio149592_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		
		setVolumeControlStream(3);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// White makes applyToolbarTheme take the theme's text colour until onToolbarSwatchReady
		// supplies a swatch.
		applyToolbarTheme(Color.WHITE);
	}

	/**
	 * The info dialog's button and cancel both clear showingTrackInfo, so it is not saved as
	 * showing. Cancelling the wait dialog cancels the running task and removes the dialog, but
	 * only when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dlg, int which) {
							showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dlg) {
							showingTrackInfo = false;
						}
					})
					.b();
		case DIALOG_TRACK_WAIT:
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_TRACK_WAIT);
					}
				}
			});
			return dlg;
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * The share action is pinned to the toolbar with its icon when shareMenuVisible is set and
	 * removed otherwise. The refresh item is kept only when needRefresh is set, and a spinner
	 * requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The running info task is cancelled and the blink timer stopped before the activity goes
	 * away; the service reference is dropped too.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that set handled to false, including both shuffle items, also go to the superclass,
	 * and its answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.goto_current_track:
			// Always shows the no_current_track toast, whatever is playing.
			Context ctx = Radio149592.this;
			Toast.makeText(ctx, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
			
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
			else handled = false;
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else handled = false;
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else handled = false;
			break;
		
		case R.id.shuffle_mode_off: setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null); handled = false; break;
		case R.id.shuffle_mode_on: setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null); handled = false; break;
		
		case R.id.share:
		{
			// Sharing prefers the service's now-playing text, skipping the no_track placeholder,
			// with the uri added for a remote item. Without a service track, the playlist's
			// selected item is described instead; an empty result falls back to the app name.
			String shareText = "";
			
			// If the playback service has a track, share what it's currently playing.
			if (audioService != null && audioService.hasTrack()) {
				String mainText = audioService.getNowPlayingText();
				if (mainText != null && mainText.length() > 0 && !mainText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, mainText);
				}
				
				AudioItem nowPlaying = audioService.getCurrentItem();
				if (nowPlaying != null && nowPlaying.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += nowPlaying.uri;
				}
			}
			
			// Otherwise share the selected item of this playlist.
			else {
				if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					AudioItem audio = currentPlaylist.getCurrentItem();
					shareText = describeItem(audio);
				}
			}

			if (shareText.length() == 0) {
				int strId = defaultTitleRes;
				String title = AppInfo.getAppName(this, strId);
				shareText = getString(R.string.listening_to, title);
			}
			
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			break;
		}
		
		case R.id.refresh:
			// The list position is saved before the playlist is rebuilt so refreshAdapter can
			// scroll back to it.
			savePlaybackState();
			reloadPlaylist();

			String eventName = getEventName();
			String valueName = getActivityTitleForAnalytics();
			
			break;
			
		default:
			handled = false; 
			break;
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here means the list position survives even when the activity is later destroyed
		// without onStop.
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog, each of the artist, album,
	 * year, stream and description rows shows only when its text is non-empty. For the wait dialog
	 * it starts the info task that fits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = trackTitle;
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the text is laid out; before
							// layout there would be nothing to scroll.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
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
			}
			break;
		case DIALOG_TRACK_WAIT:
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				
				// Live streams get their info from the stream server
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask task = new StreamInfoTask(new Radio149592$15(this, item));
						currentTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
					break;
				}
				
				pendingTrackItem = item;
				TrackInfoCallback listener = new Radio149592$16(this, item);
				
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					currentTask = task;

					try {
						String relTrackPath = item.uri;
						String folder = currentPlaylist != null ? currentPlaylist.folder : null;
						// Assets live under the playlist folder when it has one: folder "f" and
						// uri "t.mp3" open "f/t.mp3", while no folder or an empty one opens
						// "t.mp3".
						String trackPath = folder != null && !"".equals(folder)
								? folder + "/" + relTrackPath : relTrackPath;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
					}
					catch (IOException ioe) {
						ioe.printStackTrace();
						
						currentTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run()
								{
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							});
						}
					}
				}
				else {
					// Any item that is neither a live stream nor an asset is read remotely from
					// its uri.
					RemoteInfoTask task = new RemoteInfoTask(listener);
					currentTask = task;
					task.execute(new String[]{item.uri});
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run()
						{
							removeDialog(DIALOG_TRACK_WAIT);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone types passed by checkPermissionAndSetRingtone. A
	 * grant sets that sound for the stored index. The pending values are cleared in every case,
	 * including a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Coming back to an expandable playlist: an expanded but unsaved playlist is expanded again,
	 * and a saved one is loaded with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio149592_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override 
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read only while the info dialog shows; otherwise the stored
	 * value stays whatever it was. Every track info field is saved, even when empty, so onCreate
	 * can refill the dialog.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View trackInfoView = this.trackInfoView;
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, binds the cache service, and registers three local receivers:
	 * service state, ringtone results and playlist manager results. Each receiver is created only
	 * if none exists, so a repeated onStart without onStop does not register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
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
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Brings the player strip up to date with a service that was already bound.
		syncPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already in progress, cancels the cache sync,
	 * unbinds both services and unregisters every receiver. The cached title view and seek bar are
	 * dropped so they are looked up again, and the spinner is stopped.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		if (playlistExpandable && !Radio149592_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		// Cancel any async tasks
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind services
		
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Unregister receivers
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		progressBar = null;
		
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A non-white swatch also colours the control strip behind the buttons; the text colour
		// always goes to applyToolbarTheme, where white again means the theme colour.
		if (swatchColor != Color.WHITE) {
			toolbarSwatchColor = swatchColor;
			
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results. Loaded and expanded playlists replace ours with
	 * repeat reset to OFF and the shuffle mode carried over, are handed to the audio service and
	 * shown. A playlist that could not be loaded is rebuilt from resources. Of the errors, only an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Check if the AudioService is playing our playlist
				boolean playlistIsPlaying = false;
				// Worked out before the swap: the service counts as ours when it has no playlist
				// or the old one, and then gets the new playlist afterwards.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
					playlistIsPlaying = true;
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before currentPlaylist is replaced, so the old playlist's shuffle mode
				// carries over.
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				
				final Playlist newPlaylist = Radio149592_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playbackOrder = shuffleMode;
					
					syncAudioServicePlaylist(currentPlaylist);
					refreshAdapter();

					// A freshly loaded playlist is saved back at once.
					savePlaylist();
					
					if (playlistIsPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}

					syncPlayerUi();
					
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				reloadPlaylist();
			}
			else if ("com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// Check if the AudioService is playing our playlist
				boolean playlistIsPlaying = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
					playlistIsPlaying = true;
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				
				final Playlist newPlaylist = Radio149592_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playbackOrder = shuffleMode;
					
					syncAudioServicePlaylist(currentPlaylist);
					refreshAdapter();
					
					if (playlistIsPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev535138.app541766.Radio149592.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name PlaylistStatus does not declare.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
					case ERROR_LOADING: break;
					case ERROR_EXPANDING: stopRefreshSpinner(); break;
					case ERROR_SAVING: break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Keeps the player strip in line with service broadcasts, but only while the service holds our
	 * playlist. State changes also redraw the list so row states follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Only update if our playlist is playing
			if (!isPlaylistPlaying()) {
				return;
			}
			
			String state;
			int position;
			
			if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the title and the pause button, stops any blinking and resets
				// the time.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					if (progressBar == null) {
						progressBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// A stopped player blanks the title unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					// syncPlayerUi also starts the once-a-second poller.
					syncPlayerUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				default:
					break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// The position extra defaults to 0 when absent, so the time shows "0:00".
					position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While stopped, new text is blanked when
				// the title shows something other than no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title with the message.
				String errorMsg = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	// Brings the cache service's item states in line with the playlist and the player
	final class CacheSyncTask extends AsyncTask<String, Integer, Boolean> 
	{
		/**
		 * Must be set before execute; the task reads the playlist, the services and
		 * isCachedFileValid through it.
		 */
		Radio149592 activity;
		
		/**
		 * The task reads the activity's fields from a background thread, and activity must be set
		 * before execute. Retained items lose retention when the file is gone. Downloaded items
		 * become retained when valid, else reset to NONE.
		 */
		@Override
		protected final Boolean doInBackground(String... params) {
			Playlist playlist = activity.currentPlaylist;
			boolean isDirty = false;
			
			if (playlist != null && activity.audioCacheService != null) {
				AudioCacheService cacheService = activity.audioCacheService;
				
				// Queued items are only sent to download while the network is connected.
				boolean downloadAllowed = NetworkState.isConnected();

				AudioService service = activity.audioService;
				if (service != null) {
					boolean playlistIsPlaying = activity.currentPlaylist.isSamePlaylist(service.getPlaylist());
					// When the service plays another playlist, the empty item stands in as now
					// playing, so no row counts as current.
					AudioItem nowPlaying = playlistIsPlaying ? service.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.currentPlaylist.size();
					for (int i=0 ; i < itemCount ; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isNowPlaying = item.isSameAs(nowPlaying);
							if (cacheService.hasItem(key)) {
								CacheItem cacheItem = cacheService.getCacheItem(key);
								if (cacheItem.retained) {
									if (!activity.isCachedFileValid(cacheItem.fileName)) {
										cacheService.setItemRetained(key, false);
										isDirty = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFileValid(cacheItem.fileName)) {
										cacheService.setItemRetained(key, true);
									}
									else {
										cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									isDirty = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark is kept only for the service's
									// current item of our playlist; any other becomes STOPPED.
									if (!playlistIsPlaying || !isNowPlaying) {
										cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										isDirty = true;
									}
								}
							}
							// The current item is marked STREAMING, PLAYING or PAUSED from the
							// service state, even when the cache had no entry for it.
							if (playlistIsPlaying && isNowPlaying) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									}
									else {
										cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}
									isDirty = true;
								}
								else if (service.isPaused()) {
									cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									isDirty = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only retention and file checks run; playback marks
					// are left untouched.
					int itemCount = activity.currentPlaylist.size();
					for (int i=0 ; i < itemCount ; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (cacheService.hasItem(key)) {
								CacheItem cacheItem = cacheService.getCacheItem(key);
								if (cacheItem.retained) {
									if (!activity.isCachedFileValid(cacheItem.fileName)) {
										cacheService.setItemRetained(key, false);
										isDirty = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFileValid(cacheItem.fileName)) {
										cacheService.setItemRetained(key, true);
									}
									else {
										cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									isDirty = true;
								}
							}
						}
					}
				}
			}
			
			// True when any cache entry was changed, which asks onPostExecute to redraw the list.
			return new Boolean(isDirty);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// The list is redrawn only when the task was not cancelled, something changed and the
			// view still exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
