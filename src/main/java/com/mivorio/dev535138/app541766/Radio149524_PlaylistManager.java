/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each step records a PlaylistStatus in a volatile field and in SharedPreferences under
 * "STATUS", which other components read through getStatus and the is... helpers. Results go out as
 * local broadcasts: loaded, not loaded, expanded, saved, or an error carrying the status name and
 * a file name or playlist id. The static current playlist links the actions: load sets it, expand
 * reads and replaces it, and save writes it, so expand and save need a prior load or
 * setCurrentPlaylist. onStartCommand handles a cancel by flagging the running loader and expander.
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

public class Radio149524_PlaylistManager extends IntentService {
	/**
	 * The trailing dot lets actions and broadcasts append their suffix. The preferences file name
	 * is this prefix with that last character dropped.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev535138.app541766.Radio149524.PlaylistManager.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It applies when a load intent carries no
	 * max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; the IntentService stops once its queue is
	 * empty, but the playlist stays for later expand and save intents.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the persisted value; the error and not-loaded broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Falls back to UNKNOWN when no status was stored. The stored string always comes from
	 * setStatus via name(), so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This name must match the one setStatus writes to.
		final SharedPreferences prefs = wrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	
	static boolean isExpanding(final ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a load from this intent is never
	 * reported as STALE.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio149524_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Lets other code seed the playlist that expand and save work on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Radio149524_PlaylistManager() {
		super("Radio149524_PlaylistManager");
	}
	
	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an I/O error. A cancel
	 * without an exception leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeInMilliseconds) {
		Playlist playlist = null;
		
		// Load the new playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when this request started.
				final long sequence = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = sequence - loader.timestamp;
					
					// See if the data is too old.
					if (maxAgeInMilliseconds <= 0 || age >= 0 && age <= maxAgeInMilliseconds) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel a load that is still running unless we're saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Get the playlist file name
				String fileName;
				
				// Persisted first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 here. An intent without the extra gets the one-day
				// default.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeInMilliseconds);
					
					// See if loading or expanding was cancelled
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					
					// See if we got a playlist
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast;
							
							// Broadcast a message that we loaded the playlist
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast, so receivers that call getCurrentPlaylist
							// see the new playlist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast;
						
						// Broadcast a message that we couldn't load the playlist
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist recorded (STALE, NOT_FOUND or
						// ERROR_LOADING) so receivers know why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Reached on a null or empty file name; no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the playlist
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand has nothing to work on unless a load or setCurrentPlaylist ran first.
				final Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = originalPlaylist;
				final String originalPlaylistId = originalPlaylist.id;
				// Missing ids default to 0, and getStringArray throws Resources.NotFoundException
				// for id 0, so callers must supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test. If saving was requested, savePlaylist then
				// reports ERROR_SAVING.
				boolean save = !"".equals(fileName);
				save = save && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// A cancel received before expansion starts reports the original playlist id.
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (playlist != null) {
					// Expand its track list
					final Resources res = getResources();
					if (res != null) {
						String[] fileNames, titles, descriptions, trackTypes;
						// The expander copies the original's metadata. build() then returns a new
						// playlist holding the tracks from the four resource arrays.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							fileNames = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.link = playlist.link;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.path = playlist.folder;
							playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				
				// A cancel that arrives during addTracks or build is reported here rather than as
				// an expansion error.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist; the current playlist is
					// replaced afterwards.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent broadcast;
						
						// Broadcast a message that we expanded the playlist
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the original before receivers are told.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the playlist
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so a cancel reaches the
		// running work at once instead of waiting in the queue behind it. super still queues the
		// cancel intent, and onHandleIntent then does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping leads to onDestroy, which also cancels a loader or expander that is still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Rejects a null playlist or a null or empty name before touching the file.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// Save the playlist
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field, so a cancel in onStartCommand can flag it. onDestroy
		// leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast a message that we saved the playlist
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcast);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so getStatus sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name. The file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
