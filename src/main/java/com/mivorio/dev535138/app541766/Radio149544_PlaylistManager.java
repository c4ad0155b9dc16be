/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Progress is kept as a PlaylistStatus that updateStatus writes both to a
 * volatile field and to private shared preferences under "STATUS", so activities can poll it
 * through readStatus and the is* checks. LOAD reads a file through a PlaylistLoader, rejects it
 * when older than the max age, stores it as the static current playlist and notifies AudioService.
 * EXPAND builds a new playlist from the current one plus four string-array resources, replaces the
 * current playlist, and can then save it. CANCEL is acted on in onStartCommand, which runs on the
 * main thread, by setting flags and loader or expander state that the worker checks after each
 * step.
 */
package com.mivorio.dev535138.app541766;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio149544_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev535138.app541766.Radio149544.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev535138.app541766.Radio149544.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev535138.app541766.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy change these objects' state on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives each service instance (an IntentService stops once its
	 * queue is empty) and stays reachable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only ever set to true, so once a cancel arrives, every later LOAD or EXPAND handled by this
	 * same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast read this field, so updateStatus must run before
	 * either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio149544_PlaylistManager() {
		super("Radio149544_PlaylistManager");
	}

	public static String getActionPrefix() {
		return Radio149544_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * Creates an intent that loads the given playlist file with the age check
	 * disabled.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio149544_PlaylistManager.ACTION_LOAD, null, context,
				Radio149544_PlaylistManager.class);
		intent.putExtra(Radio149544_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check; an intent without this extra gets 86400000 ms
		// (one day) in onHandleIntent instead.
		intent.putExtra(Radio149544_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. A cancel at open leaves
	 * the status unchanged (still LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Attempt to load the playlist, checking its age
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				Playlist playlist;
				// The clock is read before the load, so age is measured from when loading started;
				// a file timestamp later than that gives a negative age.
				long nowMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: with a max age of 86400000 and a timestamp 90000000 ms before
				// nowMillis, the age exceeds the max and the result is STALE; a negative age is
				// also STALE.
				long playlistAgeMilliSecs = nowMillis - this.loader.timestamp;
				// a max age of 0 disables the check
				if (maxAgeMilliSecs > 0) {
					if ((playlistAgeMilliSecs < 0) || (playlistAgeMilliSecs > maxAgeMilliSecs)) {
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = this.loader.createPlaylist(this);
				// FRESH is persisted before AudioService hears of the playlist, so anything it
				// triggers sees the final status.
				updateStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it has to be caught first to be
				// reported as NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	// reads the last status stored in the shared preferences
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				Radio149544_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		// updateStatus stores name(), which valueOf maps back; with no stored key the result is
		// UNKNOWN.
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			returnedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return returnedStatus;
	}

	// playlist accessors
	static Playlist getCurrentPlaylist() {
		return Radio149544_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio149544_PlaylistManager.currentPlaylist = playlist;
	}

	// status checkers
	static boolean isLoading(ContextWrapper activity) {
		// EXPANDING counts here and also in isSaving, so during an expansion both checks return
		// true.
		PlaylistStatus status = Radio149544_PlaylistManager.readStatus(activity);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper activity) {
		PlaylistStatus status = Radio149544_PlaylistManager.readStatus(activity);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper activity) {
		PlaylistStatus status = Radio149544_PlaylistManager.readStatus(activity);
		return (status == PlaylistStatus.EXPANDING);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist (for example SAVE before any load) or a null or empty name ends as
		// ERROR_SAVING plus an error broadcast carrying the given name.
		if (playlist == null || filename == null || "".equals(filename)) {
			// something went wrong
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Storing the saving loader in the field lets a cancel in onStartCommand set its state
		// while the write runs.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Radio149544_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Radio149544_PlaylistManager.EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// something went wrong
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below goes through this manager, so it must exist before onHandleIntent
		// runs; onCreate comes first.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// This reads the in-memory status of this instance, not the persisted value.
		if (this.status != PlaylistStatus.SAVING) {
			// stop a load that is still running, unless a save is in progress
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// stop an expansion that is still running
		if (expander != null) {
			// Only a pending or running expansion is cancelled; a finished one is left as it is.
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// Cancel any processing in progress
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker is still busy with an earlier intent; super then still queues the CANCEL intent,
		// which onHandleIntent ignores.
		if (intent != null) {
			String action = intent.getAction();
			if (Radio149544_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Called on a worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Radio149544_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the name is checked, so isLoading reports true from
				// the very start of the request.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(Radio149544_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						Radio149544_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist returnedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// The cancel check comes after loadPlaylist, so a playlist that finished loading
				// is not made current; an expander left by an earlier EXPAND in this instance also
				// counts.
				if (this.cancelled
						|| ((this.loader != null) && (this.loader.isCancelled()))
						|| ((this.expander != null) && (this.expander.isCancelled()))) {
					// a cancel request was received
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (returnedPlaylist != null) {
					if (returnedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(Radio149544_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before sending, so a receiver calling
						// getCurrentPlaylist sees the new one.
						Radio149544_PlaylistManager.currentPlaylist = returnedPlaylist;
						broadcastIntent.putExtra(Radio149544_PlaylistManager.EXTRA_FILENAME,
								filename);
						broadcastIntent.putExtra(
								Radio149544_PlaylistManager.EXTRA_PLAYLIST_ID,
								returnedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(Radio149544_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(Radio149544_PlaylistManager.EXTRA_STATUS,
							status.name());
					broadcastIntent.putExtra(Radio149544_PlaylistManager.EXTRA_FILENAME,
							filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (Radio149544_PlaylistManager.ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Expansion works only from a playlist already made current by a load or an
				// earlier expansion.
				Playlist basePlaylist = Radio149544_PlaylistManager.currentPlaylist;
				if (basePlaylist == null) {
					// nothing to expand
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = basePlaylist.id;

				// read in the extras
				int filesResId = intent.getIntExtra(
						Radio149544_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						Radio149544_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						Radio149544_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						Radio149544_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent
						.getStringExtra(Radio149544_PlaylistManager.EXTRA_FILENAME);
				// A null name passes the empty check, so null with the flag set still reaches
				// savePlaylist, which rejects it as ERROR_SAVING.
				final boolean saveAfterExpand = (!"".equals(filename))
						&& intent.getBooleanExtra(
								Radio149544_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				// Covers a cancel that arrived before this intent was handled; nothing is built
				// and the base playlist stays current.
				if (this.cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else {
					if (basePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander starts from the base id and title; the other base
							// properties are copied below, with folder becoming path.
							this.expander = new Playlist.PlaylistExpander(basePlaylist.id,
									basePlaylist.title);
							if (this.expander != null) {
								String[] filesRaw = resources.getStringArray(filesResId);
								String[] titlesRaw = resources.getStringArray(titlesResId);
								String[] descriptionsRaw = resources
										.getStringArray(descriptionsResId);
								String[] trackTypesRaw = resources
										.getStringArray(trackTypesResId);

								// copy the extra properties from the base playlist
								this.expander.description = basePlaylist.description;
								this.expander.imageUrl = basePlaylist.imageUrl;
								this.expander.author = basePlaylist.author;
								this.expander.path = basePlaylist.folder;
								this.expander.link = basePlaylist.link;
								// now do the expansion and retrieve the result
								expandedPlaylist = this.expander.addTracks(filesRaw, titlesRaw,
										descriptionsRaw, trackTypesRaw).build();
							}
						}
					}
				}

				// Checked after build, so a cancel during addTracks discards the result and the
				// base playlist stays current.
				if ((this.expander != null) && (this.expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}

				if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(Radio149544_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// replace current playlist with expanded one
						Radio149544_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
								Radio149544_PlaylistManager.EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						// save the expanded playlist
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (Radio149544_PlaylistManager.ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra(Radio149544_PlaylistManager.EXTRA_FILENAME);

				// After an EXPAND, this saves the expanded playlist, since that replaced the
				// current one.
				savePlaylist(Radio149544_PlaylistManager.currentPlaylist, filename);
			} else if (Radio149544_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private void updateStatus(PlaylistStatus newStatus) {
		// The field is set first so broadcastError sees the new value; commit() writes
		// synchronously, so readStatus elsewhere sees it once this returns.
		this.status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(
				Radio149544_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString("STATUS", newStatus.name());
				preferenceEditor.commit();
			}
		}
	}

	// broadcast any errors to any activity that is listening
	private void broadcastError(String filename, String playlistId) {
		// Filename and playlist id are added only when non-null, so receivers must allow for
		// either extra being absent.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio149544_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(Radio149544_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent
					.putExtra(Radio149544_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Radio149544_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
