/*
 * Shows one radio playlist as a list with play, pause and stop controls, while playback itself
 * runs in AudioService, which the activity binds to in onStart and unbinds from in onStop. The
 * playlist is either built at once from string-array resources or loaded and expanded by
 * Radio149545_PlaylistManager, whose local broadcasts swap in the new list, hand it to the service
 * and redraw the adapter. The playlist field, audioService and the auto-play flags are shared by
 * the lifecycle callbacks, both ServiceConnections and the receivers. Whichever of
 * playerConnection and refreshPlaylistAdapter first runs with both a playlist and a bound service
 * consumes a pending auto-play. AudioCacheService is bound alongside, and CacheUpdateTask
 * reconciles its download records with the files on disk. Long-press menu entries lead to ringtone
 * setting through two permission steps, and to sharing, track info dialogs and download actions.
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. refreshPlaylistAdapter passes this activity to the adapter in all three
 * roles.
 */
public class Radio149545 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean featureEnabled = true;
    /**
     * Static, so every instance shares one checker. Only isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker mivorioActivityHelper =
            new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	/**
	 * ARGB colour with alpha 0xdf. It applies only until applyToolbarColor replaces it with a
	 * theme or swatch colour.
	 */
	private int controlColor = 0xdfffffff;
	/**
	 * Holds the value from AppInfo.getAppNameResId, which is later passed back to
	 * AppInfo.getAppName for the fallback share text. A value of -1 means onCreate has not filled
	 * it yet.
	 */
	int listeningToColorIndex = -1;

	/**
	 * Replaced by the service's own object when both hold the same playlist, and by the manager's
	 * result on each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
	 */
	private Playlist playlist;
	/**
	 * Holds the ringtone kind (1 ringtone, 2 notification, 3 alarm) while a permission step is in
	 * flight. It is also used as the runtime permission request code.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the playlist position of the row the ringtone is for. A value of -1 in both pending
	 * fields means no request is waiting.
	 */
	private int pendingPermissionType = -1;
    private PlayerType podcastPreference = PlayerType.STREAM;
	/**
	 * Created on first use and then reused, so successive messages from showToast go through one
	 * Toast object.
	 */
	private Toast toast = null;

	private int activeColor = 0xdfffffff;
	/**
	 * The trackInfo* fields feed dialog 2 in onPrepareDialog. They are written to the bundle in
	 * onSaveInstanceState and read back in onCreate, so an open track info dialog survives
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is fetching. It is non-null only while a fetch is pending, and
	 * it is saved so the fetch restarts after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The one metadata task feeding dialog 3. Cancelling the progress dialog and onDestroy both
	 * cancel it and set it to null.
	 */
	TrackInfoTask activeTask;
	/**
	 * Volatile so a write from another thread is seen here. isNewTrackUrl treats a URL equal to it
	 * as not new, and dialog 3 then skips the stream query for that URL.
	 */
	volatile String lastBadHtml;

	/**
	 * The last text given to setTrackTitle. It is kept even when no title view exists, and the
	 * AudioServiceReceiver compares it with the no_track string.
	 */
	private String statusText;
	/**
	 * True when the resource arrays need expansion through the playlist manager. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh creation that was not opened from a notification. Cleared as soon as
	 * auto-play has been tried once, whether or not playback started.
	 */
	private boolean autoPlayPending;
	private int rotation = -1;
	private boolean retainedInstance;

	/**
	 * onStart binds only when both flags are false. onStop resets both after unbinding, which lets
	 * the next onStart bind again.
	 */
	private boolean playerBound = false;
	private boolean playerBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	// BEGIN RINGTONE
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareMenuShown = true;
	private SetRingtoneReceiver setRingtoneReceiver;
	// END RINGTONE

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Non-null only after a menu pass that kept the refresh item. showRefreshProgress and
	 * hideRefreshProgress act on the item only through this field.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a requested spinner until the menu exists. onCreateOptionsMenu applies it, and
	 * showRefreshProgress clears it once the spinner is set.
	 */
	private boolean refreshInProgress;
	/**
	 * True when the playlist can be refreshed from the manager. When false, onCreateOptionsMenu
	 * removes the refresh item.
	 */
	private boolean refreshNeeded;

	/**
	 * True while dialog 2 is meant to be visible. It is cleared by that dialog's button and cancel
	 * listeners, and it sends onCreate down the zero-age reload path.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Toggled on every blink tick, so the elapsed time alternates between shown and hidden.
	 */
	private boolean timeTextVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the UI thread after the current
	 * callback returns. Dialog swaps rely on this.
	 */
	private final Handler handler = new Handler();

	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Only ever set to null, in cacheConnection's disconnect callback.
	 */
	private PlaylistLoadTask cacheConnectionBinder;
	private Radio149545.CacheUpdateTask cacheUpdateTask;
	/**
	 * The track index from the AutoPlayTrack extra, read only on fresh creation. A value of -1
	 * means none requested; a requested index takes priority over default auto-play.
	 */
	private int autoPlayTrack = -1;

    /**
     * Counts the device as a phone when the telephony service is unavailable (null), and otherwise
     * whenever its phone type is anything but PHONE_TYPE_NONE. A Wi-Fi-only tablet that reports
     * NONE returns false.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyService =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyService == null) ||
            (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Reconciles playlists on binding. If the service already holds a non-empty playlist that
	 * isSamePlaylist matches, the activity adopts the service's object so both share one current
	 * index. If the service holds nothing, or an empty list, it receives ours. A different
	 * non-empty playlist in the service is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The service is reached through serviceRef.get(), so audioService can come back null.
			// Every later step checks it before use.
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)binder.serviceRef.get();
			playerBound = true;

			// Runs before any reconciliation. updatePlaybackUi returns early unless the service
			// already holds a playlist matching ours.
			updatePlaybackUi();
			// A service paused on our playlist gets the blinking elapsed time at once instead of
			// waiting for a Paused broadcast.
			if (audioService != null && isPlaylistPlaying()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startProgressBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(svcPlaylist))
					{
						// From here on the activity and the service edit the same Playlist object.
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					// Covers a null or empty service playlist. Only in this case does the service
					// receive the activity's object.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A track requested through the AutoPlayTrack extra takes priority over the
				// default first-track auto-play. Both are cleared so playback starts only once. As
				// in refreshPlaylistAdapter, a paused service is taken over only when it is paused
				// on a different playlist, and a playing one never.
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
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
		public void onServiceDisconnected(ComponentName className)
		{
			// Only playerBound is cleared. audioService keeps its last reference.
			playerBound = false;
		}
	};

	/**
	 * On connection, selects the active cache file, requests this activity's own cache file, and
	 * then starts a CacheUpdateTask. The task can run only once audioCacheService is set, which is
	 * why it starts here rather than in onStart.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			audioCacheBound = true;
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio149545_cache.dat");
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Radio149545.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			// Disconnection drops the bound flag, so the next onStart binds the cache service
			// again.
			cacheConnectionBinder = null;
		}
	};

	// Blinks the elapsed time while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the time if it was hidden and hides it if it was shown.
			// stopProgressBlink stops the timer and forces the view visible.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time from the service, then reposts itself every 1000 ms
	 * only while the service reports playing. Pausing or stopping therefore ends the loop after
	 * the next tick. A position of -1 displays as "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeFormat = TimeFormatter.format(position);
						setTimeText(timeFormat);
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						String timeFormat = TimeFormatter.format(position);
						setTimeText(timeFormat);
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Formats "title (album, artist, year)" with only the parts present, adding the URL when
	 * item.isRemote(). Example: title "T", album "A", year "Y" and no artist give "T (A, Y)". With
	 * no title, only the URL is used. The result always passes through R.string.listening_to, even
	 * for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Stays empty for a null item, or for an item with neither title nor uri. The text is
		// still formatted into listening_to.
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parts are appended in the order album, artist, year, each after the first
				// preceded by ", ". Artist "B" alone gives "T (B)", and title alone gives just
				// "T".
				if (hasAlbum || hasArtist || hasYear) {
					text = item.title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", ";
							text += artist;
						}
						if (hasYear) {
							text += ", ";
							text += year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", ";
							text += year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = item.title;
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text += item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE; 0 is
	 * PackageManager.PERMISSION_GRANTED. If it is granted, the ringtone is set now and the pending
	 * fields are cleared. If not, the system request or a rationale dialog follows, and the answer
	 * arrives in onRequestPermissionsResult, keyed by the kind 1–3.
	 */
	private void requestRingtoneSetting(final int type, final int position) {
		pendingPermissionRequest = type;
		pendingPermissionType = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Shown when Android says a rationale is due. A positive answer re-requests with
				// the stored kind as request code; any other answer, or cancelling, drops the
				// pending request.
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Radio149545.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
						}
					});
			} else {
				// The kind doubles as the request code, so onRequestPermissionsResult maps codes
				// 1, 2 and 3 straight back to ringtone, notification and alarm.
				ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// Kinds 1–3 map to RingtoneManager's ringtone, notification and alarm types. Any other
			// kind does nothing, but still clears the pending fields.
			switch (type) {
				case 1: // ringtone
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // notification sound
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // alarm sound
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Stores the request, then asks before opening the system write-settings screen. The screen's
	 * result returns under request code 50, and onActivityResult continues with
	 * requestRingtoneSetting when the permission has been granted.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionRequest = type;
		pendingPermissionType = position;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// Points the settings screen at this app's own package id, so the user
							// toggles the permission for this app only.
							settingsIntent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
							startActivityForResult(settingsIntent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			});
	}

	/**
	 * Settings.System.canWrite exists from API 23 onward. Before that the permission is granted at
	 * install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Builds the yes/no rationale prompt used by both permission steps. The click listener is
	 * handed to the builder twice, once per answer button, and the cancel listener covers
	 * back-press dismissal.
	 */
	private void showPermissionDialog(String rationale,
		DialogInterface.OnClickListener onClick,
		DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.b(rationale)
			.a(onClick)
			.b(onClick)
			.a(onCancel)
			.b()
			.show();
	}

	/**
	 * Asks the manager service to load the saved JSON playlist with the given maximum age in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * a not-loaded answer triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeInMs) {
		Intent loadIntent = new Intent(
			"com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.action.LOAD",
			null, this, Radio149545_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149545_playlist.json");
		loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
		startService(loadIntent);
	}

	/**
	 * Returns false without touching the file system when the cache service is unbound or the name
	 * is null or empty. Otherwise it resolves the name through the service's file path.
	 */
	private boolean isCachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Play and pause are shown one at a time. Pause is shown only when playback is running and the
	 * service holds our playlist, so playback of another playlist still shows play here.
	 */
	private void updatePlaybackButtons(boolean isPlaying) {
		boolean isPlayingPlaylist = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the string "radio_event" from the activity type name.
	 */
	private static String sendPlaybackEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and, for the ringtone type only, a cellular phone. Passing all of them starts
	 * SetRingtoneService with the item, the playlist folder and the type. Each failure shows its
	 * own long toast instead.
	 */
	private void setRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				} else if (item.type.isLiveStream()) {
					Toast toast = Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG);
					toast.show();
				} else {
					// Check if the device has a cellular phone
					if (!hasCellularPhone() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG);
						toast.show();
					} else {
						// Fire up the service
						Intent svcIntent =
							new Intent(this, SetRingtoneService.class);
						svcIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
						svcIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						svcIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(svcIntent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast toast = Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Handles the toolbar-area controls. Transport actions are sent as intents to the bound
	 * service's class, so nothing is sent while audioService is null. Prev and next fall back to
	 * moving the local playlist index when the service is not on our playlist.
	 */
	@Override
	public void onClick(final View v)
	{
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// The playlist is handed over before the play intent, so the track index in
					// the intent refers to our list. The index is 0 when no playlist exists.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					int pos = 0;
					if (playlist != null) {
						pos = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", pos);
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					sendPlaybackEvent();
                    getActivityTitleForAnalytics();
                }
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// When the service holds our playlist, the service moves to the previous track and the
			// list is redrawn by its broadcasts. Otherwise only the local current index moves and
			// the list is redrawn here.
			case R.id.prev:
				if (isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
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
				break;
			case R.id.next:
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Toggles between the two orders, taking the current one from getPlaylistMode. The
			// toast text says which order is now active.
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the current mode reads
			// as OFF, so a tap selects ONE_TRACK for the service and the preferences only.
			case R.id.indicator_repeat:
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

	/**
	 * Records the text before the view lookup, so the title is saved and restored even when the
	 * view is missing. The view is looked up lazily because onStop and playTrack reset
	 * trackTitleView to null.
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

	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	// Returns the display name of the specified ringtone type.
	// @param type One of the RingtoneManager.TYPE_* constants.
	private String getRingtoneTypeName(int type) {
		// Any value other than the three RingtoneManager types throws IllegalArgumentException.
		// Callers here pass only those three.
		int strId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(strId);
	}

	/**
	 * The playlist travels through the manager's static setter and the intent carries only the
	 * file name. The setter therefore runs before startService so the object is in place when the
	 * service handles the request.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
			"com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.action.SAVE",
			null, this, Radio149545_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149545_playlist.json");
		Radio149545_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The sequence is: inflate the controls and wire their listeners, set up the list, restore
		// saved fields, read auto-play extras, then either request a manager load or build the
		// playlist from resources. Ad, volume stream, rotation and colours come last.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio149545_activity_title);
		// Replaces the stub with the radio controls layout. An inflated id of -1 (View.NO_ID) lets
		// the inflated root keep the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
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

		// The layout is expected to contain the recycler. Later code calls recyclerView without
		// null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Initialize listeningToColorIndex
		if (listeningToColorIndex == -1) {
			listeningToColorIndex = AppInfo.getAppNameResId(this);
		}

		// Set only when a track info fetch was pending at save time. It then forces a zero-age
		// reload of the playlist.
		boolean wasPlaying = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				wasPlaying = true;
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// Read only on fresh creation, so a rotation does not replay the requested track.
			autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification =
				startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification; // if this is the first time and we're not restoring a saved state, start playing automatically

		// While the manager is idle, an expandable playlist is loaded through it and the refresh
		// item is enabled. Otherwise the list is built synchronously from resource arrays. While
		// the manager is busy, only the expandable flag is recomputed on fresh creation, and a
		// running expansion shows the spinner.
		if (!Radio149545_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Radio149545_track_types, R.array.Radio149545_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Either 0, which accepts no saved copy, or one day: 1000 × 60 × 60 × 24 =
				// 86,400,000 ms.
				long maxAge = showingTrackInfo || wasPlaying ? 0 : 1000 * 60 * 60 * 24;
				startPlaylistLoad(maxAge);
			} else {
				// The built playlist uses the same path, source, repeat mode and id (this class's
				// name) that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio149545/radio_playlist_541766_535138_149545";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Radio149545_track_files,
					R.array.Radio149545_track_titles,
					R.array.Radio149545_track_descriptions,
					R.array.Radio149545_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.playbackOrder = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				// Auto-play happens here only if the service is already bound. Otherwise
				// playerConnection consumes the pending flags when binding completes.
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio149545_track_types, R.array.Radio149545_track_files);
				refreshNeeded = playlistExpandable;
			}

			// If expanding, set the progress indicator
			if (Radio149545_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

		// Passing -1 makes applyToolbarColor take the control colour from the toolbar theme until
		// a swatch arrives.
		applyToolbarColor(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info and dialog 3 is the progress dialog shown while that info is
		// fetched. Both are managed dialogs, so onPrepareDialog runs each time they are shown.
		switch (id) {
			case 2:
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.a()
					.a(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.b();
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes dialog 3 rather than just dismissing it.
				// The next showDialog(3) therefore builds a fresh dialog and starts a new fetch in
				// onPrepareDialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (activeTask != null) {
							activeTask.cancel(true);
							activeTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	// Shows or hides one heading/line/text group of the track info dialog.
	// Returns true when the text view was filled.
	private boolean setTrackInfoSection(int headingId, int lineId, int textId, String text) {
		// trackInfoView must already be inflated; callers reach here only from dialog 2
		// preparation after its creation.
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		// An absent section keeps its old text but is hidden, so stale values never show. The
		// boolean result tells the caller whether the description is present and worth restoring
		// the scroll position for.
		boolean hasText = text != null && text.length() > 0;
		int visibility = hasText ? View.VISIBLE : View.GONE;
		if (heading != null) {
			heading.setVisibility(visibility);
		}
		if (line != null) {
			line.setVisibility(visibility);
		}
		if (textView != null) {
			if (hasText) {
				textView.setText(text);
			}
			textView.setVisibility(visibility);
		}
		return hasText && textView != null;
	}

	/**
	 * For dialog 2 this fills the inflated view from the trackInfo* fields. For dialog 3 it starts
	 * the fetch that will later replace dialog 3 with dialog 2. Because this runs on every
	 * showDialog, each showDialog(3) starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title is shown as the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				setTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				setTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				setTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				setTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
					trackInfoShoutcast);
				if (setTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
					trackInfoDescription)) {
					// The saved scroll position is reapplied only when there is description text
					// to scroll.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted rather than applied at once, so it runs after this callback
						// returns.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 picks a source by item kind. A live stream with a new URL is queried with
			// StreamInfoTask. A live stream whose URL matched lastBadHtml is shown with empty
			// stream info. An asset is read through AssetInfoTask, and anything else through
			// RemoteInfoTask.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrackUrl(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.DownloadListener2 shoutcastListener = new Radio149545$15(this, item);
						StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
						activeTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				trackInfoItem = item;
				// Closes dialog 3 and opens dialog 2 with the result. A null info falls back to
				// the item's title with empty artist, album and year. The description always comes
				// from the playlist item, and the scroll resets to the top.
				TrackInfoCallback infoListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						activeTask = null;
						trackInfoItem = null;
						removeDialog(3);
						trackInfoTitle = info != null ? info.title : item.title;
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					activeTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty
						// folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						activeTask = null;
						trackInfoItem = null;
						// Posted rather than called directly, so the dialog swap runs after
						// onPrepareDialog returns.
						if (handler != null) {
							handler.post(new Radio149545$17(this, item));
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
				activeTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no item to fetch, the progress dialog is removed on the next loop pass instead
			// of staying open.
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

	@Override
	protected void onDestroy()
	{
		// Cancels a pending metadata fetch so its callback cannot reach dialogs of a destroyed
		// activity.
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" argument.
        return mivorioActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent activity names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio149545_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen started by requestWriteSettingsPermission. If the
		// permission was granted there, the ringtone flow resumes and next checks the storage
		// permission; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					requestRingtoneSetting(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1–3 are the storage-permission requests from requestRingtoneSetting.
		// grantResults[0] == 0 means granted, and pendingPermissionType supplies the row position.
		// Other codes go to the superclass, and the pending fields are cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved only while a fetch is pending, so onCreate can tell whether to restart it.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog, so a restored track info dialog
		// reopens where the user left it.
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
		// Keys must match the ones onCreate reads, for example "LastBad7Html" and
		// "StartProgressWhenActionReady".
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Precedence is the activity's playlist, then the service's current order, then SEQUENTIAL
	 * when neither exists.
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
	 * Applies the mode to the service and to the local playlist, then stores its name under
	 * REPEAT_MODE in the audio preferences; commit() writes synchronously. A toast appears only
	 * when a message is given, which the options-menu paths do not pass.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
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
	 * Sets the order on both the local playlist and the service's playlist, since they can be
	 * separate objects when the service holds another list. The order name is then stored under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder playlistMode, String message) {
		if (playlist != null) {
			playlist.playbackOrder = playlistMode;
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.playbackOrder = playlistMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Null or empty messages are ignored.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is enabled the share action is pinned to the toolbar with its icon;
		// otherwise the item is removed from the menu.
		if (shareMenuShown) {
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

		// The refresh item is kept only when a refresh is possible. A spinner requested before the
		// menu existed is applied now that the item can be found.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// Prefers the service's now-playing text, skipping it when it equals the no_track
			// string, and appends the uri for a remote current item. This applies even when the
			// service is on another playlist. Without a service track, the local current item is
			// formatted instead. If nothing was found, the text names the app.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
						AppInfo.getAppName(this, listeningToColorIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				return true;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			// The list position is saved first, so refreshPlaylistAdapter scrolls back to it once
			// the expanded playlist arrives.
			case R.id.refresh:
				savePlaybackState();

				// perform refresh
				expandPlaylist();
				sendPlaybackEvent();
				getActivityTitleForAnalytics();
				return true;
			// The shuffle entries set the order without a toast and then fall through to the
			// superclass result.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			// The repeat entries report themselves handled only when a playlist exists; otherwise
			// they fall through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks only that the service holds the same playlist, not that it is playing. Callers
	 * combine it with the service's playback state where that matters.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container onCreate used.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	protected void onStart()
	{
		// Binds the player (with the START action and player type 3) and the cache service unless
		// already bound or binding, then registers the three local receivers. Each registration is
		// guarded by a null check and undone in onStop, so a receiver is registered at most once.
		super.onStart();

        // Refreshed on every start, since the setting can change while the activity is stopped.
        podcastPreference = PodcastPreferences.getPlayerType(this);

		if (!playerBound && !playerBinding) {
			playerBinding = true;
			Intent startIntent = new Intent(
				"com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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

		// BEGIN RINGTONE
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
		// END RINGTONE

		if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
            	"com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

		// Covers a service that is still bound from before, whose connection callback will not
		// fire again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved only when the manager is neither saving nor expanding, so no save
		// request is issued while the manager is busy with this playlist.
		if (playlistExpandable &&
			!Radio149545_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling lets the task's loop stop early; onPostExecute also skips the redraw once
		// cancelled.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinds and clears both binding flags so the next onStart binds afresh.
		if (playerBound) {
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
		}
		if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        // BEGIN RINGTONE
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
        // END RINGTONE

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the cached title view makes updatePlaybackUi set the title again on the next
		// start. The seek bar is looked up again by resetSeekBar.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A swatch colour of -1 means none is available, so the controls' background stays as it is.
	 * The colour on light is passed on, and -1 there makes applyToolbarColor use the theme text
	 * colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int colorOnLight)
	{
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(colorOnLight);
	}

	/**
	 * Chooses the control colour from the argument, or from the toolbar theme's text colour when
	 * the argument is -1. If the theme cannot be resolved, the previous colour is kept. Play,
	 * pause and stop are tinted with SRC_IN, the title and time text take the same colour, and
	 * activeColor gets the theme's secondary text colour.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context theme = ThemeUtils.getThemedContext(this, resId);
				controlColor = ThemeUtils.getTextColor(theme);
			}
		} else {
			controlColor = color;
		}
		activeColor = controlColor;

		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context theme = ThemeUtils.getThemedContext(this, resId);
			activeColor = ThemeUtils.getSecondaryTextColor(theme, controlColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView view = (TextView)findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(controlColor);
		}
		view = (TextView)findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(controlColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Publishes a playlist built from the playlist path alone as the manager's current playlist,
	 * then sends the resource array ids and the file name with SAVE_AFTER_EXPANDING set. The
	 * answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio149545_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio149545/radio_playlist_541766_535138_149545";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playbackOrder = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// Set before startService, like savePlaylist, because the intent does not carry the
		// playlist itself.
		Radio149545_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149545_track_files);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149545_track_titles);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149545_track_descriptions);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149545_track_types);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149545_playlist.json");
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first call and otherwise swaps in the new playlist. It then scrolls
	 * to the row saved by savePlaybackState and tries any pending auto-play. For example, an
	 * AutoPlayTrack of 2 with a stopped service plays track 2 and clears both auto-play flags.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio149545));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// A requested track takes priority over default auto-play and is tried only once,
			// whether or not the service was free to play it.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// This reads as isStopped() || (isPaused() && !isSamePlaylist), so a paused service
				// is taken over only when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// Nothing is pending, so the flag (already false) is left alone.
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file kept apart from getPreferences, which is tied to this activity's
	 * class name. The repeat and shuffle choices are stored here.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Records the first fully visible row, using 0 when no row is fully visible, together with the
	 * playlist's playback state and current index. refreshPlaylistAdapter reads the row back to
	 * restore the scroll.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}

		//Store preferences: listIndex, playerState
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		sendPlaybackEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index first, so the adapter and the service agree on the row.
	 * Playback starts only when the adapter yields an item and the service is bound. If the
	 * binding has dropped, the same play intent is also used to bind again, and playerConnection
	 * then refreshes the UI.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
			startService(intent);
			// Forces updatePlaybackUi to fetch the new track's title rather than keep the old one.
			trackTitleView = null;

			if (!playerBound) {
				playerBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Each entry's group id encodes the action (1–3 ringtone kinds, 4 share, 6 track info) and its
	 * item id carries the row position. onContextItemSelected reads both back. The ringtone entry
	 * also requires a cellular phone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// BEGIN RINGTONE
			if (ringtoneAllowed && hasCellularPhone()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			// END RINGTONE
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The row position comes from the item id, and -1 passes to the superclass. Branches that
	 * break, instead of returning, reach the event calls at the end: groups 14 and 15, and group
	 * 11 once a download has started.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		switch (groupId) {
			// BEGIN RINGTONE
			case 1: // ringtone
				// Write-settings permission is checked before storage permission. Either step can
				// pause the flow until its result callback resumes it.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtoneSetting(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			case 2: // notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtoneSetting(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			case 3: // alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtoneSetting(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			// END RINGTONE
			case 4: { // share
				// Shares the same formatted text buildNowPlayingText produces for the toolbar
				// share, with the app name as fallback.
				Intent sendIntent = null;
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String text = buildNowPlayingText(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
									AppInfo.getAppName(this, listeningToColorIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				return true;
			}
			// Stores the row's item and shows dialog 3, whose preparation starts the matching
			// metadata fetch.
			case 6: // track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						trackInfoItem = item;
						showDialog(3);
					}
				}
				return true;
			case 11: // play after download
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// PendingIntents whose intents differ only in extras are otherwise treated
						// as the same one, and flag 0 would hand back an earlier one with its old
						// extras.
						int index = RequestCodes.next();
						Playlist list = playlist;
						String title = item.title;
						Intent intent = new Intent(
							"com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
						if (list != null) {
							intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", list.id);
						}
						intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
							Radio149545_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
						}
						// Lets whoever fires the play intent also reload this playlist file, since
						// the track index only has meaning within it.
						Intent playlistLoadIntent =
							Radio149545_PlaylistManager.createLoadIntent(this, "Radio149545_playlist.json");
						intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
								this,
								RequestCodes.next(),
								playlistLoadIntent,
								0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(
							this,
							index,
							intent,
							0);
						if (pendingPlayIntent != null) {
							// The bound cache service is called directly. Otherwise the cache
							// service is started with a DOWNLOAD intent that carries the play
							// intent as its auto-play target.
							if (audioCacheService != null) {
								audioCacheService.startDownload(
									item.uri, false, true, pendingPlayIntent);
							} else {
								// Fire up the service
								Intent cacheIntent = new Intent(
									"com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(
									"com.mivorio.dev535138.app541766.extra.FROM_URI",
									item.uri);
								cacheIntent.putExtra(
									"com.mivorio.dev535138.app541766.extra.AUTOPLAY",
									true);
								cacheIntent.putExtra(
									"com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT",
									pendingPlayIntent);
								startService(cacheIntent);
							}
							break;
						}
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;

			case 12: // download
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() &&
						!item.type.isLiveStream()) {
						// Same routing as group 11, but with auto-play off and no play intent.
						if (audioCacheService != null) {
							audioCacheService.download(item.uri);
						} else {
							// Fire up the service
							Intent cacheIntent = new Intent(
								"com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(
								"com.mivorio.dev535138.app541766.extra.FROM_URI",
								item.uri);
							cacheIntent.putExtra(
								"com.mivorio.dev535138.app541766.extra.AUTOPLAY",
								false);
							startService(cacheIntent);
						}
						return true;
					}
				}
				return true;

			case 13: // cancel download
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
							return true;
						}
					}
				}
				return true;

			case 14:
			case 15:
				playTrack(position);
				break;

			// Groups 16 and 17 act only when the service holds our playlist and the row is its
			// current track. Otherwise the entry is consumed with no effect.
			case 16: // pause
				if (audioService != null &&
					playlist != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
				return true;

			case 17: // stop
				if (audioService != null &&
					playlist != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				return true;

			// For the service's current row, playback is reset and the cached progress zeroed. For
			// any other row only the progress is zeroed, and only when the cache service is bound.
			// The list is redrawn if anything changed.
			case 18: { // release
				boolean refresh = false;
				if (audioService != null &&
					playlist != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						refresh = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							refresh = true;
						}
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// Deletes through the bound cache service, or else by starting it with a DELETE intent
			// for the row's uri.
			case 19: // delete
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(item.uri);
						} else {
							// Fire up the service
							Intent cacheIntent = new Intent(
								"com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(
								"com.mivorio.dev535138.app541766.extra.FROM_URI",
								item.uri);
							startService(cacheIntent);
						}
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(menuItem);
		}

		sendPlaybackEvent();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Runs on a worker thread and walks the activity's playlist, aligning each cache record with
	 * the files on disk and with the service's playback state. It returns whether anything
	 * changed, and onPostExecute redraws the list on the UI thread when it did.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Radio149545 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean refresh = false;
			if (currentPlaylist != null &&
				activity.audioCacheService != null) {
				boolean online = NetworkState.isConnected();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean isSamePlaylist =
						activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// With another playlist in the service, the empty item stands in for "nothing
					// current", so no row matches.
					AudioItem playbackItem = isSamePlaylist ?
						audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							boolean match = item.isSameAs(playbackItem);
							// Items without a cache record skip the file checks but can still
							// receive a playback state below.
							if (activity.audioCacheService.hasItem(itemUrl)) {
								// Update file retained state
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								if (cacheItem.retained) {
									// A retained record stays retained only with its file present.
									if (!activity.isCachedFileExists(cacheItem.fileName)) {
										// The file has been deleted from the filesystem
										activity.audioCacheService.setItemRetained(itemUrl, false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item becomes retained when its file exists.
									// Otherwise its state drops to NONE.
									if (activity.isCachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemRetained(itemUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}

								// Update state of cache item
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only while online and only for
								// downloadable, non-live items. Rows still marked PLAYING or
								// STREAMING that are not the service's current track become
								// STOPPED.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isSamePlaylist || !match)) {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}
							// The service's current row gets STREAMING, PLAYING or PAUSED from the
							// live service state. When the service is neither playing nor paused
							// the row is left as is, and continue moves to the next item.
							if (isSamePlaylist && match) {
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(itemUrl, state);
								refresh = true;
							}
						}
					}
				} else {
					// Without a bound player only the file and retained checks run, and no
					// playback states are touched.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							if (activity.audioCacheService.hasItem(itemUrl)) {
								// Update file retained state
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								if (cacheItem.retained) {
									if (activity.isCachedFileExists(cacheItem.fileName)) {
										continue;
									}
									// The file has been deleted from the filesystem
									activity.audioCacheService.setItemRetained(itemUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemRetained(itemUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								}
								refresh = true;
							}
						}
					}
				}
			}

			return new Boolean(refresh);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean refresh = (Boolean)result;
			// A task cancelled by onStop returns here without redrawing.
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private boolean isNewTrackUrl(String url) {
		// A null URL is never new. Any URL other than lastBadHtml is new.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch bookkeeping at once, then swaps dialog 3 for dialog 2 on the next loop
	 * pass. With real stream info, the title gains the song on a line after a blank line, for
	 * example "Radio X", separator twice, "Song". The stream section lists status, listeners,
	 * peaks, maximum and bitrate; artist, album and year are emptied.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		activeTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String title;
					String shoutcast = "";
					// ShoutcastInfo.empty() is compared by reference, so only that exact instance
					// counts as no info.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							title = item.title + newLine + newLine + info.getSongTitle();
						} else {
							title = item.title;
						}

						// A non-zero status reads as online; 0 reads as offline.
						int status = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						shoutcast = getString(status) + newLine +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = item.title;
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackUrl(item.uri);
				}
			});
		}
	}

	// Applies the service's playlist state (current index, playback state) to a newly loaded playlist
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Runs after the caller has already stored the new playlist in the playlist field. If the
		// service's playlist does not match it but is the same playlist, the service's index
		// carries over. When that index is -1 or points at a different item than the one playing,
		// the playing item is looked up in the new list, first by item and then by uri. A service
		// holding a different playlist is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int position = svcPlaylist.getCurrentIndex();
					if (position == -1 ||
						!AudioItem.areSame(
							svcPlaylist.getItem(position),
							audioService.getCurrentItem())) {
						// See if we can find the item
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							position = newPlaylist.indexOf(audioItem);
							if (position == -1) {
								// Falls back to a uri match when the item itself is not found.
								// Positions that stay invalid leave the new list's current index
								// unchanged.
								position = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// Now set the state with a valid current position
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist or a matching one; the service then holds
			// the freshly loaded object.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance; onPause clears the mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists depend on the manager. Status EXPANDED triggers a new
		// expansion, SAVED a load accepting a copy up to one day (86,400,000 ms) old, and any
		// other status nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio149545_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000 * 60 * 60 * 24;
				startPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving here, rather than in onStop, keeps the list position even when the activity is
		// only paused.
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Handles the manager's answers. LOADED and EXPANDED install the new playlist, NOT_LOADED
	 * falls back to expansion, and an expansion error hides the spinner. Unknown status names make
	 * PlaylistStatus.valueOf throw IllegalArgumentException.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent serviceIntent) {
			String action = serviceIntent.getAction();
			boolean playerUpdateNeeded = false;

			if ("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced, so it compares the service's list
				// with the old local one. The order is also read from the old playlist, which
				// carries the user's shuffle choice over while repeat is reset to OFF.
				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playerUpdateNeeded = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
				Playlist newPlaylist = Radio149545_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncWithServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// Writes the adopted playlist back to the manager's JSON file.
					savePlaylist();

					if (playerUpdateNeeded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlaylistPlaying()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startProgressBlink();
					}
				}
			} else if ("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as LOADED but without a save, because expandPlaylist already
				// asked for saving after expansion.
				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playerUpdateNeeded = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
				Playlist newPlaylist = Radio149545_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncWithServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (playerUpdateNeeded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if ("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev535138.app541766.Radio149545.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = serviceIntent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void showRefreshProgress() {
		// If the first menu pass has occurred
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
			// Cleared once the spinner is applied, so onCreateOptionsMenu does not apply it a
			// second time.
			refreshInProgress = false;
		} else {
			// Show the progress once the menu is created
			refreshInProgress = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
		}
		// Cleared even without a menu item, so a later menu pass does not show a stale spinner.
		refreshInProgress = false;
	}

	private void startProgressBlink() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	private void stopProgressBlink() {
		// Stopping also forces the time text visible, since a stop mid-blink could otherwise leave
		// it hidden.
		if (progressBlinker != null && timeCurrentView != null) {
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// Resets the time text whether or not a seek bar was found.
		setTimeText("0:00");
	}

	/**
	 * Acts only when the service holds our playlist. It sets the title only when the title view
	 * has not been looked up yet (after onStop or playTrack), and broadcasts keep it current
	 * afterwards. While playing, it starts the one-second progress loop.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlaylistPlaying()) {
			return;
		}

		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			String timeStr = position != -1 ?
				TimeFormatter.format(position) : "0:00";
			setTimeText(timeStr);
			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		} else {
			setTimeText("0:00");
		}

		// Reads the playing state from the service itself, so the buttons match it even without a
		// broadcast.
		updatePlaybackButtons(audioService.isPlaying());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receives the ringtone service's success and error broadcasts; neither action changes any
		 * state here.
		 */
		@Override public void onReceive(Context context, Intent serviceIntent) {
			String action = serviceIntent.getAction();
			if (!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Ignores every broadcast while the service is on another playlist, so this activity's
	 * controls reflect only its own list. Each state change also redraws the list so row
	 * indicators follow the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent serviceIntent) {
			String action = serviceIntent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = serviceIntent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
				serviceIntent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// A track about to start shows its title, the pause button and a zeroed time,
					// and ends any pause blink.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlaybackButtons(true);
						stopProgressBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlaybackButtons(false);
						stopProgressBlink();
						// The title is blanked unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlaybackButtons(true);
						stopProgressBlink();
						break;
					case Paused:
						updatePlaybackButtons(false);
						startProgressBlink();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast's position defaults to 0 when the extra is missing, which
					// displays as the formatted start time.
					int position = serviceIntent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = serviceIntent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = serviceIntent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A stopped service also blanks a title
				// that is not no_track, matching the Stopped state handling above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title until the next title update.
				String message = serviceIntent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent serviceIntent) {
		}
	}
}
