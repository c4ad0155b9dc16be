/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus that
 * setStatus also writes to private shared preferences, so the static isLoading, isExpanding and
 * isSaving helpers can query it from any ContextWrapper. A successful load stores its result in
 * the static currentPlaylist; expand reads and replaces that playlist, and save writes it to a
 * file. Cancel intents are caught in onStartCommand on the main thread, which flags the active
 * loader and expander so the worker sees the cancellation between steps.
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

public class Radio149529_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast strings start with the prefix returned by getActionPrefix; the extra
	 * keys use a different prefix without Radio149529.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_LOADED = "com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_EXPANDED = "com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_SAVED = "com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = "com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";

	private static final String PREFERENCES_NAME = "com.mivorio.dev535138.app541766.Radio149529.PlaylistManager";

	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by onStartCommand for a cancel intent; onHandleIntent checks it after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Replaced for each load or save so onStartCommand and onDestroy, on the main thread, can mark
	 * the running operation cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	public Radio149529_PlaylistManager() {
		super("Radio149529_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra gets the 86400000 ms (24 hour) default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio149529_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or I/O error. For the cancelled
	 * case the status is left unchanged, so it stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the file age is measured from when the
				// request began rather than from when reading finished.
				long current = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// With maxAge 86400000 and a timestamp 90000000 ms older than current, fileAge
				// exceeds maxAge and the result is STALE; a timestamp in the future, giving a
				// negative age, is rejected the same way.
				long fileAge = current - loader.timestamp;
				// If file exists and is valid but stale and we must reject
				// stale files
				if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified on the worker thread before onHandleIntent publishes
				// currentPlaylist and the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and
				// onHandleIntent passes that status on in the not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when no value has been stored
	 * yet; valueOf throws IllegalArgumentException if the stored text is not an enum constant
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev535138.app541766.Radio149529.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a successful save returns early after the saved
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand and onDestroy see the loader doing the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory field changes first; commit writes synchronously, so once this returns
	 * readStatus in another component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so each caller sets the status first; filename and playlist
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well as saving, since an expansion builds a new playlist and
	 * can end in savePlaylist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, so every broadcast sent from the worker thread
		// finds it set.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't interrupt a save operation
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader check above, the expander is cancelled regardless of status, as long
		// as it is pending or running.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the extras are read, so isLoading reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// A cancel seen by any of these three flags wins over the load result: even a
					// loaded playlist then ends as CANCELLED_LOADING with an error broadcast.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast so receivers calling
								// getCurrentPlaylist already see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename fails without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static field once so the rest of the expansion works on one playlist
				// even if it is replaced meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					// Callers must supply all four array ids; an absent extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces saving off; a null filename keeps the extra's
					// value, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = ("").equals(filename) ? false : intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist == null) {
						// error
					} else {
						Resources resources = getResources();
						if (resources == null) {
							// error
						} else {
							// The new expander starts from the old playlist's id and title and
							// copies its description, image, author, link and folder before the
							// tracks from the four resource arrays are added.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.author = oldPlaylist.author;
								expander.link = oldPlaylist.link;
								expander.path = oldPlaylist.folder;
								Playlist.PlaylistExpander newExpander = expander.addTracks(files, titles, descriptions, trackTypes);
								playlist = newExpander.build();
							} else {
								// error
							}
						}
					}
					// Cancellation is checked before the result, so a cancel during building
					// reports CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the new playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers reading
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving after the expanded broadcast moves the persisted status on to
						// SAVING and then SAVED or ERROR_SAVING, so EXPANDED does not remain the
						// final status.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well because savePlaylist only sets SAVING when its inputs are
				// valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the loader and expander
	 * while the worker is still busy. The cancel intent is still passed to super and queued, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
