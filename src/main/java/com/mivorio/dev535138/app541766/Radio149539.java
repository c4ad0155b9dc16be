/*
 * Runs a radio-style track list screen. It binds to AudioService for playback and to
 * AudioCacheService for cached files, and it listens for local broadcasts from both services and
 * from Radio149539_PlaylistManager, which loads, expands and saves the playlist in the background.
 * The playlist is built straight from resource arrays, or, when those arrays describe an
 * expandable list, it comes from a load of the saved JSON file that falls back to an expand
 * request. Each playlist that arrives is reconciled with the service's playlist before the list
 * redraws. Binding and receiver registration happen in onStart and are undone in onStop.
 * Context-menu actions lead to permission prompts for system sounds, cache downloads and a
 * track-info dialog filled by background info tasks.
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

public class Radio149539 extends MivorioActivity
							implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * The manager gets this same name for load, save and expand, so a list saved in onStop is the
	 * one found by the next load.
	 */
	private static final String PLAYLIST_FILENAME = "Radio149539_playlist.json";
	/**
	 * Handed to the cache service as its active file once it binds. cacheConnection requests a
	 * load of a different file name.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	private static boolean enabled = true;
	/**
	 * Shared by every instance of the activity and queried only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	/**
	 * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO shows while info is fetched, and
	 * fetchTrackInfo then swaps it for DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * -1 means not yet set. onCreate fills it once, and it is passed to AppInfo.getAppName for the
	 * fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It is saved across
	 * recreation and compared with the no_track string before the title is blanked on stop.
	 */
	private String statusText;
	
	/**
	 * The context menu group (1 ringtone, 2 notification, 3 alarm) and list position, kept through
	 * the permission dialog and the system settings screen. -1 means nothing is pending, and the
	 * two are always reset together.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;

	/**
	 * Replaced by the service's copy when onServiceConnected finds a matching list, and by the
	 * manager's copy when a load or expand broadcast arrives.
	 */
	private Playlist playlist;
	private PlaylistLoadTask pendingPlaylistTask;

	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask infoTask;	
	
	/**
	 * Item whose info is being fetched. A non-null value keeps the progress dialog meaningful, and
	 * it is parcelled into instance state so the fetch restarts after recreation.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Texts shown by the info dialog. They are set in applyTrackInfo, saved in onSaveInstanceState
	 * and read back in onCreate.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * True while the info dialog is open. Its button and its cancel listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the description area. It is read when state is saved and reapplied after
	 * the dialog lays out.
	 */
	int infoScrollY;
	private View infoDialogView;
	
	/**
	 * isNewUrl compares against this, and a live stream whose uri equals it skips the stream info
	 * task and shows empty info.
	 */
	volatile String lastRejectedUrl;
	
	protected RecyclerView recycler;	
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	
	/**
	 * Whether the resource arrays describe an expandable playlist. It decides between loading and
	 * building in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean needRefresh; // true if refresh action shows, false if it does not
	private MenuItem refreshItem;
	/**
	 * Saved in instance state so a spin requested before recreation resumes once the menu is
	 * rebuilt.
	 */
	private boolean refreshSpinning; // if needRefresh, whether to start the spinning once the refresh item exists

	/**
	 * One toast is reused so quick repeated captions replace each other instead of queueing.
	 */
	private Toast toast = null;	
	
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	/**
	 * Initial colours only. applyToolbarTheme overwrites both before they are used on the
	 * controls.
	 */
	private int textColor = -536870913;
	private int tintedTextColor = -536870913;
	
	/**
	 * serviceBinding marks a bind that was requested but has not connected yet. Together with
	 * serviceBound it keeps onStart and playTrack from binding twice, and onStop clears both.
	 */
	private boolean serviceBound = false;  // Set when player service is first bound.
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Set when the activity retains state for a configuration change and cleared again in onPause.
	 */
	private boolean changingConfiguration;

	private TextView titleText;
	private ImageButton playButton, pauseButton, stopButton;
	private TextView timeText;
	private SeekBar seekBar;
	
	/**
	 * Set in onCreate and consumed once, either by updateList or by onServiceConnected, whichever
	 * first has both a playlist and a service.
	 */
	private boolean playOnStart;
	private int autoPlayTrack = -1;
	
	/**
	 * cacheBound guards the bind and unbind of cacheConnection. cacheTask is the sync run started
	 * on each connect.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	
	/**
	 * Flipped on every blink tick, so the time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Each tick sets the time text to the current blinkVisible value and then flips it, so a
	 * paused track's time flashes. stopBlinking leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeText != null) {
				if (blinkVisible) {
					timeText.setVisibility(View.VISIBLE);
				}
				else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Player type 3 is set both on the service field and in the intent extra. Every
				// playback path in this class uses the same value.
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, Radio149539.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, Radio149539.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, Radio149539.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service is not playing this list, only the local current index moves, and
			// the adapter redraws so the highlighted row follows.
			if (isPlaylistActive()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, Radio149539.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) { 
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				final Toast t = Toast.makeText(Radio149539.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG);
				t.show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistActive()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, Radio149539.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) { 
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				final Toast t = Toast.makeText(Radio149539.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG);
				t.show();
			}

		}

		else if (id == R.id.indicator_shuffle) {
			// SEQUENTIAL switches to SHUFFLE, and any other order switches back to SEQUENTIAL. The
			// caption becomes a toast.
			if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
			// counts as OFF, so the first tap picks ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// This returns at once unless the service is playing this activity's list.
			updatePlaybackUi();
			
			if (audioService != null && isPlaylistActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Service is active and paused
				startBlinking();
			}			
			
			// If the service has no playlist, give it ours; if it has a matching one, adopt the service's copy.
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				// An empty service list is treated like a missing one, so the service gets our
				// list without starting playback.
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSamePlaylist(oldPlaylist)) {
						playlist = oldPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The adapter is pointed at the adopted object so the rows show the index
						// and state the service is actually playing.
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) adapter.setPlaylist(oldPlaylist);
					}
				}
				// autoPlayTrack wins over playOnStart. Both are cleared after use so a later
				// reconnect does not start playback again. As in updateList, playback starts only
				// when the service is stopped, or paused on another list.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playOnStart = false;
				}
				else if (playOnStart) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					playOnStart = false;
				}
			}
			
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Runs on every bind. CacheSyncTask reads cacheService through the activity field, so it
		// is started only after that field is set.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setActiveFile(CACHE_FILENAME);
			cacheService.requestLoad("Radio149539_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio149539.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingPlaylistTask = null;
		}
	};

	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}			
		}		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// The item is stored before showDialog because onPrepareDialog reads pendingInfoItem to
		// choose which info task to start.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			// If system settings can be written, the flow goes straight to the storage permission
			// step. Otherwise it first asks the user to open the write-settings screen, and
			// onActivityResult resumes with request code 50.
			case 1:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestPermissionAndSetRingtone(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						requestPermissionAndSetRingtone(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						requestPermissionAndSetRingtone(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4: {
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// buildNowPlayingText wraps its text in the listening_to string.
							String content = buildNowPlayingText(audioItem);
							if (content.length() == 0) {
								content = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, content);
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
				}
				break;
			}
			// Download, then play. The play PendingIntent starts playback at this position and
			// carries the playlist id, the manager's action prefix and a PendingIntent that loads
			// the saved JSON list, so the service can rebuild the playlist when the download
			// finishes.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// neither one matches and replaces an earlier one.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
								Radio149539_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
						}
						Intent loadIntent = Radio149539_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// When the cache service is bound it is called directly. Otherwise a
							// DOWNLOAD intent with AUTOPLAY true starts it and carries the same
							// play PendingIntent.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Plain download with no autoplay. Live streams and non-downloadable items are
					// skipped.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// A download can only be cancelled through a bound cache service, so nothing
				// happens when it is unbound.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when this row is the service's current track in this
				// same list. Other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: {
				// Resets saved progress to 0. If this row is the track now playing, the service's
				// playback is reset too. changed triggers a redraw only when something was
				// actually reset.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				// Deletes the cached file, either directly or through a DELETE intent when the
				// cache service is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Builds share text. Example: title "Song", artist "A", album "B" gives "Song (A, B)", and a
	 * remote item appends a space and its uri. An untitled item uses only its uri. The result is
	 * always wrapped in listening_to, even when empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String displayText = "";
		String delimiter = ", ";

		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				displayText = item.title;
				if (hasArtist || hasAlbum || hasYear) {
					displayText += " (";
					if (hasArtist) {
						displayText += artist;
						if (hasAlbum) {
							displayText += delimiter + album;
						}
						if (hasYear) {
							displayText += delimiter + year;
						}
					}
					else if (hasAlbum) {
						displayText += album;
						if (hasYear) {
							displayText += delimiter + year;
						}
					}
					else if (hasYear) {
						displayText += year;
					}
					displayText += ")";
				}
				if (item.isRemote()) {
					if (displayText.length() > 0)
						displayText = displayText + " " + item.uri;
					else
						displayText = item.uri;
				}
			}
			else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					displayText = item.uri;
				}
			}
		}

		displayText = getString(R.string.listening_to, displayText);
		return displayText;
	}
	
	/**
	 * Maps the three RingtoneManager types to labels for toasts. Any other value throws, and the
	 * callers pass only these three.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * Records the pending action first. If storage permission is missing, it shows a rationale
	 * dialog or requests the permission directly, using permissionType as the request code so
	 * onRequestPermissionsResult knows which sound to set. If the permission is already granted,
	 * it sets the sound now and clears the pending values.
	 */
	private void requestPermissionAndSetRingtone(int permissionType, int position) {
		pendingRequestCode = permissionType;
		pendingRequestValue = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds permissionType here, so the
								// result comes back under the same menu group number.
								ActivityCompat.requestPermissions(Radio149539.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
					});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
			return;
		}
		
		switch (pendingRequestCode) {
			case 1:
				setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	/**
	 * Keeps the pending action while the user visits the write-settings screen for this package.
	 * Request code 50 routes the return to onActivityResult, and the dialog's other buttons and
	 * cancel drop the pending action.
	 */
	private void requestWriteSettingsPermission(int permissionType, int position) {
		pendingRequestCode = permissionType;
		pendingRequestValue = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestValue = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
						Radio149539.this.startActivityForResult(intent, 50);
						break;
					}
					default:
						pendingRequestCode = -1;
						pendingRequestValue = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		});
	}
	
	/**
	 * Needs mounted external storage, a valid index, and an item that is not a live stream; the
	 * ringtone type also needs telephony. The item, the playlist folder and the type then go to
	 * SetRingtoneService, which reports back by broadcast.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(Radio149539.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void expandPlaylist() {
		// Seeds the manager's current playlist with a builder carrying only path, order, repeat
		// and id. The manager then expands it from the four resource arrays and saves it
		// afterwards. Completion arrives as PLAYLIST_EXPANDED or ERROR, and both stop the refresh
		// spin.
		final Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio149539_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this); 
		builder.path = "Radio149539/radio_playlist_541766_535138_149539";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// onCreate uses the same class-name id when it builds from resources directly.
		builder.id = getClass().getName();
		Radio149539_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio149539_track_files);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio149539_track_titles);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio149539_track_descriptions);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio149539_track_types);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
		
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It scrolls
	 * back to the row saved under "listIndex" by savePlaybackState, then consumes the autoplay
	 * flags once a playlist and a service both exist.
	 */
	private void updateList() {
		if (recycler == null) return;
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149539));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
		if (playlist == null || audioService == null) return;
		if (autoPlayTrack >= 0) {
			boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !same)) {
				// The service isn't playing our list, so set it and start playing the selected track
				playTrack(autoPlayTrack);
			}
			// Cleared even when nothing was played, so a later call cannot fire it. This branch
			// then falls through to clear playOnStart as well; only the final else returns with
			// playOnStart untouched.
			autoPlayTrack = -1;
		}
		else if (playOnStart) {
			boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !same)) {
				// The service isn't playing our list, so set it and start playing the first track
				playTrack(0);
			}
		}
		else {
			return;
		}
		playOnStart = false;
	}
	
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Loaded and expanded playlists take this value, so they start with repeat off.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Starts the refresh item's animation, or remembers to start it once the options menu provides the item.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.b(refreshItem);
			refreshSpinning = false;
		}
		else {
			// onCreateOptionsMenu checks this flag and starts the spin once the refresh item
			// exists.
			refreshSpinning = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.a(refreshItem);
		}
		// Also cleared when no item exists, so a spin that was only remembered is dropped.
		refreshSpinning = false;
	}
	
	/**
	 * Refreshes the player controls from the service's current state.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlaylistActive()) return;
		if (audioService.hasTrack()) {
			// Title text may have been cleared because service was stopped.
			if (titleText == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			// A position of -1 shows as "0:00".
			int pos = audioService.getPosition();
			setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
			if (audioService.isPlaying() && timeText != null) {
				// Starts the once-a-second progress chain only while the service is playing.
				timeText.postDelayed(progressUpdater, 1000L);
			}
		}
		else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Refreshes the seek bar, if found, and the time text from the service position, then reposts
	 * itself after 1000 ms while playing. When playback stops the chain ends by itself.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
			else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeText.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * statusText is recorded even if the view is missing. The view is looked up lazily because
	 * onStop and playTrack null the cached reference.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	private void setTimeText(String time) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(time);
		}
	}
	
	/**
	 * @param track the base-0 index of the selected track
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			// The index moves before the service check, so the highlighted row follows even when
			// no service is bound yet.
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		// The item comes from the adapter. With no item or no service, nothing is sent.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
		if (audioItem == null || audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		final Intent intent = new Intent(audioService.getPlayAction(), null, Radio149539.this, audioService.getClass());
		intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", track);
		startService(intent);
		// Forces updatePlaybackUi to read the title from the service again.
		titleText = null;
		if (!serviceBound) {
			serviceBinding = true;
			// The bind uses the same play intent. onServiceConnected then refreshes the controls.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updatePlaybackUi();
		}
	}
	
	/**
	 * A null url never counts as new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastRejectedUrl);
	}
	
	/**
	 * -1 means take the text colour from the toolbar theme. tintedTextColor is the theme's
	 * secondary colour derived from textColor. The colour is then applied as an SRC_IN filter on
	 * the play, pause and stop icons and as text colour on the title and time.
	 */
	private void applyToolbarTheme(int overrideColor) { // -1 to use the toolbar theme's color
		if (overrideColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				overrideColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				textColor = overrideColor;
			}
		}
		else {
			textColor = overrideColor;
		}
		
		tintedTextColor = textColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			tintedTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) title.setTextColor(textColor);
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) time.setTextColor(textColor);
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}
	
	private SharedPreferences getAudioActivityPreferences() {
		return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the local playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getPlaylistMode() {
		Playlist.PlaybackOrder mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackOrder;
			}
			else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			}
			else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		// -1 means no row is fully visible, and it is stored as 0. updateList scrolls back to this
		// row on the next refresh.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1){
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the value is on disk before a refresh or pause
				// continues.
				editor.commit();
			}
		}
	}
	
	private boolean isPlaylistActive() {
		// True only when the service's playlist is the same list as ours. Most UI updates and
		// broadcasts are gated on this.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 (M) writing system settings needs no runtime grant, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	private boolean hasTelephony() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
		// phone.
		return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void updatePlayPauseButtons(boolean playState) {
		// Pause is shown only while playing this activity's list. In every other case play is
		// shown, so when both buttons are found exactly one is visible.
		final boolean play = playState && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (play) {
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
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showConfirmDialog(String text, final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).b(text).a(listener).b(listener).a(cancelListener).b().show();
	}

	private void stopBlinking() {
		// The text is forced visible so a stop can never leave it hidden mid-blink.
		if (blinkTimer != null && timeText != null) {
			blinkTimer.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private boolean cacheFileExists(String fileName) {
		// False when the cache service is unbound or the name is null or empty. Otherwise it
		// checks for the file at the path the service reports.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Keeps the new playlist's current track in line with what the service is playing, then hands it to the service.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service is playing another list that is the same list as the incoming
				// one, the incoming copy takes over the playing index: first the service's index,
				// or, if that is -1 or points to a different item, a search of the new list by
				// item and then by uri. Example: a track at index 4 that moved to 2 is found at 2.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// Returns without handing over, so the service keeps a list that is not
						// the same playlist.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index not found leaves the new list's own index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no playlist also receives the new one here.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause clears the flag again.
		changingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. If writing is now
		// allowed and an action is pending, the flow resumes; otherwise the pending action is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestValue != -1) {
					requestPermissionAndSetRingtone(pendingRequestCode, pendingRequestValue);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio149539_activity_title);
		
		ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
		if (placeholder != null) {
			placeholder.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id set in their layout.
			placeholder.setInflatedId(-1);
			View inflated = placeholder.inflate();
			if (inflated == null) {
				placeholder.setVisibility(View.GONE);
			}
		}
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
		
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recycler.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}
		
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastRejectedUrl = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as restoring track info even when the dialog itself was
			// not open.
			if (pendingInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		boolean autoPlaySuppressed = false;
		final Intent intent = getIntent();
		if (intent != null) {
			// Taken only on a fresh start, so recreation does not replay the chosen track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			// Example: a fresh start without "fromNotification" sets playOnStart true; a restored
			// instance or a start from the notification sets it false.
			autoPlaySuppressed = intent.getBooleanExtra("fromNotification", false);
		}
		// Play on start only for a fresh start that didn't come from the notification.
		playOnStart = !(savedInstanceState != null || autoPlaySuppressed);
		
		boolean playlistStillLoading = Radio149539_PlaylistManager.isLoading(this);
		// While the manager is still loading, no second load starts and the PLAYLIST_LOADED
		// broadcast will deliver the result. Expandability is recomputed only on a fresh start,
		// because saved state already carries it.
		if (playlistStillLoading) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio149539_track_types, R.array.Radio149539_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio149539_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio149539_track_types,
					R.array.Radio149539_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Saved playlist may be up to a day old, unless track info is being shown.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// A non-expandable list is built at once from the four resource arrays, with no
				// manager round trip, and shown immediately.
				final Playlist.PlaylistExpander expandBuilder = new Playlist.PlaylistExpander(this); 
				expandBuilder.path = "Radio149539/radio_playlist_541766_535138_149539";
				final Playlist.PlaylistExpander tracksBuilder = expandBuilder.withResources(this, R.array.Radio149539_track_files,
						R.array.Radio149539_track_titles, R.array.Radio149539_track_descriptions,
						R.array.Radio149539_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.playbackOrder = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				updateList();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1);

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(Radio149539.this).a().a(infoDialogView)
						.a(new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).a(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).b();
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(Radio149539.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {

							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingInfoItem = null;
								Radio149539.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
				);
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (!showShareAction) {
			menu.removeItem(R.id.share);
		}
		else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the info task and the blink timer so neither runs after the activity is gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String content = "";
				if (audioService != null && audioService.hasTrack()) {
					AudioItem currentItem;
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						content = getString(R.string.listening_to, trackTitle);
					}
					currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (content.length() > 0) {
							content += " ";
						}
						content += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					content = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (content.length() == 0) {
					content = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, content);

				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh:
				// The scroll position is saved first, so updateList restores it after the expanded
				// list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(Radio149539.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// These cases leave handled false, so the superclass also sees the shuffle items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) { 
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, Radio149539.this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		if (handled) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		changingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo || infoDialogView == null) return;
				TextView titleText = (TextView) (infoDialogView.findViewById(R.id.title_text));
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				View artistLine = infoDialogView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) (infoDialogView.findViewById(R.id.artist_text));
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				View albumLine = infoDialogView.findViewById(R.id.album_line);
				TextView albumText = (TextView) (infoDialogView.findViewById(R.id.album_text));
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				View yearLine = infoDialogView.findViewById(R.id.year_line);
				TextView yearText = (TextView) (infoDialogView.findViewById(R.id.year_text));
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) (infoDialogView.findViewById(R.id.shoutcast_text));
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
				View descriptionLine = infoDialogView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) (infoDialogView.findViewById(R.id.description_text));
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scroller = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posted so the scroll runs after layout, when the description's
							// height is known.
							scroller.post(new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingInfoItem;
				if (item == null) {
					// Nothing to fetch, for example after a cancel. Removal is posted because the
					// dialog is being shown at this moment.
					if (handler != null) {
						handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						);
					}
					return;
				}
				
				// Live streams whose uri is new start a StreamInfoTask with the Radio149539$15
				// listener. A uri equal to lastRejectedUrl goes straight to the dialog with empty
				// info.
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						pendingInfoItem = item;
						StreamInfoTask.DownloadListener2 listener = new Radio149539$15(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else {
						fetchTrackInfo(item, ShoutcastInfo.empty()); 
					}
				}
				else {
					pendingInfoItem = item;
					TrackInfoCallback listener = new Radio149539$16(this, item);
					// Asset paths get the playlist folder as prefix: folder "radio" and uri
					// "a.mp3" open "radio/a.mp3". If openFd fails, the dialog still appears, with
					// empty info, through a posted fetchTrackInfo.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String trackUri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
										@Override
										public final void run() {
											Radio149539.this.fetchTrackInfo(item, ShoutcastInfo.empty());
										}
									}
								);
							}
						}
					}
					else {
						// Any other item is fetched through its uri by a RemoteInfoTask.
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Final step of every info path. It clears the task state at once, then, on the handler, swaps
	 * the progress dialog for the info dialog with the scroll reset to the top.
	 */
	void fetchTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
					@Override
					public final void run() {
						Radio149539.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						applyTrackInfo(item, info);
						infoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewUrl(item.uri);
					}
				}
			);
		}
	}

	/**
	 * With real info, the title gets the song title after a blank line, and the info block lists
	 * status, current and unique listeners, peak, maximum and bitrate, one per line. The empty()
	 * instance is compared by reference. Artist, album and year are always set empty, so those
	 * sections stay hidden.
	 */
	private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		if (info != null && info != ShoutcastInfo.empty()) {
			String nl = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + nl +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
					getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus = Radio149539_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver call expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		
		Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.action.LOAD", null,
				Radio149539.this, Radio149539_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingInfoItem != null) {
			state.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		state.putString("LastBad7Html", lastRejectedUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			final View scroller = infoDialogView.findViewById(R.id.scrollview);
			if (scroller != null) {
				infoScrollY = scroller.getScrollY();
				state.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null,
					Radio149539.this, AudioService.class);
			intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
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
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// If the service is already connected, the controls refresh at once; otherwise
		// onServiceConnected does it.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio149539_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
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
		
		titleText = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Applies the mode to the service and to the local list and stores its name under REPEAT_MODE.
	 * Menu callers pass a null caption, so no toast is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String caption) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (caption != null && caption.length() > 0) {
			showToast(caption);
		}

	}
	
	/**
	 * The manager reads the list from its static current playlist, so that is set before the SAVE
	 * request is sent.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.action.SAVE", null,
				Radio149539.this, Radio149539_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio149539_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the order on both the local list and the service's list, which may be the same object,
	 * and stores its name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String caption) {
		if (playlist != null) {
			playlist.playbackOrder = mode;
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.playbackOrder = mode;
		}
		SharedPreferences prefs = getAudioActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (caption != null && caption.length() > 0) {
			showToast(caption);
		}
	}

	private void showToast(String caption) {
		if (caption != null && caption.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(caption);
				toast.show();
			}
		}
	}

	/**
	 * Reconciles cache entries with playback. The activity field must be set before execute.
	 * Retained entries lose retention unless the file exists. Downloaded
	 * entries become retained under the same test or reset to NONE. Queued downloads start when
	 * online.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute. Every step reads the playlist and the services through this
		 * reference.
		 */
		Radio149539 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			// With a service bound, the loop also marks the service's current track as STREAMING,
			// PLAYING or PAUSED and moves other PLAYING or STREAMING entries to STOPPED. Without a
			// service it only repairs retained and downloaded flags. Both loops stop early once
			// the task is cancelled.
			if (playlist != null && activity.cacheService != null) {
				boolean online = NetworkState.isConnected();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					// When another list is playing, items are compared with AudioItem.empty()
					// instead of the service's current item.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty(); 
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem pItem = activity.playlist.getItem(i);
						if (pItem == null) continue; // for
						String audioUri = pItem.uri;
						boolean sameItem = pItem.isSameAs(currentItem);
						if (activity.cacheService.hasItem(audioUri)) {
							CacheItem item = activity.cacheService.getCacheItem(audioUri);
							if (item.retained) {
								if (!activity.cacheFileExists(item.fileName)) {
									activity.cacheService.setItemRetained(audioUri, false);
									changed = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.cacheFileExists(item.fileName)) {
									activity.cacheService.setItemRetained(audioUri, true);
								}
								else {
									activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = item.state;
							// A queued entry starts downloading only when online and only if the
							// item is downloadable and not a live stream.
							if (online && state == CacheItem.CacheState.QUEUED) {
								if (pItem.isDownloadable() && !pItem.type.isLiveStream()) {
									activity.cacheService.download(pItem.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!samePlaylist || !sameItem) {
									activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						if (samePlaylist && sameItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (audioService.isPaused()) {
								activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem pItem = activity.playlist.getItem(i);
						if (pItem == null) continue; // for
						String audioUri = pItem.uri;
						if (activity.cacheService.hasItem(audioUri)) {
							CacheItem item = activity.cacheService.getCacheItem(audioUri);
							if (item.retained) {
								if (activity.cacheFileExists(item.fileName)) {
									continue; // for
								}
								activity.cacheService.setItemRetained(audioUri, false);
								changed = true;
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.cacheFileExists(item.fileName)) {
									activity.cacheService.setItemRetained(audioUri, true);
								}
								else {
									activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			// The flag says whether any entry changed. onPostExecute redraws the list only when it
			// is true and the task was not cancelled.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
			
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean) result;
			if (!isCancelled() && b && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio149539_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls' background unchanged. The text colours are reapplied
		// either way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent serviceIntent) {
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this list. Preparing shows the
		 * title and resets progress, Stopped resets and blanks the title unless it shows no_track,
		 * Playing restarts the progress chain, Paused starts blinking. Any state change redraws
		 * the list.
		 */
		@Override
		public void onReceive(Context context, Intent serviceIntent) {
			String action = serviceIntent.getAction();
			if (!isPlaylistActive()) return;

			if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = serviceIntent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
				serviceIntent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
				// stateName must be a PlaybackState name; valueOf throws for null or unknown
				// names.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			
			else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = serviceIntent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = serviceIntent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			
			else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = serviceIntent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped and a real title is
				// showing, the title is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
			}
			
			else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
				String message = serviceIntent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
				// An error message replaces the track title; a null message leaves the title as it
				// is.
				if (message != null) setTrackTitle(message);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both take the manager's list, apply repeat and order, sync it with
		 * the service and redraw. LOADED also saves it and refreshes the controls. NOT_LOADED
		 * falls back to expanding, and only an expanding error stops the spin.
		 */
		@Override
		public void onReceive(Context context, Intent serviceIntent) {
			String action = serviceIntent.getAction();
			if ("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is reassigned, so it compares the service's list with
				// the old list. A service with no list also counts as matching.
				boolean playerSameList = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.PlaybackOrder currentMode = getPlaylistMode();
				Playlist pList = Radio149539_PlaylistManager.getCurrentPlaylist();
				if (pList != null) {
					playlist = pList;
					playlist.repeatMode = currentRepeatMode;
					playlist.playbackOrder = currentMode;
					syncWithServicePlaylist(playlist);

					updateList();
					
					savePlaylist();
					
					if (playerSameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					if (audioService != null && isPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// Service is active and paused
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playerSameList = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.PlaybackOrder currentMode = getPlaylistMode();
				Playlist pList = Radio149539_PlaylistManager.getCurrentPlaylist();
				if (pList != null) {
					playlist = pList;
					playlist.repeatMode = currentRepeatMode;
					playlist.playbackOrder = currentMode;
					syncWithServicePlaylist(playlist);
					
					updateList();
					
					if (playerSameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev535138.app541766.Radio149539.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = serviceIntent.getStringExtra(
						"com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
				if (message != null) {
					// message must be a PlaylistStatus name; valueOf throws for unknown names.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent serviceIntent) {
			String action = serviceIntent.getAction();
			if (!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
