/*
 * Screen that lists one radio playlist and drives playback through a bound AudioService and
 * on-disk caching through a bound AudioCacheService. onCreate either builds the playlist straight
 * from resource arrays or asks Radio149409_PlaylistManager to load a saved JSON copy; the manager
 * answers with local broadcasts that install the playlist, or that trigger an expansion when no
 * file could be loaded. onStart binds both services and registers three broadcast receivers, and
 * onStop saves, unbinds and unregisters them in turn. Play, pause, stop, next and previous go to
 * the service as startService intents. The service's state broadcasts then update the buttons, the
 * time text, the blink timer and the list rows. When the cache service connects, a background task
 * brings each playlist item's cache state into line with the files on disk and the service's
 * current track.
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so all user actions arrive in onClick, onItemClick, onCreateContextMenu
 * and onContextItemSelected.
 */
public class Radio149409
    extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Background pass over the playlist that brings each cached item's retention flag and state
	 * into line with the files on disk and with the service's current track. It reads and writes
	 * the activity's fields directly. It returns a Boolean that tells onPostExecute whether the
	 * list needs a redraw. When no AudioService is bound, only the retention checks run, because
	 * there is no current track to compare against.
	 */
	final class PlaylistCacheTask 
		extends AsyncTask
	{
		/**
		 * Must be set before execute(); doInBackground dereferences it at once. cacheConnection
		 * assigns it right after construction.
		 */
		Radio149409 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true as soon as any cache entry is changed, so a pass that finds everything
			// consistent skips the adapter refresh.
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Read once per run, so a connection that comes or goes while the loop is running
				// does not affect queued items later in the list.
				boolean bNetworkConnected = NetworkState.isConnected();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					// bCurrent, computed below, is only ever used together with this flag.
					// Comparing against AudioItem.empty() when another playlist is playing
					// therefore has no effect on the outcome.
					boolean bPlayingPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = ((bPlayingPlaylist) ? audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					for (int i = 0; (i < size); ++i) {
						// onStop cancels the task, so the check is made before each item to stop
						// work promptly once the screen is gone.
						if (isCancelled()) {
							break;
						}
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null) {
							continue;
						}
						String sUri = ai.uri;
						boolean bCurrent = ai.isSameAs(currentItem);

						// Only URIs the cache already knows are reconciled; other items are left
						// alone except for the current-track status block further down.
						if (activity.audioCacheService.hasItem(sUri)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(sUri);
							// A retained item stays retained only while its cached file is still
							// on disk. Otherwise retention is dropped.
							if (ci.retained) {
								if (!activity.cachedFileExists(ci.fileName)) {
									activity.audioCacheService.setItemRetained(sUri, false);
									changed = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED item that is not yet retained becomes retained if
								// its file is present. If the file has disappeared, its state
								// drops back to NONE. Either outcome changes what the row shows,
								// so changed is set in both cases.
								if (activity.cachedFileExists(ci.fileName)) {
									activity.audioCacheService.setItemRetained(sUri, true);
								}
								else {
									activity.audioCacheService.setItemStatus(sUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = ci.state;
							// Queued items are started only while the network is up, and only for
							// downloadable, non-live entries. A live stream never has a file that
							// could be finished.
							if (bNetworkConnected && (state == CacheItem.CacheState.QUEUED)) {
								if (ai.isDownloadable() && !ai.type.isLiveStream()) {
									activity.audioCacheService.download(ai.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								// Marks a row STOPPED when it still claims PLAYING or STREAMING
								// but the service is playing another playlist or another track.
								// Such marks are left over from an earlier session.
								if (!bPlayingPlaylist || !bCurrent) {
									activity.audioCacheService.setItemStatus(sUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// This runs whether or not the item was found in the cache, so the
						// service's current track always shows its live state. Playing while
						// streaming gives STREAMING, playing otherwise gives PLAYING, and paused
						// gives PAUSED. A stopped service leaves the stored state untouched.
						if (bPlayingPlaylist && bCurrent) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(sUri, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setItemStatus(sUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(sUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// No bound player: only the retention checks from the branch above are
					// repeated. No item can be current here.
					int size = activity.playlist.size();
					for (int i = 0; (i < size); ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null) {
							continue;
						}
						String sUri = ai.uri;
						if (activity.audioCacheService.hasItem(sUri)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(sUri);
							if (ci.retained) {
								if (!activity.cachedFileExists(ci.fileName)) {
									activity.audioCacheService.setItemRetained(sUri, false);
									changed = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.cachedFileExists(ci.fileName)) {
									activity.audioCacheService.setItemRetained(sUri, true);
								}
								else {
									activity.audioCacheService.setItemStatus(sUri, CacheItem.CacheState.NONE);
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
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object v) {
			Boolean result = (Boolean)v;
			// onPostExecute runs on the main thread. A cancelled task or a pass with no changes
			// leaves the list alone, and the adapter is asked to redraw every row because any row
			// may have changed.
			if (!isCancelled() && result.booleanValue() && (activity.recyclerView != null)) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean enabled = true;

	/**
	 * Static, so a single checker is shared by every instance of this screen; isParentReachable
	 * asks it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	/**
	 * True when the track resource arrays can be expanded. It selects the load-from-file path in
	 * onCreate, enables saving in onStop and re-expansion in onRestart, and is carried across
	 * recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification. It is
	 * consumed exactly once, by whichever of setupTrackList or the service connection first has
	 * both a playlist and a bound service.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	/**
	 * Records a request to show refresh progress that arrived before the menu item existed.
	 * onCreateOptionsMenu replays it, and it is kept in the saved state.
	 */
	private boolean refreshProgressPending;
	/**
	 * Whether the refresh menu entry is kept; onCreateOptionsMenu removes it when this is false.
	 */
	private boolean needRefresh;
	/**
	 * Content view of the track-info dialog. onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Playlist shown in the list. It can be swapped for the service's own instance when both
	 * describe the same playlist, so that index changes made by the service show up here.
	 */
	private Playlist playlist;
	// action bar active items
    private MenuItem refreshItem;
	private PlaylistLoadTask pendingLoader;
	/**
	 * serviceBinding is set before bindService so that onStart does not bind a second time while a
	 * connection is still pending. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These four flags gate the ringtone, notification, alarm and share entries in the row context
	 * menu and the matching handlers in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * True between cacheConnection's connect callback and onStop's unbind, and cleared as well
	 * when the connection is lost. It stops onStart from binding twice.
	 */
	private boolean cacheBound;
	/**
	 * Null until the cache connection delivers it. Callers that need it while it is null fall back
	 * to sending the cache service an intent instead.
	 */
	private AudioCacheService audioCacheService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * All receivers here are registered with this local broadcast manager, so they only see
	 * broadcasts sent inside the app.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Taken from the binder on connect and dropped in onDestroy. Almost every control checks it
	 * for null, because commands can arrive before binding completes.
	 */
	private AudioService audioService;

	// UI state persisted for device rotation
	private boolean blinkVisible = false;
	/**
	 * These track-info fields are written by showTrackInfo, shown by onPrepareDialog and saved and
	 * restored around recreation, so an open info dialog comes back with the same text.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog is fetching. It is parcelled into the saved state so a
	 * fetch that was interrupted by rotation can be detected in onCreate.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stored under the key "LastBad7Html" and compared by isNewHtml with a stream URI to decide
	 * whether to query that stream again.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle. It is restored in onCreate and compared with the no-track
	 * string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	private PlaylistCacheTask cacheTask;
	/**
	 * Created together with the activity, so runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the intent extra AutoPlayTrack on a fresh launch, or -1 for none. When set,
	 * it wins over the default autoplay of track 0 and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and the share text
	 * later passes it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	/**
	 * Both colors are recomputed by applyToolbarColor; until then they hold these initial values.
	 */
	private int themeColorPrimary = -536870913;
	private int themeColorResolved = -536870913;

	// Toast object for reuse
	private Toast toast = null;

	// Pending requests
	private int pendingRequestCode = -1;
	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and list position kept across the
	 * permission steps. -1 in both means no request is waiting.
	 */
	private int pendingRequestExtra = -1;

	private TextView trackTitleView;
	private ImageButton pauseButton;

	/**
	 * Each tick toggles the current-time view between visible and invisible, so a paused track's
	 * time blinks. It is started on Paused and stopped on Playing, Stopped, Preparing and in
	 * onDestroy, each time with the view forced back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * -1 means take the text color of the toolbar theme. Any other value is used as is. If the
	 * theme attribute is missing, the earlier themeColorPrimary stays. The resolved color is
	 * derived from the theme's secondary text color. Only themeColorPrimary is applied to the
	 * play, pause and stop icons and to the title and time text.
	 */
	private void applyToolbarColor(int toolbarColor) {
		// Determine which color the widgets should use
		if (toolbarColor == -1) {
			final int toolbarThemeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttrId != 0) {
				this.themeColorPrimary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrId));
			}
		}
		else {
			this.themeColorPrimary = toolbarColor;
		}
		this.themeColorResolved = this.themeColorPrimary;
		final int toolbarThemeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttrId != 0) {
			this.themeColorResolved = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrId), this.themeColorPrimary);
		}
		// Apply to widgets
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) { play.setColorFilter(this.themeColorPrimary, PorterDuff.Mode.SRC_IN); }
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) { pause.setColorFilter(this.themeColorPrimary, PorterDuff.Mode.SRC_IN); }
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) { title.setTextColor(this.themeColorPrimary); }
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) { time.setTextColor(this.themeColorPrimary); }
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) { stop.setColorFilter(this.themeColorPrimary, PorterDuff.Mode.SRC_IN); }
	}

	/**
	 * Builds share text for one item. A title with metadata gets a bracketed list: title "Song",
	 * artist "A", year "1999" gives "Song (A, 1999)", and album "B" alone gives "Song (B)". A
	 * remote item then gets a space and its URI appended. An item without a title falls back to
	 * its URI. The whole result is passed through the listening_to string, so a null item formats
	 * an empty name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String detail = item.year;
				boolean bArtist = ((artist != null) && (artist.length() > 0));
				boolean bAlbum = ((album != null) && (album.length() > 0));
				boolean bDetail = ((detail != null) && (detail.length() > 0));
				if (bArtist || bAlbum || bDetail) {
					String meta = title + " (";
					if (bArtist) {
						meta += artist;
						if (bAlbum) {
							meta += ", " + album;
						}
						if (bDetail) {
							meta += ", " + detail;
						}
					}
					else {
						if (bAlbum) {
							meta += album;
							if (bDetail) {
								meta += ", " + detail;
							}
						}
						else {
							if (bDetail) {
								meta += detail;
							}
						}
					}
					meta += ")";
					title = meta;
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			}
			else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					nowPlaying = item.uri;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);

		// Return result
		return nowPlaying;
	}

	/**
	 * Below Android M there is no separate write-settings grant, so the check passes there.
	 */
	private boolean canWriteSettings() {
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the path
	 * is resolved by the cache service and checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Lower-cases "Radio" and appends a suffix, giving "radio_event".
	 */
	private static String getAnalyticsEvent() {
		String event = ("Radio").toLowerCase() + "_event";
		return event;
	}

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Expansion is asynchronous. An empty playlist descriptor is placed in the manager's static
     * slot, and the manager is sent the resource array IDs to fill it with, plus a file name to
     * save it under afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver. Refresh progress is shown now and hidden there.
     */
    private void expandPlaylist() {
        Intent expander = new Intent("com.mivorio.dev535138.app541766.Radio149409.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio149409_PlaylistManager.class);
        // Create the playlist
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.path = "Radio149409/radio_playlist_541766_535138_149409";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Takes the order of the playlist being replaced, so a refresh keeps shuffle on or off.
        playlistBuilder.playbackOrder = this.getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = this.getClass().getName();
		Radio149409_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // Pass the resource ID's so the manager can create it
        expander.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149409_track_files);
        expander.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149409_track_titles);
		expander.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149409_track_descriptions);
        expander.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149409_track_types);

        expander.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149409_playlist.json");
        expander.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expander);
        // Update the action bar
        showRefreshAction();
    }

    /**
     * Order comes from the shown playlist first, then from the service, and is SEQUENTIAL when
     * neither exists. The shuffle toggle in onClick reads it to decide which way to switch.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder order = null;
        if (order == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Named preferences file shared by the audio screens, holding REPEAT_MODE and PLAYLIST_MODE.
     * The list scroll position goes into this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Also true when no TelephonyManager is returned. Only a device that reports PHONE_TYPE_NONE
     * counts as having no phone, which then blocks ringtone entries.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Attaches the adapter on first call and later only swaps its playlist. It then restores the
     * saved scroll row and decides on autoplay. Example: a fresh launch with AutoPlayTrack 2 and a
     * stopped service calls playTrack(2) and resets both autoplay markers. Without a playlist or a
     * bound service the markers stay set, so the service connection can act on them later.
     */
    private void setupTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149409));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
        if ((playlist != null) && (audioService != null)) {
            // Playback starts only when the service is stopped, or paused on another playlist.
            // Music the user already started on this playlist is not restarted.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Nothing requested: leave without touching state, since autoPlayPending is
                // already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability is delegated to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean result = false;
		result = Radio149409.themeHelper.isReachable(this, "material");

		return result;
	}

	/**
	 * False until the service is bound and a playlist exists. Receivers and button logic use it to
	 * ignore playback that belongs to another screen.
	 */
	private boolean isPlayingPlaylist() {
		if ((audioService != null) && (playlist != null)) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * True for any non-null value that differs from lastBadHtml. Null never counts as new.
	 */
	private boolean isNewHtml(String html) {
		if ((html != null) && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Asynchronous: the manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR. The
     * age limit is passed through, and onCreate passes 0 instead of one day while a track-info
     * dialog is involved.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loader = new Intent("com.mivorio.dev535138.app541766.Radio149409.PlaylistManager.action.LOAD", null, this, Radio149409_PlaylistManager.class);
        loader.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149409_playlist.json");
        loader.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loader);
    }

	/**
	 * Needs recyclerView to be set, since the item is taken from the adapter. The service gets
	 * this playlist and a play intent with the index. trackTitleView is cleared so that the next
	 * updatePlaybackUi writes the new title. When not bound yet, the same intent is used to bind,
	 * and the connection callback refreshes the UI.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = ((adapter != null) ? adapter.getItem(index) : null);
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				// The same value is sent as the PLAYER_TYPE extra by onStart and the play button,
				// and is set everywhere this screen hands a playlist to the service.
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				Context context = this;
				Intent playIntent = new Intent(this.audioService.getPlayAction(), null, context, this.audioService.getClass());
				playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
				startService(playIntent);
				this.trackTitleView = null;
				if (! this.serviceBound) {
					this.serviceBinding = true;
					bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					this.updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Keeps the service and refreshes the UI, restarting the blink if this playlist is paused. It
	 * then reconciles playlists: an empty service playlist is replaced by ours, an equal one is
	 * adopted so both sides share one object, and any other playlist is left to the service.
	 * Autoplay is decided last, so it sees the reconciled state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// serviceRef is read through get(); the fields below are only used after null checks.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (Radio149409.this.blinkTimer != null)) {
				Radio149409.this.blinkTimer.start();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here on the adapter shows the service's instance, so index and state
					// changes made during playback are visible without copying.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit AutoPlayTrack from the intent wins over the default start at track
				// 0. Both flags are cleared so playback starts only once. As in setupTrackList, it
				// starts only when the service is stopped, or paused on a different playlist.
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !matches);
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					int index = 0;
					if (mayAutoPlay) {
						playTrack(index);
					}
					autoPlayPending = false;
				}
			}
		}

		// Android calls this only when the connection is lost unexpectedly, not after
		// unbindService, so onStop clears the flags itself.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at its active file and asked to load this screen's
	 * cache file. A new reconciliation task is then started. Each connection starts a fresh task,
	 * and onStop cancels it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio149409_cache.dat");
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Radio149409.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Polls the service position once a second while it is playing, and reschedules itself only
	 * while isPlaying() is true, so polling stops by itself on pause or stop. A position of -1
	 * shows "0:00". The delay is posted through the seek bar when one exists, otherwise through
	 * the time view.
	 */
	private Runnable progressRunnable = (new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						String s = "0:00";
						setTimeText(s);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						String s = "0:00";
						setTimeText(s);
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	});

    @Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Radio149409_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String type = "Radio";
		return type;
	}

    /**
     * Ignores everything unless the service is playing this screen's playlist, so broadcasts about
     * other playlists leave this screen alone. STATE_CHANGED carries the state as an enum name,
     * and valueOf throws on a name the enum does not know. After any state change every row is
     * redrawn to show the new status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf also throws if the extra is missing, so the sender must always
                    // include STATE.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped resets the bar and time, stops the blink and clears the title
                        // unless it already shows the no-track text. The seek bar is looked up
                        // again because onStop drops the reference.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new title at once and the pause button, and resets
                        // the progress display before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                    }
                    // Assumes recyclerView exists, which onCreate guarantees.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingTitle = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the no-track text. A title that arrives while stopped
                    // is blanked unless the no-track text is already shown. Example: stopped, with
                    // statusText "Song", gives "" so the old title does not come back.
                    if ((nowPlayingTitle == null) || (nowPlayingTitle.length() == 0)) {
                        nowPlayingTitle = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingTitle = "";
                    }
                    setTrackTitle(nowPlayingTitle);
                }
                else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the current title in place.
                    String errorText = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

	/**
	 * Answers from the playlist manager. LOADED and EXPANDED install the manager's static current
	 * playlist; NOT_LOADED falls back to expansion; ERROR hides the refresh progress only for
	 * expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev535138.app541766.Radio149409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// passToService is worked out before the playlist field is replaced below, so it
				// compares the service playlist with the playlist this screen showed before the
				// load.
				boolean passToService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Parameters for the loaded playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Computed before the field is replaced, so the loaded playlist inherits the old
                // playlist's playback order while repeat is always reset to OFF.
                Playlist.PlaybackOrder playBackOrder = getPlaylistMode();

                // Load the playlist filled in by the manager
                Playlist loadedPlaylist = Radio149409_PlaylistManager.getCurrentPlaylist();
                // The order of calls matters: updateServicePlaylist keeps the service's track
                // selection, setupTrackList shows the list and may autoplay, and savePlaylist
                // writes the result back through the manager's static slot.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set playlist parameters
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playBackOrder;
                    updateServicePlaylist(playlist);
                    setupTrackList();
                    savePlaylist();
                    if (passToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the blink when a paused session on this playlist survives the
                    // reload.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (blinkTimer != null)) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Run expander service
                expandPlaylist();
            } else if ("com.mivorio.dev535138.app541766.Radio149409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Find out whether to resume playback
                boolean passToService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Set parameters
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Same installation as after a load, but without a save, because expansion was
                // asked to save by itself, and without a UI refresh. Progress is hidden even when
                // no playlist came back.
                Playlist.PlaybackOrder playBackOrder = getPlaylistMode();

                Playlist loadedPlaylist = Radio149409_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set playlist parameters
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playBackOrder;
                    updateServicePlaylist(playlist);
                    setupTrackList();
                    if (passToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev535138.app541766.Radio149409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.Radio149409.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name; only ERROR_EXPANDING needs the refresh progress
                // turned off.
                String statusFromManager = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (statusFromManager != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusFromManager);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Keeps the track selection of the service playlist when a reloaded copy of it replaces it
	private void updateServicePlaylist(Playlist loadedPlaylist) {
		// The service's old playlist is replaced only when it is empty, or when it is the same
		// playlist as the loaded one. A service playing another playlist returns early and keeps
		// it.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();

				// The callers assign playlist before this call, so this compares the old service
				// copy with the loaded one. The index search runs only when the two are not
				// already equal.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Try to keep the same track playing as the old/current one
					int index = oldPlaylist.getCurrentIndex();
					// The old index is trusted only if its item is still the service's current
					// item. Otherwise the loaded list is searched by item, then by URI. Example:
					// old index 3, but the service plays item X that now sits at 5 gives index 5.
					// Not found gives -1, and the index is left unset.
					if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						// Must search by old item
						AudioItem currentFromService = audioService.getCurrentItem();
						if (currentFromService != null) {
							index = loadedPlaylist.indexOf(currentFromService);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentFromService.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded copy takes over the service's playback state, so rows and buttons
				// keep showing playing or paused.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. On return the
		// ringtone request is retried if the grant now exists, and dropped otherwise.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingRequestCode = pendingRequestExtra = -1;
			}
			else if ((pendingRequestCode != -1) && (pendingRequestExtra != -1)) {
				setRingtoneWithPermission(pendingRequestCode, pendingRequestExtra);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Play gives the service this playlist and its current index (0 without a playlist). Prev
		// and next are sent to the service only while it plays this playlist; otherwise the
		// playlist's own cursor moves and the rows redraw. Shuffle flips between SEQUENTIAL and
		// SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
		// the new mode.
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent t = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					t.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", trackIndex);
					t.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
					startService(t);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Radio149409.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Radio149409.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				String message = null;
				if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					Playlist.PlaybackOrder newOrder = Playlist.PlaybackOrder.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(newOrder, message);
				}
				else {
					Playlist.PlaybackOrder newOrder = Playlist.PlaybackOrder.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(newOrder, message);
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				String message = null;
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK:
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS:
						message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry's group ID selects the action and its item ID carries the row position, which
		// onContextItemSelected splits up again. Rows outside the playlist get no menu.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs both the flag and a phone; notification and alarm sounds only need
			// their flags.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem entry = null;
		// Item ID -1 is not a row position from this menu, so it goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
			case 1:
				// Groups 1 to 3 first need the system write-settings grant on M and later, and
				// then storage permission in setRingtoneWithPermission. The group number is used
				// as the request code throughout.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						entry = playlist.getItem(position);
						if (entry != null) {
							// The share text is built from the long-pressed row, not from the
							// track that is playing. An empty result falls back to the app name.
							String nowPlaying = buildNowPlayingText(entry);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					entry = playlist.getItem(position);
					if (entry != null) {
						entry.type.isLiveStream();
						// The item is kept so that onPrepareDialog for dialog 3 can start the
						// matching info task.
						pendingTrackItem = entry;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					entry = playlist.getItem(position);
					if ((entry != null) && entry.isDownloadable() && !entry.type.isLiveStream()) {
						// A fresh request code for each PendingIntent keeps concurrent downloads
						// from replacing each other's intents, since PendingIntents that differ
						// only in extras are otherwise treated as the same.
						int downloadCode = RequestCodes.next();
						Playlist pl = playlist;
						String title = entry.title;
						Context context = this;
						Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, context, AudioService.class);
						playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149409_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
						}
						Intent plIntent = Radio149409_PlaylistManager.createLoadIntent(this, "Radio149409_playlist.json");
						// The play intent carries a PendingIntent that reloads the saved playlist,
						// plus the playlist ID and manager prefix, so the service can play the
						// track after the download without this activity.
						playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), plIntent, 0));
						PendingIntent autoIntent = PendingIntent.getService(this, downloadCode, playIntent, 0);
						if (autoIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(entry.uri, false, true, autoIntent);
							}
							else {
								// getting the service will ultimately start the download
								Intent cacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", entry.uri);
								cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", autoIntent);
								startService(cacheIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					entry = playlist.getItem(position);
					if ((entry != null) && entry.isDownloadable() && !entry.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(entry.uri);
						}
						else {
							// getting the service will ultimately call download
							Intent cacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", entry.uri);
							cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					entry = playlist.getItem(position);
					if (entry != null) {
						audioCacheService.cancelDownload(entry.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					// For the current track the service's playback is reset as well. For any other
					// row only the stored cache progress returns to 0. The rows redraw only if
					// something was reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					entry = playlist.getItem(position);
					if (entry != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(entry.uri);
						}
						else {
							// getting the service will ultimately call deleteCached
							Intent cacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", entry.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order of setup: inflate the control bar into its stub, wire the buttons, build the list,
		// restore saved UI state, read the autoplay extras, then either wait for a running manager
		// or start loading the playlist.
		super.onCreate(savedInstanceState);

		boolean autoPlay = false;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio149409_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the ID from its layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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

		// Initialize recycler
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppInfo.getAppNameResId(this);

		// Set up from saved state
		boolean loadFromFile = false;
		// Restores the values written by onSaveInstanceState under the same keys. loadFromFile is
		// true when a track-info fetch was interrupted.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			loadFromFile = (pendingTrackItem != null);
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
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		boolean fromNotification = false;
		if (i != null) {
			// The extra is honoured only on a fresh creation, so rotation does not restart the
			// track.
			autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = i.getBooleanExtra("fromNotification", false);
		}
		// A fresh launch not opened from a notification autoplays track 0 once the list and the
		// service are ready.
		autoPlayPending = ((savedInstanceState == null) && (! fromNotification)) ? true : autoPlay;

		// Load existing playlist file
		if (!Radio149409_PlaylistManager.isLoadingOrExpanding(this)) {

			// The manager is idle. An expandable playlist is loaded from its saved file, with a
			// limit of one day, or 0 while a track-info dialog was open or pending. A fixed
			// playlist is built here from resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio149409_track_types,
				R.array.Radio149409_track_files);
			if (playlistExpandable) {

				needRefresh = true;

				long maxAgeMillis = ((!showingTrackInfo) && (!loadFromFile)) ? Playlist.MILLSECS_IN_1_DAY : 0L;
				loadPlaylistFile(maxAgeMillis);
			}
			else {
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.path = "Radio149409/radio_playlist_541766_535138_149409";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this,
                    R.array.Radio149409_track_files,
                    R.array.Radio149409_track_titles,
                    R.array.Radio149409_track_descriptions,
                    R.array.Radio149409_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playbackOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();
				setupTrackList();
			}
		}
		else {
			// The manager is still busy, so its broadcast will deliver the playlist later. Only
			// the refresh entry and its progress are prepared.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio149409_track_types,
					R.array.Radio149409_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio149409_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
		}

		// Volume buttons control "music volume"
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation is recorded at creation time.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 uses the toolbar theme's text color until a swatch arrives through
		// onToolbarSwatchReady.
		this.applyToolbarColor(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows track info, and both of its listeners clear showingTrackInfo so a
		// dismissed dialog is not reopened after rotation. Dialog 3 is the indeterminate progress
		// shown while info is fetched.
		switch (id) {
			case 2:
				trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
			case 3:
				dialog = new ProgressDialog(this);
				ProgressDialog pd = (ProgressDialog)dialog;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public final void onCancel(DialogInterface dialog) {
												// Cancelling drops the task and the pending item,
												// and removes the dialog so the next showDialog(3)
												// builds it again and onPrepareDialog runs anew.
												if (trackInfoTask != null) {
													trackInfoTask.cancel(true);
													trackInfoTask = null;
													pendingTrackItem = null;
													removeDialog(3);
												}
											}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int primaryColor) {
		// -1 means no swatch color, so the control bar keeps its background; primaryColor is still
		// applied to the widgets.
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColor(primaryColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int menuId = 0;
		MenuInflater inflater = getMenuInflater();
		menuId = R.menu.radio_list_options_menu;
		inflater.inflate(menuId, menu);

		if (shareMenuVisible) {
			MenuItem shareOption = menu.findItem(R.id.share);
			if (shareOption != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar rather than
				// the overflow.
				shareOption.setShowAsAction(2);
				if (shareOption != null) {
					shareOption.setShowAsAction(2);
					shareOption.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			// The item is kept so showRefreshAction can act on it, and a request made before the
			// menu existed is replayed now.
			this.refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				this.showRefreshAction();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
    	// Cancels any running info task and stops the blink so neither touches views after
    	// destruction.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode newMode;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position and playback state are saved before the playlist is rebuilt.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					newMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					newMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				Playlist.PlaybackOrder newOrder = Playlist.PlaybackOrder.SEQUENTIAL;
				setShuffleMode(newOrder, null);
				// Shuffle entries are applied but reported as not handled, so the superclass also
				// sees them.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				newOrder = Playlist.PlaybackOrder.SHUFFLE;
				setShuffleMode(newOrder, null);
				handled = false;
				break;
			case R.id.share:
                // Share text prefers the service's now-playing text, adding the URI for remote
                // tracks. Without a track it falls back to the playlist's current item. If the
                // result is still empty, the app name is used.
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
		}
		return (!handled) ? super.onOptionsItemSelected(item) : true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so the list position and track survive even if the process is
		// killed.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. Case 2 fills five sections and hides each heading, rule and
		// text when its value is empty. Case 3 starts the info task that suits the item.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(text);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Posted so the saved scroll offset is applied after the dialog's
								// layout has measured the text.
								scroll.post(new Runnable() {
												@Override
												public final void run() {
													scroll.scrollTo(0, trackInfoScrollY);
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
				break;
			case 3:
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					// A live stream whose URI differs from lastBadHtml is queried by
					// StreamInfoTask. An equal URI goes straight to the dialog with empty stream
					// info.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							StreamInfoTask.DownloadListener2 listener = new TrackListenerImpl(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						pendingTrackItem = item;
						TrackInfoCallback callback = new TrackInfoCallbackImpl(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset items are opened relative to the playlist folder. Example:
								// folder "tracks" and uri "one.mp3" give "tracks/one.mp3", while a
								// null or empty folder opens "one.mp3" directly.
								String assetName = ((folder != null) && !"".equals(folder)) ? (folder + "/" + uri) : uri;
								AssetFileDescriptor fd = getAssets().openFd(assetName);
								assetTask.execute(new AssetFileDescriptor[]{fd});
							}
							catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						}
						else {
							// remote file
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// No pending item, for example after a cancelled fetch: the empty progress
					// dialog is removed in a posted runnable, after preparation has finished.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Request codes 1, 2 and 3 are the menu groups and map to ringtone types 1, 2 and
				// 4, the same mapping setRingtoneWithPermission uses. The pending request is
				// cleared whatever the answer.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingRequestExtra, 1);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingRequestExtra, 2);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingRequestExtra, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = pendingRequestExtra = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. An EXPANDED status from the manager
		// triggers a new expansion. A SAVED status reloads the file with a one-day limit.
		if (playlistExpandable) {

			AdManager.resume();

			PlaylistStatus loadedPlaylistStatus = Radio149409_PlaylistManager.readStatus(this);
			if (loadedPlaylistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
			else if (loadedPlaylistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(Playlist.MILLSECS_IN_1_DAY);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);

		// The scroll offset is written only while the info dialog is showing; onCreate reads 0
		// when it is absent.
		if (this.pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
    	savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart() {
		super.onStart();
        // Re-read on each start, so a preference change takes effect when the screen returns.
        playbackType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action rather than play, so connecting never starts playback by
		// itself.
		if (! this.serviceBound && ! this.serviceBinding) {
			this.serviceBinding = true;
            Intent t = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            t.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
			bindService(t, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null. onStop unregisters them and sets them back to
		// null, so each start registers exactly one of each.
		if (this.audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149409.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149409.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev535138.app541766.Radio149409.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// If the service is not bound yet, this does nothing; the connection callback repeats it.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, so a save from here does not overlap
		// the manager's own write.
		if (this.playlistExpandable && !Radio149409_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (this.serviceBound) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (this.audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}

        // The view references are dropped so that setTrackTitle and the receivers look them up
        // again, and so that updatePlaybackUi rewrites the title on the next start.
        this.trackTitleView = null;
		this.seekBar = null;
        this.hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
            // The first fully visible row becomes the scroll position, with 0 when none is fully
            // visible. The playback state name and current index are saved with it; commit writes
            // synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int trackNumber = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackNumber);
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent saver = new Intent("com.mivorio.dev535138.app541766.Radio149409.PlaylistManager.action.SAVE", null, this, Radio149409_PlaylistManager.class);
		// Pass the filename only
		saver.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149409_playlist.json");
		// The playlist must be in the manager's static slot before the save intent is delivered,
		// because the intent carries only the file name.
		Radio149409_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saver);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			// The mode is applied to the service and to the shown playlist and saved as a
			// preference. A null message, as the options menu passes, shows no toast.
			audioService.setRepeatMode(mode);
		}
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setRingtoneFromTrack(int position, int ringtoneType) {
		// External storage must be "mounted". After that, live streams are refused, and ringtone
		// type 1 also requires a phone, while notification and alarm sounds do not. The service
		// gets the item, the playlist folder and the type.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else {
			if (playlist == null) {
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
			else {
				AudioItem entry = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (entry == null) {
					Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
				}
				else {
					if (entry.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (hasPhoneService() || (ringtoneType != 1)) {
						Intent intent = null;
						String folder = playlist.folder;
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", entry);
						intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", folder);
						intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void setShuffleMode(Playlist.PlaybackOrder newOrder, String message) {
        // Update the current playlist
        if (playlist != null) {
            // The shown playlist and the service's playlist are both updated, since they may be
            // different objects, and the order is saved as a preference.
            playlist.playbackOrder = newOrder;
        }
        // Update the playlist in the service, if any
        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = newOrder;
        }
        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                editor.commit();
            }
        }
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when no view is found, so the text survives recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void showRefreshAction()
	{
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu replays it.
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.b(this.refreshItem);
			this.refreshProgressPending = false;
		}
		else {
			this.refreshProgressPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.a(this.refreshItem);
		}
		// Any remembered request is dropped too, so a later menu creation does not show stale
		// progress.
		this.refreshProgressPending = false;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		// The request is stored first so onActivityResult can resume it. Confirming opens the
		// system write-settings screen for this package with request code 50. Any other button, or
		// cancelling, clears the pending request.
		this.pendingRequestCode = requestCode;
		this.pendingRequestExtra = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = pendingRequestExtra = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = pendingRequestExtra = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void setRingtoneWithPermission(final int requestCode, final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestExtra = position;

		String[] permissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
		// Without storage permission the runtime request uses the menu group as its request code,
		// after a rationale dialog when Android asks for one, and onRequestPermissionsResult
		// finishes the job. With permission, the group maps to a ringtone type: alarm group 3
		// gives type 4, which ringtoneTypeName reports as the alarm sound.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio149409.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
								break;
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = pendingRequestExtra = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = pendingRequestExtra = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
			return;
		}
		switch (requestCode) {
			case 1:
				setRingtoneFromTrack(pendingRequestExtra, 1);
				break;
			case 2:
				setRingtoneFromTrack(pendingRequestExtra, 2);
				break;
			case 3:
				setRingtoneFromTrack(pendingRequestExtra, 4);
				break;
		}
		pendingRequestCode = pendingRequestExtra = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this))
				.b(message)
				.a(listener)
				.b(listener)
				.a(cancelListener)
				.b()
				.show();
	}

	private String ringtoneTypeName(int type) {
		int resType;
		// Only types 1, 2 and 4 are valid; any other value throws, so callers must keep the
		// menu-group-to-type mapping.
		switch (type) {
			case 1:
				resType = R.string.ringtone;
				break;
			case 4:
				resType = R.string.alarm_sound;
				break;
			case 2:
				resType = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resType);
	}

	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			// One Toast object is reused, so quick repeated toggles replace the text instead of
			// queuing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The task references are cleared at once, and all dialog work is posted to the
		// main-thread handler. Non-empty stream info adds the song title after two line breaks,
		// plus status, listener and bitrate lines. empty() is compared by reference. Artist, album
		// and year are always blanked here, and the scroll offset starts at 0.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								String trackInfo = "";
								if ((info != null) && (info != ShoutcastInfo.empty())) {
									String br = System.getProperty("line.separator");
									trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + br + br + info.getSongTitle()) : item.title;
									trackInfo = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
											getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
											getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
											getString(R.string.metadata_max_listeners, info.maxListeners) + br +
											getString(R.string.metadata_bitrate, info.bitrate);
								}
								else {
									trackInfoTitle = item.title;
								}
								trackInfoShoutcast = trackInfo;
								trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
								isNewHtml(item.uri);
							}
			});
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while playing this screen's playlist. Exactly one of the two buttons
		// is visible at a time.
		boolean showPause = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void updatePlaybackUi() {
		// Does nothing unless the bound service plays this playlist. The title is rewritten only
		// after trackTitleView was cleared, as by playTrack or onStop. Polling starts only while
		// playing; with no track, the time shows "0:00".
		if ((audioService != null) && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String timeText;
				if (position != -1) {
					timeText = TimeFormatter.format(position);
				}
				else {
					timeText = "0:00";
				}
				setTimeText(timeText);
				if (audioService.isPlaying() && (timeCurrentView != null)) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

}
