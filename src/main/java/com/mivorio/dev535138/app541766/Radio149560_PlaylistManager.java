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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio149560_PlaylistManager extends IntentService {
	/**
	 * Extras use a different prefix from the actions: this one has no ".Radio149560" segment.
	 */
	private static final String g_strExtraPrefix = "com.mivorio.dev535138.app541766.PlaylistManager.extra.";
	/**
	 * The action prefix without its trailing dot, so the prefs file is named
	 * "...Radio149560.PlaylistManager".
	 */
	private static final String g_strSharedPrefsName = getActionPrefix().substring(0, getActionPrefix().length() - 1);

	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL_LOADING_PLAYLIST = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = g_strExtraPrefix + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = g_strExtraPrefix + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = g_strExtraPrefix + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = g_strExtraPrefix + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = g_strExtraPrefix + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = g_strExtraPrefix + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = g_strExtraPrefix + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = g_strExtraPrefix + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = g_strExtraPrefix + "STATUS";

	/**
	 * Process-wide and written only from the worker thread via setCurrentPlaylist; readers
	 * elsewhere see the last loaded or expanded playlist, or null.
	 */
	private static Playlist sharedPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread in onHandleIntent and read or changed on the
	 * main thread in onStartCommand and onDestroy, so they are volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	public Radio149560_PlaylistManager() {
		super(Radio149560_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent that asks this service to perform ACTION_LOAD_PLAYLIST
	 * with the given filename.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String strFilename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio149560_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, strFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0==always reload

		return intent;
	}

	/**
	 * Load the specified playlist from the given filename. If set, will fail if
	 * file has not been modified in the last maxAgeMilliseconds.
	 */
	private Playlist loadPlaylist(String strFilename, long maxAgeMilliseconds) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// check last modified time of file
				long now = System.currentTimeMillis();
				loader.load(this, strFilename);

				// if loader is cancelled, then don't even try to use result
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				// A file with a future timestamp gives a negative age and is treated as stale
				// unless the limit is disabled.
				long age = now - loader.timestamp;
				// A limit of 0 or less accepts any age. For example, with a 24 hour limit
				// (86400000) a file 90000000 ms old is STALE.
				if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
					// within age limit, load it
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The playlist is handed to AudioService before the caller stores it as the
					// shared playlist.
					AudioService.onPlaylistLoaded(result);
				} else {
					// too old, don't load it
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Return the saved playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(g_strSharedPrefsName, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored text must be an exact PlaylistStatus name; valueOf throws on anything
			// else.
			result = PlaylistStatus.valueOf(strStatus);
		}

		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev535138.app541766.Radio149560.PlaylistManager.";
	}

	/**
	 * Set the shared playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save clone, so it is left alone to let the
		// write finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // hard cancel!
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Save the playlist to the given filename.
	 */
	private void savePlaylist(Playlist playlist, String strFilename) {
		// save the playlist, if valid pointer and parameters
		if ((playlist != null) && (strFilename != null) && !"".equals(strFilename)) {
			// onHandleIntent already sets SAVING for a save request; it is set here as well for
			// the save that follows an expansion.
			setStatus(PlaylistStatus.SAVING);

			// create loader to 'clone' the shared playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				// don't check the cancelled flag, since we are in SAVING mode!
				loader.save(this, strFilename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, strFilename);

				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(strFilename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(strFilename, null);
		}
	}

	/**
	 * Every status change is mirrored to shared prefs so readStatus and the isLoading, isExpanding
	 * and isSaving checks can see it from any component.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// also, save to shared prefs
		SharedPreferences prefs = getSharedPreferences(g_strSharedPrefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				// commit() writes synchronously, so the status is on disk before any broadcast
				// that follows.
				ed.commit();
			}
		}
	}

	private void broadcastError(String strFilename, String strPlaylistId) {
		// Rebroadcast error state
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must set the error status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (strFilename != null) {
			intent.putExtra(EXTRA_FILENAME, strFilename);
		}
		if (strPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, strPlaylistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Return the shared playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * @return Load of current playlist is in expansion phase
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return Load of current playlist is in loading or expansion phase
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return Current playlist is in saving or expansion phase
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as saving because an expansion may end in a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// load the playlist from text file
				final String strFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
				// always passes 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((strFilename != null) && !"".equals(strFilename)) {
					Playlist newList = loadPlaylist(strFilename, maxAge);

					// if cancelling out, don't save to shared playlist nor
					// broadcast
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(strFilename, null);
					} else if (newList != null) {
						// if we actually have a new playlist, then pull in any
						// changes
						if (newList != null) {
							// replace playlist
							Intent intent2 = new Intent();
							intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast so receivers
							// read the new list.
							setCurrentPlaylist(newList); // change globally

							// rebroadcast loaded playlist
							intent2.putExtra(EXTRA_FILENAME, strFilename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, newList.id);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						// Rebroadcast error state
						Intent intent2 = new Intent();
						intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is FRESH-less: STALE, NOT_FOUND or ERROR_LOADING, as left by
						// loadPlaylist.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, strFilename);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(strFilename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// start with the playlist already in memory and convert it
				Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist != null) {
					Playlist newPlaylist = null;
					String strPlaylistId = oldPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String strFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this test; savePlaylist then reports ERROR_SAVING.
					final boolean bSaveAfterExpanding = !"".equals(strFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] strings = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);

								// copy metadata fields from existing playlist
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.author = oldPlaylist.author;
								expander.link = oldPlaylist.link;
								expander.path = oldPlaylist.folder;

								// overwrite existing items
								newPlaylist = expander.addTracks(strings, titles, descriptions, types).build();
							}
						}
					}

					// expander may still hold an object from an earlier request if this request
					// did not create one.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, strPlaylistId);
					} else if (newPlaylist != null) {
						// replace playlist
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the new playlist before it becomes the shared one.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// replace playlist
							Intent intent2 = new Intent();
							intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist); // change globally

							// rebroadcast expanded playlist
							intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}

						// if required, automatically save again
						if (bSaveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, strFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, strPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// get the currently loaded playlist
				// save it to the given playlist file
				final String strFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), strFilename);
			} else if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
				// IntentService runs onHandleIntent one intent at a time on its worker thread, so
				// a cancel must be seen here on the main thread to reach a job already running.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // hard cancel
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels again and drops queued
				// requests.
				stopSelf(); // kill outstanding jobs
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
