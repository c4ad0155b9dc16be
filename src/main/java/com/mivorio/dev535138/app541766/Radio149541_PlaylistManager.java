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
 *
 * This service manages the loading and expanding and saving of playlists.
 *
 */
public class Radio149541_PlaylistManager extends IntentService {

	/**
	 * Senders and receivers depend on these strings. EXTRA_PREFIX differs from ACTION_PREFIX, so
	 * each key must be built from its own prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev535138.app541766.Radio149541.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev535138.app541766.PlaylistManager.";
	/**
	 * Preferences file that holds the stored status. Renaming it loses the last stored value.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev535138.app541766.Radio149541.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String STATUS = "STATUS";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance while the process lives. Loading and expanding
	 * replace it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio149541_PlaylistManager() {
		super("Radio149541_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit() writes synchronously, so readStatus called from another component sees the new
		// status once this returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, s.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A blocking call that returns the last status stored by the playlist
	 * manager.
	 * 
	 * @param context Calling Context or Activity
	 * @return the stored status, or UNKNOWN if none has been stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			s = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return s;
	}

	/**
	 * A blocking call that returns a flag indicating whether
	 * the playlist is in the process of being loaded or expanded.
	 * 
	 * @param context Calling Context or Activity
	 * @return returns true if we are (still) loading or expanding, false otherwise 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A blocking call that returns a flag indicating whether 
	 * the playlist is in the process of being expanded.
	 * 
	 * @param context Calling Context or Activity
	 * @return returns true if we are (still) expanding, false otherwise 
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}

	/**
	 * A blocking call that returns a flag indicating whether
	 * the playlist is in the process of being saved or expanded.
	 *
	 * @param context Calling Context or Activity
	 * @return returns true if we are (still) saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Creates an intent that asks this service to load the given playlist file.
	 *
	 * @param context called from Activity or similar class
	 * @param filename file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio149541_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No age limit for the loaded playlist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the given filename.
	 * 
	 * @param filename the filename of the playlist to be retrieved
	 * @param maxAgeMillisecs the maximum age allowed for this file to be considered
	 * valid (yet)
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled, the status is not changed here, so it stays LOADING
				// and null is returned. If it failed, the status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A negative age, meaning a timestamp after the start time, also counts as
					// stale. Example: with a limit of 86,400,000 ms, a file written 25 hours ago
					// is 90,000,000 ms old, so the status becomes STALE and null is returned.
					long fileAge = startTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
    }

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Saves the given playlist to the specified filename.
	 * 
	 * @param playlist playlist to save
	 * @param filename filename to save playlist to
	 */
    private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input falls through to ERROR_SAVING without touching any file.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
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
				broadcastManager.sendBroadcast(intent);
				// Returning here limits the error status and broadcast below to invalid input and
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	/**
	 * Expands the given playlist.
	 */
    private Playlist expandPlaylist(Playlist initialPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		Resources resources = getResources();
		if (initialPlaylist != null && resources != null) {
			expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
			if (expander != null) {
				// Each id must name a string-array resource. Missing extras default to 0, for
				// which getStringArray throws Resources.NotFoundException, and this is not caught
				// here.
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				// The constructor takes only id and name, so the remaining header fields are
				// copied over here.
				expander.description = initialPlaylist.description;
				expander.imageUrl = initialPlaylist.imageUrl;
				expander.author = initialPlaylist.author;
				expander.link = initialPlaylist.link;
				expander.path = initialPlaylist.folder;
				expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}

		return expandedPlaylist;
    }

	/* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
    	super.onCreate();

		// Every broadcast goes through this manager, so only receivers in this app's process get
		// them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Stop any loading, unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
			// Saving also uses the loader field, so it is not cancelled while SAVING, which lets
			// the save finish.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
        }

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

    	super.onDestroy();
    }

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because IntentService passes intents to
		// onHandleIntent one at a time. Handled there, it would wait behind the running load or
		// expansion.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// super.onStartCommand still queues this intent, and onHandleIntent does nothing for
			// ACTION_CANCEL.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * {@inheritDoc}
     *   NOTE: onHandleIntent is always called on its own worker thread
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24 * 60 * 60 * 1000));
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeInMilliseconds);
					// Once set, cancelled stays true for the life of this service instance, so
					// every later load it handles is reported as cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers that call
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, fileName);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else {
							// Let broadcast receivers know that a load failed.
							Intent failedIntent = new Intent();
							failedIntent.setAction(BROADCAST_NOT_LOADED);
							failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Gives the reason for the null playlist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							failedIntent.putExtra(EXTRA_STATUS, status.name());
							failedIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(failedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					// No filename was given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					if (playlist.id != null)
						playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off whatever the flag says. A null filename
					// is passed on, and savePlaylist rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// expandPlaylist is skipped, so expandedPlaylist stays null.
						broadcastError(null, playlist.id);
						return;
					}
					else {
						expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting so receivers and a later
								// ACTION_SAVE use the expanded playlist.
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding) {
								// Runs on this worker thread after the broadcast, so the status
								// goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, saveFilename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// The status reads SAVING even when savePlaylist then rejects a null playlist or
				// filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
}
