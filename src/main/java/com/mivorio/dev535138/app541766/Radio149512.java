/*
 * Shows a radio station playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback by sending action intents to a bound AudioService. When the playlist is expandable,
 * Radio149512_PlaylistManager loads, expands and saves it in the background and reports back
 * through local broadcasts that PlaylistManagerReceiver handles; otherwise the playlist is built
 * directly from resource arrays in onCreate. AudioServiceReceiver mirrors playback state into the
 * controls, but only while the service is playing this activity's playlist. onStart binds the
 * audio and cache services and registers the receivers, and onStop undoes all of it. When the
 * cache service connects, a CacheSyncTask reconciles cache entries with files on disk and with the
 * current playback state, and context-menu actions cover track info, sharing, downloads and
 * setting a track as a system sound.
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
 * Acts as its own click listener for the control buttons and as the row-click and context-menu
 * listener of the PlaylistAdapter that refreshTrackList installs.
 */
public class Radio149512 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Local (in-process) broadcast manager obtained in onCreate; onStart registers the three
	 * receivers with it and onStop unregisters them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Created with the activity, so runnables posted to it run on the UI thread; task callbacks go
	 * through showTrackInfoDialog, which posts its dialog work here.
	 */
	private final Handler handler = new Handler();
	/**
	 * True while the track-info dialog (id 2) is meant to be visible; saved in the instance state,
	 * and cleared by the dialog's button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Compared with a live stream's URI before its metadata is fetched; a match skips the fetch
	 * and shows the dialog without stream statistics. It is restored from and saved to the
	 * instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the track-info dialog's ScrollView: captured in onSaveInstanceState,
	 * reapplied in onPrepareDialog, and reset to 0 each time a new dialog is built.
	 */
	int trackInfoScrollY;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	/**
	 * Track whose info is being fetched for the progress dialog (id 3); it is saved in the bundle
	 * so that a recreated activity starts the fetch again.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared as soon as results are shown.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * starts the animation once it finds the refresh item.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the refresh menu item is kept; set only for expandable playlists and persisted
	 * across recreation.
	 */
	private boolean needRefreshAction;
	private View trackInfoView;
	protected RecyclerView trackRecycler;
	protected LinearLayoutManager trackLayoutManager;
	private MenuItem refreshMenuItem;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the control icons and text; replaced by applyThemeColor from the toolbar theme or
	 * the toolbar swatch.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Menu group of an outstanding "set as sound" request (1 ringtone, 2 notification, 3 alarm),
	 * or -1 when none; the group doubles as the permission request code.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist index paired with pendingRingtoneType; both are reset to -1 together on every
	 * completion, refusal or cancel path.
	 */
	private int pendingItemIndex = -1;
	/**
	 * serviceBound follows the connection callbacks, while serviceBindRequested stops onStart from
	 * binding again before the first connection arrives; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide which context-menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareButton = true;
	/**
	 * Visibility the next blink tick applies to the time text; blinkCurrentTime flips it on each
	 * tick.
	 */
	private boolean timeTextVisible = false;
	/**
	 * The track* fields hold the text of the track-info dialog: showTrackInfoDialog fills them,
	 * onPrepareDialog renders them, and they are saved and restored with the instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private PlaylistLoadTask cacheHelper;
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist; // Current playlist
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; read only on a fresh
	 * create and consumed by refreshTrackList or onServiceConnected, whichever has both a playlist
	 * and the service first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Calls blinkCurrentTime repeatedly so the elapsed time flashes while playback is paused;
	 * started on Paused and stopped on Preparing, Playing, Stopped and in onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { public void run() { blinkCurrentTime(); } });
	/**
	 * Each run calls updateCurrentTime, which posts this runnable again 1000 ms later while the
	 * service is still playing, so the time display updates about once a second.
	 */
	private Runnable progressUpdater = new Runnable() { public void run() { updateCurrentTime(); } };
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// The binder holds a reference to the service, unwrapped with get(). The UI is refreshed
		// first, and the playlist is then reconciled: a service with no tracks receives this
		// playlist, and a service already holding the same playlist has its instance adopted here.
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			ServiceBinder binder = (ServiceBinder)service; 
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// A service that is paused on this playlist when the connection arrives gets the
			// blinking time display at once, since no Paused broadcast will come for a state that
			// already holds.
			if (audioService != null && isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(currentPlaylist))
				{
					// Sharing the service's instance keeps the current index and playback state
					// that the service advances visible to this activity and its adapter.
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter a = (PlaylistAdapter)trackRecycler.getAdapter();
					if (a != null)
						a.setPlaylist(currentPlaylist);
				}
				// A track index from the launching intent takes precedence over the plain start-up
				// autoplay. Both flags are cleared, so a later reconnection after onStop/onStart
				// does not start playback again. As in refreshTrackList, it starts only when the
				// service is stopped, or paused on another playlist.
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: when the service is paused on another station's list, mayAutoPlay is
				// true; when it is paused on this list, it is false, so a paused track of this
				// list is never restarted.
				boolean mayAutoPlay = audioService.isStopped() || ((audioService.isPaused()) && !playingPlaylist);
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (mayAutoPlay)
						playTrackAt(0);
					autoPlayOnStart = false;
				}
			}
		}
		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName className) 
		{
			serviceBound = false;
		}
	};
	/**
	 * True only for a fresh create that was not opened from the notification; cleared after the
	 * first autoplay attempt so later reconnections do not start playback again.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when the activity retains a non-configuration instance for a configuration change, and
	 * cleared in onPause.
	 */
	private boolean returningFromConfigChange;
	/**
	 * Chooses between the manager-service path (load, expand, save) and the playlist built
	 * directly in onCreate; saved in the bundle and checked again in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Points the cache service at its active file, asks it to load this activity's own cache
		// file, then starts a CacheSyncTask that reconciles every playlist entry with the cache.
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			ServiceBinder binder = (ServiceBinder)service; 
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio149512_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio149512.this;
			cacheSyncTask.execute();
		}
		public void onServiceDisconnected(ComponentName className) 
		{
			cacheBound = false;
			// The cache service reference itself is kept; cacheBound now stops onStart from
			// assuming a live binding.
			cacheHelper = null;
		}
	};
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean defaultFlag = true;
	/**
	 * Starts at -1; onCreate replaces it with the value of AppInfo.getAppNameResId, which is later
	 * passed to AppInfo.getAppName for the fallback share text.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Last text written to the title view by setTrackTitleText; kept even without a view so it can
	 * be saved, restored and compared with the no_track placeholder.
	 */
	private String statusText;

	/**
	 * Builds the share text for one track: the title plus whichever of artist, album and year are
	 * present in parentheses, then the URI for remote tracks, wrapped in the listening_to format.
	 * A track with no title contributes just its URI, and a null track an empty string.
	 */
	private String describeNowPlaying(AudioItem track)
	{
		String trackString = "";
		if (track != null && track.title != null && track.title.length() > 0)
		{
			trackString = track.title;
			
			String artist = track.artist;
			String album = track.album;
			String year = track.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (hasArtist || hasAlbum || hasYear)
			{
				// Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band,
				// 1999)"; album "LP" alone would give "Song (LP)".
				String details = trackString + " (";
				if (hasArtist)
				{
					details = details + artist;
					if (hasAlbum)
						details = details + ", " + album;
					if (hasYear)
						details = details + ", " + year;
				}
				else if (hasAlbum)
				{
					details = details + album;
					if (hasYear)
						details = details + ", " + year;
				}
				else if (hasYear)
					details = details + year;
				details = details + ")";
				trackString = details;
			}
			// Remote tracks also carry their URI, so the recipient gets something that can be
			// opened.
			if (track.isRemote())
			{
				if (trackString.length() > 0)
					trackString += " ";
				trackString += track.uri;
			}
		}
		else
		{
			if (track != null && track.uri != null && track.uri.length() > 0)
				trackString = track.uri;
		}
		
		return getString(R.string.listening_to, trackString);
	}
	/**
	 * Records the pending request before anything else, because the rationale dialog and the
	 * permission result arrive later and need it. Without external storage write permission, it
	 * either explains first or requests directly; with the permission, it maps group 1, 2 or 3 to
	 * the matching RingtoneManager type and finishes at once.
	 */
	private void setSoundWithPermission(int menuGroup, int itemIndex)
	{
		pendingRingtoneType = menuGroup;
		pendingItemIndex = itemIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// The menu group is used as the request code, so
									// onRequestPermissionsResult can tell from cases 1 to 3 which
									// sound type to set.
									ActivityCompat.requestPermissions(
											Radio149512.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}

						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						menuGroup);
			}
		}
		else
		{
			switch (menuGroup)
			{
			case 1:
				setTrackAsSound(itemIndex,  RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(itemIndex,  RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(itemIndex,  RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting it only up to
	 * maxAgeMillis old; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis)
	{
		Intent i = new Intent("com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.action.LOAD", null, this, Radio149512_PlaylistManager.class);
		i.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149512_playlist.json");
		i.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}
	/**
	 * Called with the result of an info fetch. The pending task and track are cleared immediately,
	 * so a later cancel of the progress dialog does nothing, and the dialog swap is posted to the
	 * UI thread because results may arrive from another thread.
	 */
	void showTrackInfoDialog(final AudioItem track, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					Radio149512.this.removeDialog(3);
					String shoutcastString = "";
					if (info != null && info != ShoutcastInfo.empty())
					{
			            String cr = System.getProperty("line.separator");
			            // When the stream reports a song, it follows the station title after two
			            // line separators, e.g. "Station\n\nArtist - Song".
			            if (info.getSongTitle().length() > 0)
			            	trackTitle = track.title + cr + cr + info.getSongTitle();
			            else
			            	trackTitle = track.title;
						// Stream statistics become one line each: online or offline status,
						// current and unique listeners, peak, maximum and bitrate.
						shoutcastString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + cr +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + cr +
								getString(R.string.metadata_max_listeners, info.maxListeners) + cr +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
						trackTitle = track.title;
					trackShoutcast = shoutcastString;
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections for info from either task type.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio149512.this.showDialog(2);
					Radio149512.this.isDifferentFromLastHtml(track.uri);
				}
			});
		}
	}
	/**
	 * Applies the order to both the activity's and the service's playlist objects, which may be
	 * the same instance, persists it as PLAYLIST_MODE in the shared player preferences, and toasts
	 * only a non-empty message.
	 */
	private void setPlaylistOrder(Playlist.PlaybackOrder order, String message)
	{
		if (playlist != null)
			playlist.playbackOrder = order;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.playbackOrder = order;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	/**
	 * Same pattern as setPlaylistOrder for the repeat mode, stored under REPEAT_MODE; the service
	 * gets the mode through its own setter.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	/**
	 * Callers' click listeners switch on the which argument, treating BUTTON_POSITIVE as consent
	 * and anything else as refusal; cancelling the dialog clears the pending request through
	 * cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.b(message)
				.a(listener)
				.b(listener)
				.a(cancelListener)
				.b().show();
	}
	/**
	 * Exactly one of play and pause is visible; pause appears only when the caller reports playing
	 * and the service holds this playlist. The buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseVisibility(boolean playing)
	{
		boolean showPause = playing && isPlayingOurPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * False when the cache service is not connected or the name is null or empty; otherwise it
	 * resolves the name to a path through the service and checks the file.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	/**
	 * True for a non-null value that differs from lastBadHtml; null is never treated as different.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		if (html != null && !html.equals(lastBadHtml))
			return true;
		return false;
	}

	/**
	 * Offers to open the system screen for writing settings for this package; the result returns
	 * to onActivityResult as request code 50, which resumes the stored request if the grant was
	 * given.
	 */
	private void requestWriteSettingsPermission(final int menuGroup, int pendingItemIndex)
	{
		pendingRingtoneType = menuGroup;
		this.pendingItemIndex = pendingItemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + "com.mivorio.dev535138.app541766"));
					startActivityForResult(intent, 50);

					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					Radio149512.this.pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				Radio149512.this.pendingItemIndex = -1;
			}

		});
	}
	/**
	 * Gives newList to the service while keeping the service's place in it. When the service holds
	 * a playlist that does not match the current one, it continues only if that playlist has the
	 * same identity as newList, and the current track is then located in newList. The service's
	 * playback state is copied in before the hand-over.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newList))
						return;
					// Find the current track of the service in the new list
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// reports as current; otherwise the item is searched for by identity, then by
					// URI.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newList.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newList.indexOfUri(currentItem.uri);
						}
						else
							currentIndex = -1;
					}
					// An index that is not found (-1) is not valid, so newList keeps whatever
					// current index it already had.
					if (newList.isValidIndex(currentIndex))
						newList.setCurrentIndex(currentIndex);
				}
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}
	/**
	 * Reuses one Toast instance and replaces its text, so quick successive messages update a
	 * single toast.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * An argument of -1 means no color is known yet, and the text color is read from the toolbar
	 * theme; when no theme resource is found, primaryColor keeps its previous value. The secondary
	 * color falls back to the primary one, and play, pause, stop, title and time all receive the
	 * primary color.
	 */
	private void applyThemeColor(int bestTextColor)
	{
		if (bestTextColor == -1)
		{
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				bestTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				primaryColor = bestTextColor;
			}
		}
		else
			primaryColor = bestTextColor;
		secondaryColor = primaryColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the track index, and onContextItemSelected decodes both. The ringtone
	 * entry also requires a device with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem track = playlist.getItem(itemIndex);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio149512_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of parent activities come from a string array resource rather than from
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isDetailActivity()
	{
		return false;
	}
	/**
	 * Request code 50 returns from the write-settings screen. The permission is checked again
	 * because the result code does not tell whether it was granted, and on refusal the stored
	 * request is dropped. The result is always forwarded to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
		{
			if (canWriteSystemSettings())
			{
				if (pendingRingtoneType != -1 && pendingItemIndex != -1)
					setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
			break;
		}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * Play hands this activity's playlist to the service and starts at its current index (0
	 * without a playlist). Previous and next go to the service only when it plays this playlist;
	 * otherwise they just move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		int viewId = v.getId();

		switch (viewId)
		{
		case R.id.play:
			if (audioService != null)
			{
		    	audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
				startService(i);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;
		// In this branch nothing starts playing; the highlighted row moves, so a later play starts
		// from there.
		case R.id.prev:
			if (isPlayingOurPlaylist())
			{
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter a = trackRecycler.getAdapter();
					if (a != null)
						a.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingOurPlaylist())
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = trackRecycler.getAdapter();
					if (a != null)
						a.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Shuffle toggles: sequential becomes shuffle, and any other order becomes sequential.
			if (getCurrentPlaylistOrder() == Playlist.PlaybackOrder.SEQUENTIAL)
			{
				setPlaylistOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; without a
			// playlist the mode reads as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
			break;
		default:
			break;
		}
	}
	/**
	 * The item id carries the track index and the group the action. onCreateContextMenu adds
	 * groups 1, 2, 3, 4 and 6; groups 11 to 19 cover downloading, playback control, progress reset
	 * and cache deletion for the track at that index. Unknown groups and an id of -1 fall through
	 * to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemIndex = item.getItemId();
		if (itemIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 6:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null)
					{
						track.type.isLiveStream();
						pendingTrack = track;
						// Only the progress dialog is shown here; onPrepareDialog case 3 reads
						// pendingTrack and starts the matching info task.
						showDialog(3);
					}
				}
				return true;
			}
			case 1:
			{
				if (ringtoneEnabled)
				{
					// The write-settings grant is checked first; setSoundWithPermission then
					// handles the storage permission.
					if (canWriteSystemSettings())
						setSoundWithPermission(1, itemIndex);
					else
						requestWriteSettingsPermission(1, itemIndex);
				}
				return true;
			}
			case 2:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSystemSettings())
						setSoundWithPermission(2, itemIndex);
					else
						requestWriteSettingsPermission(2, itemIndex);
				}
				return true;
			}
			case 3:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSystemSettings())
						setSoundWithPermission(3, itemIndex);
					else
						requestWriteSettingsPermission(3, itemIndex);
				}
				return true;
			}
			case 4:
			{
				if (shareEnabled)
				{
					Intent openIntent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemIndex);
						if (track != null)
						{
							String trackString = describeNowPlaying(track);
							// Falls back to a sentence naming the app when there is no track text.
							if (trackString.length() == 0)
								trackString = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							openIntent = new Intent(android.content.Intent.ACTION_SEND);
							openIntent.setType("text/plain");
							openIntent.putExtra(Intent.EXTRA_TEXT, trackString);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (openIntent != null)
						startActivity(openIntent);
				}
				return true;
			}
			case 11:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemIndex);
					// Only remote tracks that are not live streams can be downloaded, since a
					// stream has no end to download.
					if (track != null && track.isRemote() && !track.type.isLiveStream())
					{
						// Separate request codes from RequestCodes.next() keep the play and load
						// PendingIntents from matching each other, or earlier ones, and being
						// reused with stale extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149512_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
						// The play intent also carries a PendingIntent that reloads this playlist
						// from its JSON file.
						Intent loadIntent = Radio149512_PlaylistManager.createLoadIntent(this, "Radio149512_playlist.json");
						playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A connected cache service starts the download directly and fires the
						// play intent when autoplay applies; otherwise the same request goes as a
						// DOWNLOAD intent with AUTOPLAY set.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent i = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
							i.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
							i.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(i);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case 12:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null && track.isRemote() && !track.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(track.uri);
						}
						else
						{
							Intent i = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
							i.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				return true;
			}
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}
				return true;
			}
			case 14:
			case 15:
			{
				playTrackAt(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16:
			{
				// Pause acts only when the chosen row is the current track of this playlist inside
				// the service; other rows are ignored.
				if (audioService != null && playlist != null 
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				return true;
			}
			case 17:
			{
				if (audioService != null && playlist != null 
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				return true;
			}
			case 18:
			{
				// On the current track, playback is reset as well as the stored progress; on any
				// other row only the cached progress is zeroed, which needs the cache service. The
				// list is redrawn only if something changed.
				if (audioService != null && playlist != null)
				{
					boolean cleared = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						cleared = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						cleared = true;
					}
					if (cleared)
					{
						RecyclerView.Adapter a = trackRecycler.getAdapter();
						if (a != null)
							a.notifyDataSetChanged();
					}
				}
				return true;
			}
			case 19:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null)
					{
						if (audioCacheService != null)
						{
							// A connected cache service deletes the cached file directly;
							// otherwise a DELETE intent is sent to start the service.
							audioCacheService.deleteCached(track.uri);
						}
						else
						{
							Intent i = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
							startService(i);
						}
					}
				}
				return true;
			}
			default:
				break;
		}

		return super.onContextItemSelected(item);
	}
	/**
	 * Builds the controls and the list, restores dialog and menu state, then obtains the playlist.
	 * When the manager is idle, an expandable playlist is loaded from its file and any other
	 * playlist is built directly from resource arrays. When the manager is busy, its pending
	 * result is awaited instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio149512_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
	        viewStub.setLayoutResource(R.layout.radio_controls);
	        // With NO_ID the inflated layout keeps its own view id instead of taking the stub's.
	        viewStub.setInflatedId(View.NO_ID);
	        if (viewStub.inflate() == null)
	        	viewStub.setVisibility(View.GONE);
		}
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        if (stopButton == null)
        	stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        	stopButton.setOnClickListener(this);

		trackRecycler = (RecyclerView)findViewById(R.id.recycler);
		trackRecycler.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackRecycler.setLayoutManager(trackLayoutManager);
		
		if (accentColor == -1)
			accentColor = AppInfo.getAppNameResId(this);

		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			// gettingTrackInfo becomes true when a dialog was showing or a fetch was pending at
			// save time; it decides the maximum age passed to the load below.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				gettingTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;
		
		boolean fromNotification = false;
		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// The launching intent's autoplay index is used only on a fresh create, so a recreated
			// activity does not start the track again.
			autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is still loading or expanding, for example from a previous instance,
        // no second request is sent; its broadcast reaches the receiver registered in onStart.
        if (!Radio149512_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio149512_track_types, R.array.Radio149512_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
		        // One day when nothing about track info is being restored, and 0 otherwise.
		        long maxAge = !showingTrackInfo && !gettingTrackInfo ? Playlist.MILLSECS_IN_1_DAY : 0L;
		        loadPlaylistFromFile(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio149512/radio_playlist_541766_535138_149512";
				// The playlist is built synchronously from the file, title, description and type
				// arrays, and refreshTrackList shows it at once.
				Playlist.PlaylistExpander loaded = expander.withResources(this,
						R.array.Radio149512_track_files,
						R.array.Radio149512_track_titles,
						R.array.Radio149512_track_descriptions,
						R.array.Radio149512_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.playbackOrder = getCurrentPlaylistOrder();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the class name, the same id that expandPlaylist gives, so both paths
				// produce playlists with the same id.
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshTrackList();
			}
		}
       	else
		{
       		// A restored instance keeps its saved flags; only a fresh create computes them again.
       		if (savedInstanceState == null)
       		{
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio149512_track_types, R.array.Radio149512_track_files);
				needRefreshAction = playlistExpandable;
       		}
			if (Radio149512_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad support code
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
			displayRotation = d.getRotation();

	   	applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
    {
		// Id 2 is the track-info dialog, whose view is kept in trackInfoView for onPrepareDialog
		// to fill; id 3 is the indeterminate progress dialog shown while info is fetched.
		switch (id)
		{
		case 2:
			// Create the dialog object to return to the caller
	    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);	

	    	return new android.support.v7.app.AlertDialog.Builder(this)
		        .a()
		        .a(trackInfoView)
		        .a(new android.content.DialogInterface.OnClickListener()
		        	{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both closing the dialog and cancelling it clear the flag, so the
							// dialog is not shown again after recreation.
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
		        	})
		        .b();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the fetch and removes the managed dialog, so the next
					// showDialog(3) builds a fresh one and runs onPrepareDialog again.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the action bar when showShareButton is set, and removed from
		// the menu otherwise.
		if (showShareButton)
		{
			MenuItem i = menu.findItem(R.id.share);
			if (i != null)
			{
				i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (i != null)
				{
						i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						i.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; keeping its reference lets start
		// and stop of the animation reach it, including an animation requested before the menu was
		// built.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
				startRefreshAnimation();
		}
		else
		{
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
	@Override
	protected void onDestroy()
    {
		// The info task is cancelled and blinking stopped so neither touches this activity after
		// it is gone.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		pendingTrack = null;
		audioService = null;
		
		super.onDestroy();
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled starts true and is cleared by branches that leave the item to super; the shuffle
		// branches apply the order but still pass the item on.
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			// Refresh records the list position and playback state before asking the manager to
			// rebuild the playlist.
			savePlaybackPosition();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.share:
			{
				String trackString = "";
				// With a track in the service, its now-playing text is used unless it is the
				// no_track placeholder, and a remote track's URI is appended; otherwise the text
				// comes from this playlist's current item.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						trackString = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (trackString.length() > 0)
							trackString += " ";
						trackString += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
						{
							AudioItem track = playlist.getCurrentItem();
							trackString = describeNowPlaying(track);
						}
					}
				}
				// When nothing is known about a track, the share text names the app instead.
				if (trackString.length() == 0)
					trackString = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, trackString);
				startActivity(i);
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaylistOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistOrder(Playlist.PlaybackOrder.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;
		default:
			handled = false;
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
	protected void onPause()
	{
		super.onPause();
		
		// List position and playback state are saved on each pause, so refreshTrackList can scroll
		// back to the same row.
		savePlaybackPosition();

		returningFromConfigChange = false;
	}
	/**
	 * Fills the managed dialogs each time they are shown: case 2 renders the stored track fields,
	 * and case 3 starts the info task chosen by the kind of pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch(id)
		{
		case 2:
		{
			// Each section (artist, album, year, stream statistics, description) shows its
			// heading, divider and text only when its value is non-empty, and hides all three
			// otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView t = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (t != null)
					t.setText(trackTitle == null || trackTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackTitle);

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (t != null)
					{
						t.setText(trackArtist);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (t != null)
						t.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				t = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (t != null)
					{
						t.setText(trackAlbum);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (t != null)
						t.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				t = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (t != null)
					{
						t.setText(trackYear);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (t != null)
						t.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (t != null)
					{
						t.setText(trackShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (t != null)
						t.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				t = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (t != null)
					{
						t.setText(trackDescription);
						t.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the stored offset is applied after the newly set text has
							// been laid out.
							scrollView.post(new Runnable() 
							{ 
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (t != null)
						t.setVisibility(View.GONE);
				}
			}
			break;
		}
		case 3:
		{
			final AudioItem item = pendingTrack;
			if (item != null)
			{
				// Live streams get their statistics from StreamInfoTask, unless the URI equals
				// lastBadHtml; then the dialog opens at once without statistics.
				if (item.type.isLiveStream())
				{
					if (isDifferentFromLastHtml(item.uri))
					{
						pendingTrack = item;
						StreamInfoTask task = new StreamInfoTask(new Radio149512$15(this, item));
				        pendingTask = task;
				        task.execute(new String[] { item.uri } );
					}
					else
						showTrackInfoDialog(item, ShoutcastInfo.empty());
				}
				else
				{
					pendingTrack = item;
					TrackInfoCallback listener = new Radio149512$16(this, item);
					// Asset tracks are read through a file descriptor from the APK assets, while
					// other tracks are fetched from their URI by RemoteInfoTask.
					if (item.isAsset())
					{
						// This is a file in assets, load the mp3 info
						AssetInfoTask task = new AssetInfoTask(listener);
				        pendingTask = task;
				        String filename = item.uri;
				        String folder = playlist != null ? playlist.folder : null;
				        // Example: folder "radio" and URI "a.mp3" open "radio/a.mp3"; with no
				        // folder, the URI alone is opened.
				        if (folder != null && !"".equals(folder))
				        	filename = folder + "/" + filename;
						try
						{
							AssetFileDescriptor fd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] {fd});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the fetch is abandoned and the
							// dialog shows just the item's own title and description.
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
		   					if (handler != null)
		   					{
			   					handler.post(new Runnable()
			   						{
			   							public void run()
			   							{
			   								showTrackInfoDialog(item, ShoutcastInfo.empty());
			   							}
			   						});
		   					}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri } );
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// Without a pending track there is nothing to fetch, so the progress dialog is
					// removed; it is posted because the dialog is still being prepared at this
					// point.
					handler.post(new Runnable()
										{
											public void run()
											{
												removeDialog(3);
											}
										});
				}
			}
			break;
		}
		default:
			break;
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		// Cases 1 to 3 are the menu groups used as request codes by setSoundWithPermission; a
		// grant sets the stored track as that sound type.
		switch (requestCode)
		{
		case 1:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case 2:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case 3:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome, including for request codes that
		// belong to super.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return from the background, the activity catches up with the manager: an EXPANDED
		// status runs the expansion again, and a SAVED status reloads the file with a one-day
		// limit.
		if (playlistExpandable)
		{
        	AdManager.resume();
			PlaylistStatus status = Radio149512_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistFromFile(Playlist.MILLSECS_IN_1_DAY);
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		returningFromConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Saving the pending track makes onCreate mark track info as in progress, and
		// onPrepareDialog case 3 restarts the fetch.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the value last restored stays saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is re-read on every start.
		streamType = PodcastPreferences.getPlayerType(this);
		
		// The bind uses the START action with player type 3; the flag pair stops a second bind
		// while the first connection is still pending.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent i = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Each receiver is created and registered only when its field is null, and onStop sets the
		// field back to null after unregistering, so registrations never pile up.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Brings the controls up to date with a service that is still bound; with no service,
		// nothing changes.
		updatePlaybackUi();
	}
	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on each stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio149512_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();
		// The sync task is cancelled before the cache service is unbound, so onPostExecute skips
		// the list refresh.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again; updatePlaybackUi rewrites the
		// title only when trackTitleView is null.
		trackTitleView = null; // Widget disposal
		seekBar = null; // Widget disposal
		stopRefreshAnimation();
	}
    // Callback used when a toolbar swatch becomes available, should be used to update the UI with the color scheme
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bestTextColor)
    {
    	// A value of -1 means the swatch supplied no background color, and the control bar keeps
    	// its current background.
    	if (primaryColor != -1)
    	{
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
    	}
    	applyThemeColor(bestTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Setting a sound needs mounted external storage. Live streams are refused, and so are
     * ringtones on devices without telephony; anything else is handed to SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(final int itemIndex, final int ringtoneType)
    {
        String state;
        state = Environment.getExternalStorageState();
  	 
        if (Environment.MEDIA_MOUNTED.equals(state))
    	{
			if (playlist != null)
			{
				AudioItem track = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (track != null)
		   	   	{
					if (track.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent i = new Intent(this, SetRingtoneService.class);
				   		i.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", track);
				   		i.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				   		i.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(i);
					}
		   	   	}
		   	   	else
		   	   		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
        else
    	{
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }
    private void setCurrentTimeText(String timeText)
    {
    	// The time view is looked up lazily and cached, so calls made before the layout exists do
    	// nothing.
    	if (currentTimeView == null)
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	if (currentTimeView != null)
    		currentTimeView.setText(timeText);
    }
    @Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, which
			// also covers an unbound service.
			if (!isPlayingOurPlaylist())
				return;
			if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the new state from the intent
				String stateName = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
				intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				// Paused shows play and starts blinking. Preparing and Playing show pause, stop
				// the blink and make the time visible again, because a blink may have left it
				// invisible. Stopped resets the seek bar and time, shows play, and clears the
				// title unless it shows the no_track placeholder.
				switch (state)
				{
				case Paused:
					updatePlayPauseVisibility(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;
				case Preparing:
					if (audioService != null)
						setTrackTitleText(audioService.getNowPlayingText());
					updatePlayPauseVisibility(true);
					if (blinkTimer != null && currentTimeView != null)
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseVisibility(true);
					if (blinkTimer != null && currentTimeView != null)
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseVisibility(false);
					if (blinkTimer != null && currentTimeView != null)
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitleText("");
					break;
				default:
					break;
				}
	    		// The list is redrawn after every state change so row indicators follow the new
	    		// playback state.
	    		RecyclerView.Adapter a = trackRecycler.getAdapter();
	    		if (a != null)
	    			a.notifyDataSetChanged();				
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek position is shown as formatted time, for example through
					// TimeFormatter.format, and also moves the seek bar when one is cached.
					int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder; once stopped, any other new text
				// is blanked so the stopped title stays empty.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					trackTitle = "";
				}
					
				setTrackTitleText(trackTitle);
			} 
			else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action))
			{
			} 
			else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action))
			{
				// Error messages from the service replace the title; an error without a message
				// leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitleText(errorMessage);
			}
		}
	}
	
	/**
	 * Only for this playlist inside the service: the title is set when no title view is cached
	 * yet, the time comes from the service position (-1 shows "0:00"), the once-a-second progress
	 * updater starts while playing, and play and pause are shown to match.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingOurPlaylist())
		{
	    	if (audioService.hasTrack())
	    	{
				if (trackTitleView == null)
					setTrackTitleText(audioService.getNowPlayingText());
				
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
    				currentTimeView.postDelayed(progressUpdater, 1000);
	    	}
	    	else
				setCurrentTimeText("0:00");
			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is) as listIndex in this activity's private
	 * preferences, which refreshTrackList uses to scroll back, together with the playlist's
	 * playback state and current track index.
	 */
	private void savePlaybackPosition()
	{
		if (trackLayoutManager != null)
		{
			int currentIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
        	if (currentIndex == RecyclerView.NO_POSITION)
        		currentIndex = 0;
			SharedPreferences prefs = Radio149512.this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", currentIndex);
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
	 * Switches between VISIBLE and INVISIBLE, so the text keeps its place in the layout while it
	 * flashes.
	 */
	private void blinkCurrentTime()
	{
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
			timeTextVisible = !timeTextVisible;
		}
	}
	
	/**
	 * Reads the service position, -1 meaning unknown, and shows it on the seek bar and as text. It
	 * posts progressUpdater again after 1000 ms only while the service is playing, which ends the
	 * cycle once playback stops.
	 */
	private void updateCurrentTime()
	{
		if (audioService != null)
		{
			if (seekBar != null)
			{
	    		int position = audioService.getPosition();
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

	/**
	 * False whenever the service or the playlist is missing; otherwise the playlists are compared
	 * by identity through isSamePlaylist.
	 */
	private boolean isPlayingOurPlaylist()
	{
		if (audioService != null && playlist != null)
			return playlist.isSamePlaylist(audioService.getPlaylist());
		return false;
	}

	/**
	 * From API 23 writing system settings needs a separate user grant; on earlier versions the
	 * permission is granted with the install, so true is returned.
	 */
	private boolean canWriteSystemSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * statusText is updated even when no view exists, so the text survives recreation through the
	 * instance state.
	 */
	private void setTrackTitleText(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
    /**
     * Moves this playlist's cursor to the index, then asks the service to play that index. The
     * cached title view is cleared so updatePlaybackUi writes the new title. When not yet bound,
     * the same intent is used to bind, and onServiceConnected refreshes the UI instead.
     */
    private void playTrackAt(int itemIndex)
    {
		if (playlist != null)
			playlist.setCurrentIndex(itemIndex);
    	PlaylistAdapter a = (PlaylistAdapter)trackRecycler.getAdapter();
    	// The track is taken from the adapter; without an adapter or a service, only the cursor
    	// moves and nothing plays.
    	AudioItem track = a != null ? a.getItem(itemIndex) : null;
    	if (track != null && audioService != null)
    	{
   			audioService.setPlaylist(playlist);
   			audioService.playerType = 3;
   			audioService.setAutoPlay(false);
   			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
   			i.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", itemIndex);
   			startService(i);
   			trackTitleView = null;
   			if (!serviceBound)
   			{
   				serviceBindRequested = true;
   			    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
   			    return;
   			}
   			updatePlaybackUi();
    	}
    }
    private void startRefreshAnimation()
    {
        // When the menu is not built yet, the request is remembered and onCreateOptionsMenu starts
        // the animation later.
        startProgressWhenActionReady = refreshMenuItem == null;
        if (refreshMenuItem != null)
        	android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
    }
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        	android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        // Clearing the flag stops a menu built later from restarting the animation.
        startProgressWhenActionReady = false;
    }
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED replace this playlist with the manager's instance, reset repeat
			// to OFF and keep the current order, then sync the service and redraw the list.
			// NOT_LOADED falls back to expanding the static list. ERROR stops the refresh
			// animation only for a failed expansion.
			String action = intent.getAction();
			if ("com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// We have loaded a previously saved playlist, replace the current one with it
				boolean playLoadedPlaylist = audioService != null 
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// playLoadedPlaylist above is computed before the playlist is replaced, since
				// afterwards the comparison would be against the new list instead of the old one.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder order = getCurrentPlaylistOrder();

				Playlist newList = Radio149512_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					// Save the current modes so they are not lost
					playlist = newList;
					playlist.repeatMode = repeat;
					playlist.playbackOrder = order;
					syncServicePlaylist(playlist);
					refreshTrackList();
					// The loaded list is saved back at once, so the file reflects the reset repeat
					// mode and current order.
					savePlaylistToFile();
					
					if (playLoadedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					
					// When the service is already paused on the new list, blinking starts here
					// because no Paused broadcast will follow.
					if (audioService != null && isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, expand the static one
				expandPlaylist();
			}
			else if ("com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// We have just expanded the static list, update things
				boolean playLoadedPlaylist = audioService != null 
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder order = getCurrentPlaylistOrder();

				Playlist newList = Radio149512_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeat;
					playlist.playbackOrder = order;
					// Unlike LOADED, no save is sent here, because expandPlaylist already asked
					// the manager to save after expanding.
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (playLoadedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	private void savePlaylistToFile()
	{
		// The playlist is published through the manager's static setter before the SAVE intent
		// starts, so the service saves this instance under the same file name the load uses.
		Intent i = new Intent("com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.action.SAVE", null, this, Radio149512_PlaylistManager.class);
		i.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149512_playlist.json");
		Radio149512_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}
	@Override
	public void onItemClick(int itemIndex)
	{
		// Negative indexes, such as a row with no adapter position, are ignored.
		if (itemIndex < 0)
			return;
		playTrackAt(itemIndex);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Publishes a playlist shell with this activity's path, id, order and repeat mode, and passes
	 * the resource array ids so the manager fills it in the background and saves it afterwards.
	 * The result arrives as PLAYLIST_EXPANDED, which also stops the refresh animation started
	 * here.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio149512_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149512/radio_playlist_541766_535138_149512";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playbackOrder = getCurrentPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
        Radio149512_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149512_track_files);
        i.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149512_track_titles);
        i.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149512_track_descriptions);
        i.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149512_track_types);
        i.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149512_playlist.json");
        i.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshAnimation();
	}

	private void refreshTrackList()
	{
		if (trackRecycler == null)
			return;
		
        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap in the new playlist.
        if (trackRecycler.getAdapter() == null)
        {
        	trackRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149512));
        }
        else
        {
        	PlaylistAdapter a = (PlaylistAdapter)trackRecycler.getAdapter();
        	if (a != null)
        		a.setPlaylist(playlist);
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
        	int index = prefs.getInt("listIndex", 0);
        	if (trackLayoutManager != null)
        		trackLayoutManager.scrollToPosition(index);
        }
			
		// Autoplay needs both a playlist and the service; a launch index takes precedence over
		// playing from the top. Either branch plays only when the service is stopped or paused on
		// another playlist, and then clears autoPlayOnStart.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused()) && !playingPlaylist))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused()) && !playingPlaylist))
					playTrackAt(0);
			}
			else
				return;
			autoPlayOnStart = false;
		}
	}
	private SharedPreferences getPlayerPreferences()
    {
		// Preferences file shared with the other audio activities, where order and repeat mode are
		// stored; mode 0 is private.
		return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", 0);
    }

    private static String getEventName()
    {
    	return "Radio".toLowerCase() + "_event";
    }
    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type; the callers here pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int ringtoneType)
    {
    	int resId;
    	switch (ringtoneType)
    	{
	    	case RingtoneManager.TYPE_RINGTONE:
	    		resId = R.string.ringtone;
	    		break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		resId = R.string.notification_sound;
	    		break;
	    	case RingtoneManager.TYPE_ALARM:
	    		resId = R.string.alarm_sound;
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return getString(resId);
    }
    /**
     * The order comes from this playlist first, then from the service, and is otherwise
     * SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getCurrentPlaylistOrder()
    {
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
     * Only a phone type of NONE counts as no telephony; a missing TelephonyManager counts as
     * telephony present.
     */
    private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return false;
		return true;
	}

    /**
     * Reconciles each playlist entry's cache record on a background thread and returns whether
     * anything changed; onPostExecute then redraws the list. With the audio service present it
     * also syncs play states, and without it only file existence is checked.
     */
    final class CacheSyncTask extends AsyncTask
	{
    	Radio149512 activity;
    	
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Queued downloads resume only while the network is connected.
				boolean allowQueued = NetworkState.isConnected();
				AudioService audioService = activity.audioService;
				if (audioService != null)
				{
					boolean playingOurPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// isCurrent matters only when this playlist is the one playing; every use
					// below combines it with playingOurPlaylist.
					AudioItem currentTrack = playingOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentTrack);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								// Example: a DOWNLOADED entry whose file is on disk becomes
								// retained, while a missing file sends it back to NONE; a retained
								// entry whose file is gone loses retention.
								if (item.retained)
								{
									// A retained entry loses retention when its file is gone.
									if (!activity.cacheFileExists(item.fileName))
									{
										activity.audioCacheService.setItemRetained(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded, unretained entry becomes retained if its file exists.
									// Otherwise it is reset to NONE.
									if (activity.cacheFileExists(item.fileName))
										activity.audioCacheService.setItemRetained(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = item.state;
								if (allowQueued && state == CacheItem.CacheState.QUEUED)
								{
									// Live streams are never downloaded
									if (track.isRemote() && !track.type.isLiveStream())
										activity.audioCacheService.download(track.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingOurPlaylist || !isCurrent))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and any other state leaves it
							// untouched.
							if (playingOurPlaylist && isCurrent)
							{
								CacheItem.CacheState status;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										status = CacheItem.CacheState.STREAMING;
									else
										status = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!audioService.isPaused())
										continue;
									status = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only retention and download state are checked
					// against the files on disk.
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								if (item.retained)
								{
									if (activity.cacheFileExists(item.fileName))
										continue;
									activity.audioCacheService.setItemRetained(uri, false);
								}
								else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (activity.cacheFileExists(item.fileName))
										activity.audioCacheService.setItemRetained(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}
	
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled task, for example one cancelled by onStop, leaves the list alone;
			// otherwise the list is redrawn only when an entry changed.
			if (!isCancelled() && changed && activity.trackRecycler != null)
			{
	    		RecyclerView.Adapter a = activity.trackRecycler.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
		}
	}
}
