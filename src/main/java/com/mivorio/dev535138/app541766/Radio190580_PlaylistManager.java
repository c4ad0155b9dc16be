/*
 * Runs playlist work on a background queue. A load reads a playlist file, rejects it when it is
 * older than a maximum age, and publishes it. An expand builds a larger playlist from string-array
 * resources on top of the current one, and a save writes a playlist to a file. Each outcome goes
 * out as a local broadcast, and every status change is also written to private shared preferences
 * so other components can poll it through the static helpers. Cancel requests act on volatile
 * fields that the worker thread checks after each step.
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

public class Radio190580_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name starts with the constant prefix from getActionPrefix, which
	 * is static, so static initialisation can call it before any instance exists.
	 */
	public static final String ACTION_LOAD = Radio190580_PlaylistManager.getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = Radio190580_PlaylistManager.getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = Radio190580_PlaylistManager.getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = Radio190580_PlaylistManager.getActionPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = Radio190580_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = Radio190580_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = Radio190580_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio190580_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = Radio190580_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Name of the private shared-preferences file that holds the last status under the key
	 * PREFS_STATUS, read back by readStatus.
	 */
	private static final String PLAYLIST_MANAGER = "com.mivorio.dev535138.app541766.Radio190580.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
		
	/**
	 * Returns the loaded playlist, or null when it is stale, missing, failed or cancelled, with
	 * the reason recorded in status. The age test runs only when maxAgeMillis is positive. With
	 * one day (86400000) and a file saved 90000000 ms before now, age exceeds the limit and STALE
	 * is set. A timestamp later than now gives a negative age and is also STALE. A cancelled load
	 * sets no status here, so onHandleIntent reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the volatile field so onStartCommand and onDestroy can mark it cancelled from
		// another thread while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file is not counted
				// in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, but currentPlaylist is only set
						// later, in handlePlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Static, so the playlist outlives this service instance and is reachable through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it within an instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio190580_PlaylistManager() {
		super("Radio190580_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand still running on the worker thread. The queued cancel intent then does nothing in
		// onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent,flags,startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so a save under way is not marked cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,maxAgeMillis);
					// Cancellation wins over any result: even a successfully loaded playlist is
					// dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else {
						if (playlist != null) {
							handlePlaylistLoaded(filename,playlist);
						} else {
							// Reached for stale, missing or failed loads; EXTRA_STATUS carries the
							// name set in loadPlaylist, such as STALE or NOT_FOUND.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so a later change to the static field does not alter the playlist
				// being expanded.
				final Playlist fromPlaylist = currentPlaylist;
				Playlist toPlaylist = null;
				if (fromPlaylist != null) {
					String expandFrom = fromPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, but savePlaylist then rejects
					// it and reports ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,fromPlaylist.id);
						return;
					} else if (fromPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id, title and
							// metadata, then appends the tracks read from the four resource
							// arrays.
							expander = new Playlist.PlaylistExpander(fromPlaylist.id,fromPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = fromPlaylist.title;
								expander.author = fromPlaylist.author;
								expander.description = fromPlaylist.description;
								expander.imageUrl = fromPlaylist.imageUrl;
								expander.path = fromPlaylist.folder;
								toPlaylist = expander.addTracks(files,titles,descriptions,trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a built playlist is discarded
					// if the expander was cancelled meanwhile.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,expandFrom);
					} else if (toPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before
						// handlePlaylistExpanded replaces currentPlaylist.
						AudioService.onPlaylistExpanded(toPlaylist);
						handlePlaylistExpanded(toPlaylist);
						if (save) savePlaylist(toPlaylist, filename);						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,expandFrom);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Sets currentPlaylist before sending, so receivers of BROADCAST_PLAYLIST_LOADED can read it
	 * through getCurrentPlaylist.
	 */
	private void handlePlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Writes the playlist through a loader that wraps it, kept in the field while status is SAVING
	 * so onDestroy leaves it alone. A null playlist, a null or empty filename, or an IOException
	 * all end in ERROR_SAVING and an error broadcast. Success returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	private void handlePlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			// This literal is the same key as EXTRA_PLAYLIST_ID.
			broadcast.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Keeps the in-memory status for broadcasts and persists it synchronously with commit, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the status first; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev535138.app541766.Radio190580.PlaylistManager.";
	}
	
	/**
	 * Load intent with a maximum age of 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filepath) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Radio190580_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filepath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER,Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
}
