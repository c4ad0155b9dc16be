/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService, mostly by sending them intents. The playlist is
 * either built at once from resource arrays or obtained from the Radio149510_PlaylistManager
 * service. That service loads, expands and saves it, hands it over through its static
 * last-playlist slot and reports back by local broadcasts that PlaylistManagerReceiver handles.
 * Both services are bound and the three local receivers registered in onStart, and all of it is
 * undone in onStop. When the cache service connects, a CacheSyncTask reconciles each track's cache
 * record with the files on disk and with the player's state. The track context menu leads to
 * track-info dialogs, sharing, caching and a ringtone flow that may first ask for the
 * write-settings and storage permissions.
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
import android.widget.AdapterView;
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
 * Activity for one radio screen. It listens to the transport buttons itself and receives row
 * clicks and context-menu requests from PlaylistAdapter, which it creates in updatePlaylistView
 * with this activity as both listeners.
 */
public class Radio149510
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
	/**
	 * Hooks read by MivorioActivity: a top-level screen with a toolbar whose window colour the
	 * base class does not handle.
	 */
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

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass over the playlist that brings the cache service's records in line with the
	 * files on disk and, when the player is bound, with what the player is doing. It returns true
	 * only if at least one record was changed, so the list is redrawn only when needed. It reads
	 * the activity's fields directly from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Must be set before execute(); doInBackground and onPostExecute both dereference it
		 * without a null check.
		 */
		Radio149510 activity;

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// onStop cancels the task, so a result that arrives after the screen stopped is
			// dropped instead of touching the adapter.
			if(!isCancelled() && result.booleanValue())
			{
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapterInstance = activity.recyclerView.getAdapter();
					if(adapterInstance != null)
						adapterInstance.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			boolean updated = false;
			// Without a playlist or a connected cache service there is nothing to reconcile, and
			// the task returns false without changing anything.
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				// The flag is read once per run, so a network change during the loop takes
				// effect only on the next run.
				final boolean downloadAllowed = NetworkState.isConnected();
				// The service reference is read once, and the pass takes one of two paths. With a
				// bound player it reconciles files, queued downloads and play states; without one
				// it only checks retained and downloaded files.
				final AudioService audioService = activity.audioService;

				if(audioService != null)
				{
					// When the player is working on another playlist, the current track is the
					// empty item, so isCurrentTrack is false for every row and no row can be
					// marked as playing.
					final boolean servicePlaylistMatches = activity.playlist.isSamePlaylist(
							audioService.getPlaylist());

					final AudioItem serviceCurrentTrack = (servicePlaylistMatches ?
							audioService.getCurrentItem() : AudioItem.empty());

					final int trackCount = activity.playlist.size();
					// The loop also stops as soon as the task is cancelled. The partial result is
					// then ignored, because onPostExecute checks isCancelled first.
					for(int i = 0; i < trackCount  &&  !isCancelled(); i++)
					{
						final AudioItem track = activity.playlist.getItem(i);
						if(track != null)
						{
							final String trackUri = track.uri;

							final boolean isCurrentTrack = track.isSameAs(serviceCurrentTrack);

							if(activity.audioCacheService.hasItem(
									trackUri))
							{
								final CacheItem cacheItem =
										activity.audioCacheService.getCacheItem(
												trackUri);

								// A retained record stays retained only while its file still
								// exists under a non-empty name. Otherwise the flag is cleared.
								if(cacheItem.retained)
								{
									boolean retained = false;

									if(activity.audioCacheService != null)
									{
										if(cacheItem.fileName != null  &&
												cacheItem.fileName.length() > 0)
										{
											File file = new File(
													activity.audioCacheService.getFilePath(cacheItem.fileName));
											if(file.exists())
												retained = true;
										}
									}

									if(!retained)
									{
										activity.audioCacheService.setItemRetained(
												trackUri, false);
										updated = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean retained = false;

									if(activity.audioCacheService != null)
									{
										if(cacheItem.fileName != null  &&
												cacheItem.fileName.length() > 0)
										{
											File file = new File(
													activity.audioCacheService.getFilePath(cacheItem.fileName));
											if(file.exists())
												retained = true;
										}
									}

									if(retained)
									{
										activity.audioCacheService.setItemRetained(
												trackUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(
												trackUri,
												CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;

								// Queued downloads are started only while the network is
								// connected, and only for remote tracks that are not live streams.
								// Queued live streams stay queued.
								if(downloadAllowed)
								{
									if(cacheState == CacheItem.CacheState.QUEUED)
									{
										if(track.isRemote()  &&
												!track.type.isLiveStream())
										{
											activity.audioCacheService.download(
													track.uri);
										}
									}
								}

								// A record left in PLAYING or STREAMING is demoted to STOPPED
								// unless the player is on this playlist and this row is its
								// current item. This clears stale play markers after the player
								// has moved on.
								if(cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)
								{
									if(!servicePlaylistMatches ||
											!isCurrentTrack)
									{
										activity.audioCacheService.setItemStatus(
												trackUri,
												CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, and PAUSED while paused. A stopped player leaves the
							// status unchanged. This step runs even when the cache has no record
							// for the track.
							if(servicePlaylistMatches  &&
									isCurrentTrack)
							{
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(
												trackUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(
												trackUri, CacheItem.CacheState.PLAYING);
									}

									updated = true;
								}
								else if(audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(
											trackUri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					final int trackCount = activity.playlist.size();
					for(int i = 0; i < trackCount  &&  !isCancelled(); i++)
					{
						final AudioItem track = activity.playlist.getItem(i);
						if(track != null)
						{
							final String trackUri = track.uri;

							if(activity.audioCacheService.hasItem(
									trackUri))
							{
								final CacheItem cacheItem =
										activity.audioCacheService.getCacheItem(
												trackUri);

								if(cacheItem.retained)
								{
									boolean retained = false;

									if(activity.audioCacheService != null)
									{
										if(cacheItem.fileName != null  &&
												cacheItem.fileName.length() > 0)
										{
											File file = new File(
													activity.audioCacheService.getFilePath(cacheItem.fileName));
											if(file.exists())
												retained = true;
										}
									}

									if(!retained)
									{
										activity.audioCacheService.setItemRetained(
												trackUri, false);
										updated = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean retained = false;

									if(activity.audioCacheService != null)
									{
										if(cacheItem.fileName != null  &&
												cacheItem.fileName.length() > 0)
										{
											File file = new File(
													activity.audioCacheService.getFilePath(cacheItem.fileName));
											if(file.exists())
												retained = true;
										}
									}

									if(retained)
									{
										activity.audioCacheService.setItemRetained(
												trackUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(
												trackUri,
												CacheItem.CacheState.NONE);
									}

									updated = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(updated);
		}
	}

	/**
	 * Negative positions, such as a click on a row the adapter could not resolve, are ignored. Any
	 * other position starts that track through playTrack.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if(position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the menu for one row. Every item's id is the row position and its group is a
	 * MenuGroups constant; onContextItemSelected reads both back. With the permission flags as
	 * initialised, only track info and share appear. Ringtone also requires a device with a phone
	 * radio.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Invalid positions produce an empty menu. A null track at a valid position still gets a
		// generic title and the optional items, but no track-info entry.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if(track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(MenuGroups.TRACK_INFO,
						position, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneAllowed)
			{
				if(isPhoneDevice())
				{
					menu.add(MenuGroups.SET_RINGTONE,
							position,
							0,
							R.string.audio_context_menu_ringtone);
				}
			}

			if(notificationAllowed)
			{
				menu.add(MenuGroups.SET_NOTIFICATION,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}

			if(alarmAllowed)
			{
				menu.add(MenuGroups.SET_ALARM,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}

			if(shareAllowed)
			{
				menu.add(MenuGroups.SHARE,
						position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches the transport buttons by view id. Play, pause and stop need a bound player and do
	 * nothing otherwise. Play and the player-driven path of previous and next send intents to the
	 * service rather than calling it directly.
	 */
	@Override
	public void onClick(View v)
	{
		if(v == null)
			return;

		int id = v.getId();

		if(id == R.id.play)
		{
			// The player is given this screen's playlist before the play intent is sent, so the
			// track index in the intent refers to this playlist. Without a playlist the index
			// defaults to 0.
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX",
						(playlist != null ?
								playlist.getCurrentIndex() : 0));
				playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE",
						3);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if(id == R.id.prev)
		{
			// If the player is on this playlist, it steps to the previous track itself. Otherwise
			// only the local current index moves and the list is redrawn, and nothing starts
			// playing.
			if(isServiceOnCurrentPlaylist())
			{
				Intent prevIntent = new Intent(
						audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapterInstance = recyclerView.getAdapter();
					if(adapterInstance != null)
						adapterInstance.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.next)
		{
			// Same split as previous. A manual advance on the local playlist only moves the
			// highlighted track.
			if(isServiceOnCurrentPlaylist())
			{
				Intent nextIntent = new Intent(
						audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapterInstance = recyclerView.getAdapter();
					if(adapterInstance != null)
						adapterInstance.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Toggles between the two orders. Any order other than SEQUENTIAL is treated as on and
			// switched back to SEQUENTIAL.
			if(getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
			{
				setPlaylistMode(
						Playlist.PlaybackOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a playlist
			// the current mode counts as OFF, so the first tap asks for ONE_TRACK.
			switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
		}
	}

	/**
	 * Reloads the content ad into the same layout slot that onCreate fills, after the base class
	 * has run its own delayed loading.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(
				this,
				((LinearLayout) findViewById(R.id.contentAdLayout)));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio149510_activity_title);
	}

	/**
	 * Yields "radio_event": the lower-cased activity type plus a suffix.
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Setup order matters: the controls are inflated before the buttons are looked up, the
	 * RecyclerView and its layout manager exist before any playlist is shown, and saved state is
	 * restored before the playlist source is chosen, because the restored flags change the load
	 * age and the refresh action.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio149510_activity_title);

		ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
		if(playerStub != null)
		{
			// The stub is swapped to the radio controls layout and inflated once. If inflation
			// gives no view, the stub is hidden.
			playerStub.setLayoutResource(R.layout.radio_controls);

			playerStub.setInflatedId(View.NO_ID);
			View playerView = playerStub.inflate();

			if(playerView == null)
				playerStub.setVisibility(View.GONE);
		}

		// Each button is looked up only if not cached yet, and the activity becomes its click
		// listener so onClick can dispatch by id.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		if(stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		boolean reloadPlaylist = false;

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView is not null-checked here, so the layout must contain R.id.recycler;
		// later code dereferences recyclerView freely.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		// The keys must match onSaveInstanceState. A restored pending track forces a fresh
		// playlist load so that its position still refers to the same list.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(
					"LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if(pendingTrack != null)
				reloadPlaylist = true;

			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY",
					0);

			// The last status text is shown again at once, so the title line does not go blank
			// while the player is still connecting.
			statusText = savedInstanceState.getString(
					"StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();

		boolean fromNotification = false;

		if(startIntent != null)
		{
			// An auto-play track index is honoured only on a fresh start; after recreation it is
			// reset to AUTOPLAY_TRACK_NONE (-1).
			autoPlayTrackIndex = savedInstanceState == null ? startIntent.getIntExtra(
					"AutoPlayTrack",
					AUTOPLAY_TRACK_NONE) : AUTOPLAY_TRACK_NONE;

			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// If savedInstanceState is non-null, then activity is being
		// recreated, so don't start playback. Instead, the user will
		// need to click the Play button.
		// Also, don't auto-play if the notification was clicked.
		autoPlayOnStart = (savedInstanceState == null  &&  !fromNotification);

		// While the manager is idle, an expandable playlist is loaded through it asynchronously. A
		// non-expandable one is built here from the resource arrays and shown at once.
		if(!Radio149510_PlaylistManager.isLoading(this))
		{
			// Detect whether the playlist can be expanded, using the
			// track types and track files resource arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio149510_track_types,
					R.array.Radio149510_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;

				// Try to load the saved playlist (no more than a day old)
				loadPlaylist(showingTrackInfo || reloadPlaylist  ?  0L  :
						(1L * 24L * 60L * 60L * 1000L));  // days * hours * minutes * seconds * millis
			}
			else
			{
				// The expander reads titles, files, descriptions and types from the resource
				// arrays. Its id is the class name, as in reloadPlaylist, so both construction
				// paths give the playlist the same id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio149510/radio_playlist_541766_535138_149510";

				expander = expander.withResources(this,
						R.array.Radio149510_track_files,
						R.array.Radio149510_track_titles,
						R.array.Radio149510_track_descriptions,
						R.array.Radio149510_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.playbackOrder = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();

				playlist = expander.build();
				updatePlaylistView();
			}
		}
		else
		{
			// The manager is already busy. On a fresh start the expandable flag is worked out
			// again; after recreation the restored value is kept. If it is expanding, the refresh
			// progress is requested.
			if(savedInstanceState == null)
			{
				// Detect whether the playlist can be expanded, using the
				// track types and track files resource arrays.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio149510_track_types,
						R.array.Radio149510_track_files);
				needRefreshAction = playlistExpandable;
			}

			if(Radio149510_PlaylistManager.isExpanding(this))
				updateRefreshMenuItem();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Audio volume keys are routed to the music stream, and the content ad is loaded for the
		// first time.
		AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			rotation = display.getRotation();

		// -1 means no palette colour yet, so the toolbar theme's text colour tints the controls
		// until onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}

	/**
	 * Binds both services and registers the three local receivers, then refreshes the controls.
	 * Every piece is created only when missing, and onStop clears each one, so a start after a
	 * stop sets everything up exactly once.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The stored player type is read again on every start, so a change made elsewhere applies
		// after returning to this screen.
		playbackMode = PodcastPreferences.getPlayerType(this);

		if(!serviceBound)
		{
			// serviceStarting blocks a second bind while the first connection is still pending;
			// onStop and playTrack manage it together with serviceBound.
			if(!serviceStarting)
			{
				serviceStarting = true;

				Intent intent = new Intent(
						"com.mivorio.dev535138.app541766.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE",
						3);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if(!cacheBound)
		{
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioReceiver == null)
		{
			// Every action the player broadcasts that AudioServiceReceiver handles, including
			// TRACK_CHANGED, whose branch does nothing.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
			filter.addAction(
					"com.mivorio.dev535138.app541766.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null)
		{
			// Covers each outcome the playlist manager reports: loaded, not loaded, saved,
			// expanded and error.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev535138.app541766.Radio149510.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev535138.app541766.Radio149510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev535138.app541766.Radio149510.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev535138.app541766.Radio149510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev535138.app541766.Radio149510.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Returns early while the player is not yet connected. The connection callback calls it
		// again once the service is available.
		updatePlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Runs only when returning from stopped, and only for expandable playlists. An EXPANDED status
	 * triggers a new expansion; a SAVED status loads the saved file if it is at most one day old
	 * (86,400,000 ms). Other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.resume();

			// Check the state of the processing
			PlaylistStatus status = Radio149510_PlaylistManager.loadStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				reloadPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1L * 24L * 60L * 60L * 1000L);  // days * hours * minutes * seconds * millis
			}
		}
	}

	/**
	 * Stores the scroll position and playlist state in preferences each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();
		configChanging = false;
	}

	/**
	 * Undoes onStart in the same order: save the playlist, stop the cache sync, unbind both
	 * services, unregister the receivers, drop cached views and clear the refresh progress. Saving
	 * is skipped while the manager is still writing, so two saves never overlap.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist, only if saving is not already in progress
		if(playlistExpandable  &&
				!Radio149510_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			// Cleared together with serviceBound, so the next onStart binds again.
			serviceStarting = false;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if(audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these references makes setTrackTitle and the seek code look the views up again.
		// updatePlaybackUi also uses the null title view as its signal to refresh the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshMenuItem();
	}

	/**
	 * Cancels any track-info fetch still running and stops the pause blinking before the base
	 * class tears down. The player reference is dropped, but unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		if(blinkTimer != null)
		{
			blinkTimer.stop();
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * The scroll offset is saved only while the info dialog is showing and its view exists.
	 * Otherwise the key is absent and onCreate restores the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingTrack != null)
			outState.putParcelable("GettingTrackInfo",
					pendingTrack);

		outState.putString("LastBad7Html",
				lastBadHtml);

		outState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if(view != null)
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Managed dialogs are prepared on every showDialog. The info dialog is filled from the
	 * trackInfo fields, and the progress dialog starts the fetch that will later fill them.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			default:
				break;

			case DIALOG_TRACK_INFO:
				// Each optional field is shown with its heading and divider line only when its
				// text is non-empty; otherwise all three are hidden, so no empty section remains.
				// An empty title falls back to a placeholder string.
				if(showingTrackInfo  &&  trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(titleText != null)
					{
						titleText.setText(trackInfoTitle != null  &&  trackInfoTitle.length() > 0
								? trackInfoTitle :
								getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if(trackInfoArtist != null  &&  trackInfoArtist.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(divider != null)
							divider.setVisibility(View.VISIBLE);
						if(valueText != null)
						{
							valueText.setText(trackInfoArtist);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(divider != null)
							divider.setVisibility(View.GONE);
						if(valueText != null)
							valueText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(divider != null)
							divider.setVisibility(View.VISIBLE);
						if(valueText != null)
						{
							valueText.setText(trackInfoAlbum);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(divider != null)
							divider.setVisibility(View.GONE);
						if(valueText != null)
							valueText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear != null  &&  trackInfoYear.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(divider != null)
							divider.setVisibility(View.VISIBLE);
						if(valueText != null)
						{
							valueText.setText(trackInfoYear);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(divider != null)
							divider.setVisibility(View.GONE);
						if(valueText != null)
							valueText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(divider != null)
							divider.setVisibility(View.VISIBLE);
						if(valueText != null)
						{
							valueText.setText(trackInfoShoutcast);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(divider != null)
							divider.setVisibility(View.GONE);
						if(valueText != null)
							valueText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription != null  &&  trackInfoDescription.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(divider != null)
							divider.setVisibility(View.VISIBLE);
						if(valueText != null)
						{
							valueText.setText(trackInfoDescription);
							valueText.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// The saved scroll offset is applied in a posted runnable, after
								// the new text has been laid out; scrolling earlier could be
								// clamped to the old content height.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(divider != null)
							divider.setVisibility(View.GONE);
						if(valueText != null)
							valueText.setVisibility(View.GONE);
					}
				}
				break;

			// Starts the fetch that matches the track. A live stream uses StreamInfoTask, unless
			// its URI equals lastBadHtml, in which case the dialog opens with empty stream info.
			// An asset is read through a file descriptor, and anything else is fetched by URI. The
			// running task is kept in pendingTask so that cancelling the progress dialog can stop
			// it.
			case DIALOG_GETTING_TRACK_INFO:
				if(pendingTrack != null)
				{
					final AudioItem track = pendingTrack;

					if(track.type.isLiveStream())
					{
						if(isNewBadHtml(track.uri))
						{
							pendingTrack = track;

							final StreamInfoTask.DownloadListener2 callback = new Radio149510$15(this, track);

							StreamInfoTask task =
									new StreamInfoTask(callback);
							pendingTask = task;
							task.execute(track.uri);
						}
						else
						{
							showTrackInfo(track, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrack = track;

						final TrackInfoCallback callback = new Radio149510$16(this, track);

						if(track.isAsset())
						{
							AssetInfoTask task =
									new AssetInfoTask(callback);
							pendingTask = task;

							AssetFileDescriptor fd = null;
							try
							{
								String assetName = track.uri;

								// Assets are looked up under the playlist folder when it is
								// non-empty. For example, folder "radio" and URI "a.mp3" open
								// "radio/a.mp3".
								String assetFolder = (playlist != null ? playlist.folder : null);
								if(assetFolder != null  &&  !"".equals(assetFolder))
									assetName = assetFolder + "/" + assetName;
								AssetManager assets = getAssets();
								fd = assets.openFd(assetName);

								task.execute(fd);
							}
							catch(IOException e)
							{
								e.printStackTrace();

								pendingTask = null;
								pendingTrack = null;

								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(callback);
							pendingTask = task;
							task.execute(track.uri);
						}
					}
				}
				else
				{
					// Without a pending track there is nothing to fetch, so the progress dialog is
					// closed on the next loop pass.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Builds the two managed dialogs. Their contents are filled later in onPrepareDialog; other
	 * ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			default:
				dialog = super.onCreateDialog(id);
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and clears the pending
				// track. Because the dialog is removed, not just dismissed, it is rebuilt on its
				// next use.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progress;
				break;

			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView because onPrepareDialog and
				// onSaveInstanceState look up its children. Both the button and a cancel clear
				// showingTrackInfo, so the dialog is not restored after recreation.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.a()
				.a(trackInfoView)
				.a(new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(
							DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.a(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.b();
				break;
		}

		return dialog;
	}

	/**
	 * Share is pinned as an action with an icon when shareMenuVisible, and removed otherwise. The
	 * refresh item is kept only when a refresh action is needed. A progress request that came
	 * before the menu existed (startProgressWhenReady) is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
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

		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(startProgressWhenReady)
				updateRefreshMenuItem();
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

	/**
	 * Items that set handled return true. All others go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
			case R.id.share:
			{
				// The share text comes from the player when it has a track: the now-playing text
				// unless it is the no-track string, followed by the track URI for remote items.
				// Otherwise it comes from the playlist's current item through buildNowPlayingText.
				// If it is still empty, the app name is used.
				String message = "";

				if(audioService != null  &&
						audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null  &&
							nowPlaying.length() > 0  &&
							!nowPlaying.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem track = audioService.getCurrentItem();
					if(track != null  &&  track.isRemote())
					{
						if(message.length() > 0)
							message += " ";
						message += track.uri;
					}
				}
				else if(playlist != null  &&
						playlist.getCurrentIndex() != -1)
				{
					AudioItem track = playlist.getCurrentItem();
					message = buildNowPlayingText(track);
				}

				if(message.length() == 0)
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);

				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);

				handled = true;
			}
			break;

			// Saves the scroll position before expanding, so updatePlaylistView can scroll back to
			// it once PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
				savePosition();
				reloadPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.stop:
				if(audioService != null)
				{
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;

			// Only reports that no current track is available; the list does not scroll.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;

			// The repeat items count as handled only when a playlist exists. Without one, the item
			// goes to the base class.
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		if(!handled)
		{
			if(super.onOptionsItemSelected(item))
				return true;
			return false;
		}

		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Returns from the system write-settings screen. If the permission is now granted, the saved
	 * request continues into the storage-permission step; otherwise the saved request is
	 * discarded. pendingRingtoneType holds the row position passed in by the menu.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		if(requestCode == REQUEST_WRITE_SETTINGS_FOR_RINGTONE)
		{
			if(canWriteSettings())
			{
				if(permissionRequestCode != -1  &&
						pendingRingtoneType != -1)
				{
					setRingtoneWithPermission(permissionRequestCode,
							pendingRingtoneType);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		// The base class sees every result, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the PERMISSION_SET_* value given to requestPermissions, so each case
	 * maps straight back to a RingtoneManager type. A denial does nothing. The pending request is
	 * cleared afterwards in every case, including codes handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case PERMISSION_SET_RINGTONE:
				if(grantResults.length > 0  &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_SET_NOTIFICATION:
				if(grantResults.length > 0  &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_SET_ALARM:
				if(grantResults.length > 0  &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * The item id carries the row position set in onCreateContextMenu, and the group id picks the
	 * action. AdapterView.INVALID_POSITION (-1) and unknown groups go to the base class. Every
	 * known group returns true, even when a precondition stopped it from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == AdapterView.INVALID_POSITION)
			return super.onContextItemSelected(item);
		else
		{
			boolean playlistModified = false;

			switch(item.getGroupId())
			{
				default:
					return super.onContextItemSelected(item);

				// Setting pendingTrack before showDialog matters: onPrepareDialog reads it to
				// start the fetch, and a null value would close the progress dialog at once.
				case MenuGroups.TRACK_INFO:
					if(playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if(track != null)
						{
							track.type.isLiveStream();

							pendingTrack = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				// When settings may already be written, the flow goes straight to the
				// storage-permission step. Otherwise the user is first asked to open the system
				// settings page, and the answer returns through onActivityResult.
				case MenuGroups.SET_RINGTONE:
					if(ringtoneAllowed)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(PERMISSION_SET_RINGTONE,
									position);
						}
						else
						{
							requestWriteSettingsPermission(
									PERMISSION_SET_RINGTONE,
									position);
						}
					}
					break;

				case MenuGroups.SET_NOTIFICATION:
					if(notificationAllowed)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(PERMISSION_SET_NOTIFICATION,
									position);
						}
						else
						{
							requestWriteSettingsPermission(
									PERMISSION_SET_NOTIFICATION,
									position);
						}
					}
					break;

				case MenuGroups.SET_ALARM:
					if(alarmAllowed)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(PERMISSION_SET_ALARM,
									position);
						}
						else
						{
							requestWriteSettingsPermission(
									PERMISSION_SET_ALARM,
									position);
						}
					}
					break;

				case MenuGroups.SHARE:
					if(shareAllowed)
					{
						Intent sendIntent = null;

						if(this.playlist != null)
						{
							AudioItem track = this.playlist.getItem(position);
							if(track != null)
							{
								String message = buildNowPlayingText(track);

								if(message.length() == 0)
									message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);

								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(Radio149510.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Radio149510.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if(sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;

				// The play request is wrapped in a PendingIntent and handed to the cache service,
				// which fires it once the download finishes. When the cache service is not bound,
				// the same request is sent as a DOWNLOAD intent. Only remote tracks that are not
				// live streams qualify.
				case MenuGroups.CACHE_AND_PLAY:
				{
					if(playlist != null)
					{
						final AudioItem track = playlist.getItem(position);
						if(track != null  &&  track.isRemote()  &&  !track.type.isLiveStream())
						{
							// A fresh request code keeps this PendingIntent from matching and
							// replacing an earlier one for another track.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = track.title;

							Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX",
									position);
							playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
							if(currentPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
									Radio149510_PlaylistManager.getPrefix());
							if(title != null  &&  !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
							}
							// Also passes a PendingIntent that reloads this playlist file through
							// the manager, built by getStartIntentForFilename.
							playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
									getStartIntentForFilename(PLAYLIST_FILENAME));

							// If no PendingIntent can be created, nothing is downloaded, the user
							// is told, and the method returns before the analytics step.
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if(playPendingIntent != null)
							{
								// Play the track once the download completes
								if(audioCacheService != null)
								{
									audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
								}
								else
								{
									Intent cacheIntent = new Intent(
											"com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
											track.uri);
									cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY",
											true);
									cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(cacheIntent);
								}

								playlistModified = true;
							}
							else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				}

				case MenuGroups.CACHE:
					if(playlist != null)
					{
						final AudioItem track = playlist.getItem(position);
						if(track != null  &&  track.isRemote()  &&  !track.type.isLiveStream())
						{
							// Plain caching with no auto-play. When the cache service is not
							// bound, it is started with a DOWNLOAD intent carrying the URI and
							// AUTOPLAY false.
							if(audioCacheService != null)
								audioCacheService.download(track.uri);
							else
							{
								Intent cacheIntent = new Intent(
										"com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
										track.uri);
								cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY",
										false);
								startService(cacheIntent);
							}
						}
					}
					break;

				case MenuGroups.CACHE_CANCEL:
					if(playlist != null  &&  audioCacheService != null)
					{
						final AudioItem track = playlist.getItem(position);
						if(track != null)
						{
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;

				// Sets the saved progress of the row back to 0. If the row is the player's current
				// item on this playlist, the playback is reset first with auto-play off. Without a
				// cache service, only that reset happens, and only then is the list redrawn.
				case MenuGroups.CACHE_SET_UNPLAYED:
					if(audioService != null  &&  playlist != null)
					{
						boolean markedUnplayed = false;

						if(playlist.isSamePlaylist(audioService.getPlaylist())  &&
								playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();

							if(audioCacheService != null)
								audioCacheService.setItemProgress(
										playlist.getUri(position), 0);
							markedUnplayed = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setItemProgress(
									playlist.getUri(position), 0);
							markedUnplayed = true;
						}

						if(markedUnplayed)
						{
							RecyclerView.Adapter adapterInstance = recyclerView.getAdapter();
							if(adapterInstance != null)
							{
								adapterInstance.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the cached copy directly when the cache service is bound, and through a
				// DELETE intent otherwise.
				case MenuGroups.CACHE_DELETE:
					if(playlist != null)
					{
						final AudioItem track = playlist.getItem(position);
						if(track != null)
						{
							if(audioCacheService != null)
								audioCacheService.deleteCached(track.uri);
							else
							{
								Intent deleteIntent = new Intent(
										"com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
										track.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				case MenuGroups.PLAY:
					playTrack(position);
					playlistModified = true;
					break;

				case MenuGroups.PLAY_NOW:
					playTrack(position);
					playlistModified = true;
					break;

				// Pause and stop act only when the row is the player's current item on this same
				// playlist; on any other row they do nothing.
				case MenuGroups.PAUSE:
				{
					if(audioService != null  &&  playlist != null)
					{
						boolean playingThisItem = false;

						if(audioService != null  &&
								playlist != null  &&
								playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if(playlist.isCurrentIndex(position))
							{
								playingThisItem = true;
							}
						}

						if(playingThisItem)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent pauseIntent = new Intent(
									audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}

				case MenuGroups.STOP:
					if(audioService != null  &&  playlist != null)
					{
						boolean stoppingThisItem = false;

						if(audioService != null  &&
								playlist != null  &&
								playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if(playlist.isCurrentIndex(position))
							{
								stoppingThisItem = true;
							}
						}

						if(stoppingThisItem)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent stopIntent = new Intent(
									audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
			}

			if(playlistModified)
			{
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}

		return true;
	}

	/**
	 * Marks that the activity is being recreated for a configuration change. onPause sets the flag
	 * back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Leaving the front activity (eg: home button)
	}

	/**
	 * Stores the request and explains why writing system settings is needed. The positive button
	 * opens the system screen for this package, whose result comes back to onActivityResult under
	 * REQUEST_WRITE_SETTINGS_FOR_RINGTONE. Negative or cancel discards the request.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		permissionRequestCode = type;
		pendingRingtoneType = position;

		DialogInterface.OnClickListener onClickListener =
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(
										Uri.parse("package:com.mivorio.dev535138.app541766"));
								startActivityForResult(
										writeSettingsIntent,
										REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};

		DialogInterface.OnCancelListener onCancelListener =
				new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				onClickListener, onCancelListener);
	}

	/**
	 * The same click listener serves both buttons, and callers tell them apart by the which
	 * argument. A cancel goes to the separate cancel listener.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.b(message)
				.a(onClickListener)
				.b(onClickListener)
				.a(onCancelListener)
				.b()
				.show();
	}

	/**
	 * Second step of the ringtone flow: it needs WRITE_EXTERNAL_STORAGE. The PERMISSION_SET_* type
	 * doubles as the runtime request code, so onRequestPermissionsResult can recover the ringtone
	 * type. If the permission is already held, the ringtone is set at once and the pending request
	 * is cleared.
	 */
	private void setRingtoneWithPermission(int type, int position)
	{
		permissionRequestCode = type;
		pendingRingtoneType = position;

		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale is due, an explanation dialog comes first, and
			// its positive button makes the actual request. Otherwise the request is made
			// directly.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener =
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio149510.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener =
						new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				showPermissionRationale(getString(R.string.file_save_permission_request),
						onClickListener, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else
		{
			switch(type)
			{
				default:
					break;

				case PERMISSION_SET_RINGTONE:
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_SET_NOTIFICATION:
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_SET_ALARM:
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * If the options menu has not been created yet, the request is remembered in
	 * startProgressWhenReady and applied in onCreateOptionsMenu. Once applied, the flag is
	 * cleared.
	 */
	private void updateRefreshMenuItem()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Always clears the pending request, even when no menu item exists, so a later menu creation
	 * does not restart the progress.
	 */
	private void hideRefreshMenuItem()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.a(refreshMenuItem);

		startProgressWhenReady = false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Before API 23 (M) no runtime settings permission exists, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * A missing TelephonyManager counts as a phone device. Only an explicit PHONE_TYPE_NONE rules
	 * the device out.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null  ||  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean isServiceOnCurrentPlaylist()
	{
		if(audioService == null  ||  playlist == null)
			return false;

		if(playlist.isSamePlaylist(audioService.getPlaylist()))
			return true;

		return false;
	}

	/**
	 * Formats a track as its title, then album, artist and year in brackets, joined by commas and
	 * each only when non-empty, then the URI for remote tracks. For example, title "Song", no
	 * album, artist "A", year "1999" and remote URI "u" give "Song (A, 1999) u". With no title,
	 * the URI alone is used. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem track)
	{
		String message = "";

		if(track != null)
		{
			if(track.title != null  &&
					track.title.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean haveAlbum = (album != null  &&
						album.length() > 0);
				boolean haveArtist = (artist != null  &&
						artist.length() > 0);
				boolean haveYear = (year != null  &&
						year.length() > 0);

				if(haveAlbum ||
						haveArtist  ||
						haveYear)
				{
					message = track.title + " (";

					if(haveAlbum)
					{
						message += album;

						if(haveArtist)
							message += ", " + artist;
						if(haveYear)
							message += ", " + year;
					}
					else if(haveArtist)
					{
						message += artist;
						if(haveYear)
							message += ", " + year;
					}
					else if(haveYear)
						message += year;

					message += ")";
				}
				else
					message = track.title;

				if(track.isRemote())
				{
					if(message.length() > 0)
						message += " ";
					message += track.uri;
				}
			}
			else
			{
				String text = track.uri;
				if(text != null  &&
						text.length() > 0)
				{
					message = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, message);
	}

	/**
	 * A single Toast is reused, so quick successive messages replace the shown text instead of
	 * queueing. Null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if(text != null  &&  text.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 means the palette supplied no colour. The player bar then keeps its background, but the
	 * text colour is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor)
	{
		if(vibrantColor != -1)
		{
			toolbarColor = vibrantColor;

			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if(playerLayout != null)
				playerLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(vibrantTextColor);
	}

	/**
	 * Picks the text colour, either from the palette or from the toolbar theme, and derives
	 * tintColor as the theme's secondary text colour for it. Then it tints the play, pause and
	 * stop buttons and colours the title and time text.
	 */
	private void applyToolbarColors(int toolbarTextColorFromSwatch)
	{
		// -1 means no swatch color: take the text color from the toolbar theme
		if(toolbarTextColorFromSwatch == -1)
		{
			int colorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(colorResId != 0)
			{
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorResId));
			}
		}
		else
			toolbarTextColor = toolbarTextColorFromSwatch;

		tintColor = toolbarTextColor;

		int colorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(colorResId != 0)
		{
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, colorResId), toolbarTextColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if(button != null)
			button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView) findViewById(R.id.pause);
		if(button != null)
			button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(toolbarTextColor);

		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(toolbarTextColor);

		button = (ImageView) findViewById(R.id.stop);
		if(button != null)
			button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	private static MivorioActivity.ParentChecker themeHelper =
			new MivorioActivity.ParentChecker();

	/**
	 * -1 means not looked up yet; onCreate resolves it once and keeps it across recreation.
	 */
	int appNameResId = -1;
	/**
	 * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog shows them, and
	 * they are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The track whose info is being fetched, and the task fetching it. Both are cleared when the
	 * fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingTask;
	/**
	 * A URI that live-stream fetches skip in favour of empty stream info. It is saved and restored
	 * across recreation and may be read from other threads.
	 */
	volatile String lastBadHtml;

	boolean showingTrackInfo;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private View trackInfoView;

	/**
	 * REQUEST_WRITE_SETTINGS_FOR_RINGTONE is an activity-result code. The PERMISSION_SET_* values
	 * name the ringtone kind and double as runtime permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION = 2;
	private static final int PERMISSION_SET_ALARM = 3;

	private static final int AUTOPLAY_TRACK_NONE = -1;

	// Context menu groups of the track list
	private static final class MenuGroups
	{
		static final int SET_RINGTONE = 1;
		static final int SET_NOTIFICATION = 2;
		static final int SET_ALARM = 3;
		static final int SHARE = 4;
		static final int TRACK_INFO = 6;
		static final int CACHE_AND_PLAY = 11;
		static final int CACHE = 12;
		static final int CACHE_CANCEL = 13;
		static final int PLAY = 14;
		static final int PLAY_NOW = 15;
		static final int PAUSE = 16;
		static final int STOP = 17;
		static final int CACHE_SET_UNPLAYED = 18;
		static final int CACHE_DELETE = 19;
	}

	/**
	 * -1 in both means no ringtone request is waiting for a permission answer.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;

	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * playlistExpandable is saved and restored. autoPlayOnStart and autoPlayTrackIndex are
	 * consumed once, by updatePlaylistView or by the player connection.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	private int autoPlayTrackIndex = -1;
	private boolean configChanging;

	private int toolbarColor;
	private int toolbarTextColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * needRefreshAction decides whether the refresh item stays in the menu. startProgressWhenReady
	 * holds a progress request until that item exists.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	private PlaylistLoadTask playlistLoader;

	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private Toast toast = null;

	private boolean shareMenuVisible = true;
	private boolean shareAllowed = true;

	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean ringtoneAllowed = false;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * scrolls to the saved row and, if a player is bound, runs the one-time auto-play. Auto-play
	 * starts only when the player is stopped, or paused on another playlist, so ongoing playback
	 * is never interrupted.
	 */
	private void updatePlaylistView()
	{
		if(recyclerView == null)
			return;

		RecyclerView.Adapter adapterInstance = recyclerView.getAdapter();
		if(adapterInstance == null)
		{
			adapterInstance = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio149510);
			recyclerView.setAdapter(adapterInstance);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) adapterInstance;
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// Restores the row saved by savePosition, defaulting to the first row.
			int startIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
				layoutManager.scrollToPosition(startIndex);
		}

		if(playlist != null  &&
				audioService != null)
		{
			if(autoPlayTrackIndex >= 0)
			{
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped()  ||
						(audioService.isPaused()  &&
								!playlistsMatch))
				{
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else if(autoPlayOnStart)
			{
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped()  ||
						(audioService.isPaused()  &&
								!playlistsMatch))
				{
					playTrack(0);
				}

			}

			// Both auto-play flags are cleared only when a player and playlist were present.
			// Without a player, the connection callback gets its chance instead.
			autoPlayOnStart = false;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences(
				"com.mivorio.dev535138.app541766.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The order is applied to both the local playlist and the player's playlist, then stored by
	 * name under PLAYLIST_MODE. A toast is shown only when text is given; the menu items pass
	 * null.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder mode, String toastText)
	{
		if(playlist != null)
			playlist.playbackOrder = mode;

		Playlist servicePlaylist = null;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
			servicePlaylist.playbackOrder = mode;

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastText != null  &&  toastText.length() > 0)
			showToast(toastText);
	}

	private Playlist.PlaybackOrder getPlaylistMode()
	{
		Playlist.PlaybackOrder mode = null;

		if(mode != null)
			return mode;

		// The local playlist's order wins, then the player's; with neither, the default is
		// SEQUENTIAL.
		if(playlist != null)
			return playlist.playbackOrder;
		else if(audioService != null)
			return audioService.getPlaybackOrder();

		return Playlist.PlaybackOrder.SEQUENTIAL;
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) turned into 0, together
	 * with the playlist's playback state and current index. Without a layout manager, nothing is
	 * saved.
	 */
	private void savePosition()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if(playlist != null)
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
	 * Requires mounted external storage and a valid row. Live streams are refused, and the phone
	 * ringtone only on devices with a phone radio, while notification and alarm sounds work
	 * everywhere. The actual work is done by SetRingtoneService, which receives the track, the
	 * playlist folder and the ringtone type.
	 */
	private void setRingtone(int itemPosition, int ringtoneType)
	{
		String status = Environment.getExternalStorageState();

		if(Environment.MEDIA_MOUNTED.equals(status))
		{
			if(playlist != null)
			{
				AudioItem track = null;

				if(playlist.isValidIndex(itemPosition))
					track = playlist.getItem(itemPosition);
				if(track != null)
				{
					if(!track.type.isLiveStream())
					{
						if(isPhoneDevice()  ||
								ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra(
									"com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM",
									track);
							ringtoneIntent.putExtra(
									"com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							ringtoneIntent.putExtra(
									"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(ringtoneIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are mapped; any other value throws. Every caller in
	 * this class passes one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId = 0;

		switch(ringtoneType)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
		}

		return getString(resId);
	}

	private void setCurrentTimeText(String text)
	{
		if(timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * The text is also kept in statusText, so onSaveInstanceState can carry it across recreation.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * The mode is applied to the player and to the local playlist, then stored by name under
	 * REPEAT_MODE. A toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null  &&  message.length() > 0)
			showToast(message);
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the loaded list is taken from
	 * the manager's last-playlist slot.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.mivorio.dev535138.app541766.Radio149510.PlaylistManager.action.LOAD",
				null,
				this,
				Radio149510_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The intent carries only the file name, so the playlist is handed over through the manager's
	 * static slot before the service starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev535138.app541766.Radio149510.PlaylistManager.action.SAVE",
				null,
				this,
				Radio149510_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		Radio149510_PlaylistManager.setLastPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Seeds the manager with an empty playlist that has the same path, order and id as the one
	 * built in onCreate. It then passes the resource array ids, so the manager can expand the
	 * list, save it and broadcast PLAYLIST_EXPANDED. The refresh progress runs until that
	 * broadcast or an ERROR_EXPANDING arrives.
	 */
	private void reloadPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev535138.app541766.Radio149510.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),   // Application, not Activity
				Radio149510_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio149510/radio_playlist_541766_535138_149510";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playbackOrder = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio149510_PlaylistManager.setLastPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio149510_track_files);

		expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio149510_track_titles);

		expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio149510_track_descriptions);

		expandIntent.putExtra(
				"com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio149510_track_types);

		expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandIntent);

		updateRefreshMenuItem();
	}

	/**
	 * Refreshes the controls only when the player is on this playlist. The title is fetched only
	 * when no title view is cached; a position of -1 shows "0:00". While playing, it starts the
	 * one-second progress loop.
	 */
	private void updatePlaybackUi()
	{
		if(audioService == null  ||
				!isServiceOnCurrentPlaylist())
			return;

		if(audioService.hasTrack())
		{
			if(trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			int position = audioService.getPosition();
			setCurrentTimeText(position != -1  ?
					TimeFormatter.format(position)  :  "0:00");

			if(audioService.isPlaying()  &&  timeCurrentView != null)
			{
				timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		}
		else
			setCurrentTimeText("0:00");

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Play and pause are mutually exclusive: exactly one of them is visible. The playing state
	 * only counts while the player is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = (playing  &&  isServiceOnCurrentPlaylist());

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setVisibility(playing  ?  View.GONE  :  View.VISIBLE);

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setVisibility(playing  ?  View.VISIBLE  :  View.GONE);
	}

	/**
	 * Moves the local current index, then resolves the item through the adapter. Without an
	 * adapter item or a bound player, nothing is played. If the player was not bound yet, it is
	 * bound with the same play intent; otherwise the controls are refreshed directly.
	 */
	private void playTrack(int trackIndex)
	{
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);

		RecyclerView.Adapter adapterInstance = recyclerView.getAdapter();

		final AudioItem pendingTrack = (adapterInstance != null  ?
				((PlaylistAdapter) adapterInstance).getItem(trackIndex) : null);
		if(pendingTrack != null  &&
				audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX",
					trackIndex);
			startService(playIntent);

			// Clearing the cached title view makes the next updatePlaybackUi fetch the new
			// now-playing text.
			trackTitleView = null;

			if(!serviceBound)
			{
				serviceStarting = true;

				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * Hands a newly loaded playlist to the player without losing its place. When the player's list
	 * differs from the local one but has the same identity, the player's current item is found in
	 * the new list: first by the player's own index if that still points to the current item, then
	 * by item, then by URI. A list with a different identity is not handed over at all.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null  &&
				newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(!servicePlaylist.matches(playlist))
				{
					if(servicePlaylist.isSamePlaylist(newPlaylist))
					{
						final int itemPosition = servicePlaylist.getCurrentIndex();
						int matchingPosition = -1;
						if(itemPosition != -1  &&
								AudioItem.areSame(
										servicePlaylist.getItem(itemPosition),
										audioService.getCurrentItem()))
						{
							matchingPosition = itemPosition;
						}
						else
						{
							AudioItem currentItem = audioService.getCurrentItem();
							if(currentItem != null)
							{
								matchingPosition = newPlaylist.indexOf(currentItem);
								if(matchingPosition == -1)
								{
									matchingPosition = newPlaylist.indexOfUri(
											currentItem.uri);
								}
							}
						}

						if(newPlaylist.isValidIndex(matchingPosition))
							newPlaylist.setCurrentIndex(matchingPosition);
					}
					else
					{
						// The player keeps its own playlist.
						return;
					}
				}

				// The new list takes over the player's playback state. If the player has no
				// playlist yet, the new one is installed without any matching.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml. For example, with lastBadHtml "x",
	 * "y" is true and "x" is false.
	 */
	private boolean isNewBadHtml(String htmlFromUri)
	{
		return htmlFromUri != null  &&
				!htmlFromUri.equals(lastBadHtml);
	}

	/**
	 * Called when a fetch finishes, possibly off the main thread, so the dialog work is posted to
	 * the handler. The progress dialog is removed first, then the info fields are filled and the
	 * info dialog is shown, which onPrepareDialog then populates.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo)
	{
		pendingTask = null;
		pendingTrack = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";

					// Stream metadata adds the current song to the title, separated by a blank
					// line. It also builds a block of lines: online or offline status (non-zero
					// status means online), current and unique listeners, peak, maximum and
					// bitrate. Without metadata, the block stays empty and its section is hidden.
					if(shoutcastInfo != null  &&
							shoutcastInfo != ShoutcastInfo.empty())
					{
						final String newLine = System.getProperty("line.separator");

						if(shoutcastInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = track.title + newLine +
									newLine + shoutcastInfo.getSongTitle();
						}
						else
							trackInfoTitle = track.title;

						shoutcast = getString(shoutcastInfo.status  !=  0  ?
								R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newLine +
								getString(
										R.string.metadata_current_listeners,
										shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
										+ newLine +
										getString(
												R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
												+ newLine +
												getString(
														R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
														+ newLine +
														getString(
																R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
					{
						trackInfoTitle = track.title;
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so their sections are hidden; the scroll
					// offset starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Wraps the manager's load intent for the file. A new request code for each call keeps earlier
	 * PendingIntents from being reused.
	 */
	private PendingIntent getStartIntentForFilename(String filename)
	{
		Intent startIntent = Radio149510_PlaylistManager.createLoadIntent(
				this, filename);
		return PendingIntent.getService(this, RequestCodes.next(), startIntent, 0);
	}

	private String statusText;

	private int rotation = -1;

	/**
	 * The file the manager loads, saves and expands into, shared by every playlist intent of this
	 * screen.
	 */
	private static final String PLAYLIST_FILENAME =
			"Radio149510_playlist.json";

	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * On connect it takes the player from the binder, refreshes the controls and starts the pause
	 * blinking if needed. A non-empty player playlist with the same identity replaces the local
	 * one, so both share one object. Otherwise the local playlist is pushed to the player.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder)
					service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if(audioService != null  &&
					isServiceOnCurrentPlaylist())
			{
				final AudioService.PlaybackState currentState = audioService.getPlaybackState();
				if(currentState == AudioService.PlaybackState.Paused)
					blinkTimer.start();
			}

			if(playlist != null  &&  audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null  &&
						servicePlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Autoplay runs at most once. An explicit track index from the start intent wins
				// over playing the first track, and both flags are cleared afterwards. As in
				// updatePlaylistView, it starts only when the service is stopped, or paused on
				// another playlist.
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isStopped()  ||
						(audioService.isPaused()  &&  !playlistsMatch);
				if(autoPlayTrackIndex >= 0)
				{
					if(mayAutoPlay)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				}
				else if(autoPlayOnStart)
				{
					if(mayAutoPlay)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. The stale player reference stays until a new connection or
			// onDestroy replaces it.
			serviceBound = false;
		}
	};

	/**
	 * Each connection points the cache at its active file, asks it to load this screen's cache
	 * file and starts a fresh CacheSyncTask. onStop cancels that task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder)
					service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setActiveFile(
					"audio_cache.dat");
			audioCacheService.requestLoad(CACHE_FILENAME);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio149510.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Toggles the time text between visible and invisible on each tick. It runs while playback is
	 * paused and is stopped by the other states, which also make the text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(timeCurrentView != null)
			{
				timeCurrentView.setVisibility(
						(blinkState ? View.VISIBLE : View.INVISIBLE));
				blinkState = !blinkState;
			}
		}
	});

	private boolean blinkState = false;

	/**
	 * Updates the time every 1000 ms and reposts itself only while the player is playing, so the
	 * loop ends on its own when playback stops. It posts on the seek bar if one is cached,
	 * otherwise on the time view.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Created with the activity on the main thread, so work posted from fetch callbacks runs on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies player broadcasts to the controls. All of them are ignored while the player is
	 * working on another playlist.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!isServiceOnCurrentPlaylist())
			{
				return;
			}

			if("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action))
			{
				String statusName = intent.getStringExtra(
						"com.mivorio.dev535138.app541766.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev535138.app541766.extra.PLAYER_TYPE",
						0);

				// The extra must hold a PlaybackState constant name; Enum.valueOf throws for any
				// other value, including null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusName);

				switch(state)
				{
					// Stopped resets the seek bar, time and buttons and ends the blinking. The
					// title is blanked unless it already shows the no-track text.
					case Stopped:
					{
						if(seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if(blinkTimer != null  &&  timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if(statusText != null  &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;

					// Preparing shows the new now-playing text and the pause button, with progress
					// reset to zero.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if(blinkTimer != null  &&  timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if(blinkTimer != null  &&  timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer != null)
							blinkTimer.start();
						break;

					default:
						break;
				}

				// Every state change redraws the list, so the row markers follow the player.
				RecyclerView.Adapter adapterInstance = recyclerView.getAdapter();
				if(adapterInstance != null)
					adapterInstance.notifyDataSetChanged();
			}
			else if("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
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
			else if("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no-track string. While the player is stopped, new text is
				// blanked unless the title already shows the no-track string.
				String text = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");

				if(text == null  ||  text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					if(audioService != null  &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if(statusText != null  &&
								!statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}
			else if("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra(
						"com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
				// Errors replace the title line; a null message leaves it unchanged.
				if(message != null)
					setTrackTitle(message);
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies manager results. playlistMatches is computed before the local playlist is replaced,
	 * so it compares the player's list with the old local one. A player with no playlist counts as
	 * a match.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev535138.app541766.Radio149510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playlistMatches = false;
				if(audioService != null  &&
						(audioService.getPlaylist() == null  ||
						audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playlistMatches = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playlistMode = getPlaylistMode();

				// The loaded list comes from the manager's static slot. Repeat is reset to OFF and
				// the current play order is kept, then the list is synced with the player, shown
				// and saved again.
				Playlist newPlaylist = Radio149510_PlaylistManager.getLastPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();

					savePlaylist();

					if(playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if(audioService != null  &&
							isServiceOnCurrentPlaylist())
					{
						final AudioService.PlaybackState currentState = audioService.getPlaybackState();
						if(currentState == AudioService.PlaybackState.Paused)
							blinkTimer.start();
					}
				}
			}
			else if("com.mivorio.dev535138.app541766.Radio149510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file was found, so the list is expanded from the resource arrays
				// instead.
				reloadPlaylist();
			}
			else if("com.mivorio.dev535138.app541766.Radio149510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistMatches = false;
				if(audioService != null  &&
						(audioService.getPlaylist() == null  ||
						audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playlistMatches = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playlistMode = getPlaylistMode();

				// Same adoption as for a loaded list, but without saving, because the expand
				// request already asked the manager to save after expanding.
				Playlist newPlaylist = Radio149510_PlaylistManager.getLastPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();

					if(playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh progress ends whether or not a playlist was available.
				hideRefreshMenuItem();
			}
			else if("com.mivorio.dev535138.app541766.Radio149510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev535138.app541766.Radio149510.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra(
						"com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");

				// Only an expansion error needs handling: it ends the refresh progress. Load and
				// save errors are ignored.
				if(statusName != null)
				{
					PlaylistStatus currentStatus =
							PlaylistStatus.valueOf(statusName);

					switch(currentStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshMenuItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Passed to the cache service's requestLoad on each connection. The active-file name set just
	 * before it is a separate value.
	 */
	private static final String CACHE_FILENAME =
			"Radio149510_cache.dat";
}
