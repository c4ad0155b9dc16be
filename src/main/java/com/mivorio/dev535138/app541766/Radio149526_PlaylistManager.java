/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in
 * the volatile status field and in private SharedPreferences under "STATUS", so the static helpers
 * can answer questions about progress from any context without binding to the service. A load
 * reads a file through a Playlist.PlaylistLoader, rejects it if it is too old, and stores the
 * result in the static currentPlaylist. An expansion builds a new playlist from currentPlaylist
 * plus four string-array resources and can then save it. Expand and save work on currentPlaylist,
 * so a successful load or setCurrentPlaylist must come first. Cancel requests are handled in
 * onStartCommand on the main thread, and the worker checks for them between steps.
 */
package com.mivorio.dev535138.app541766;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the current playlist in the background
 * and broadcasts the outcome of each task.
 */
public class Radio149526_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts are built from this prefix, but the extra keys below spell out their
	 * own literal prefix, so getPrefix does not describe them.
	 */
	public static final String PREFIX = "com.mivorio.dev535138.app541766.Radio149526.PlaylistManager.";

	// actions
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	/**
	 * Handled in onStartCommand as soon as it arrives rather than waiting in the worker queue.
	 */
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";

	// broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// extras
	public static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns off the age check; onHandleIntent uses one day when the extra is
	 * absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Only takes effect when EXTRA_FILENAME is not an empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static String getPrefix() {
		return PREFIX;
	}

	// state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and polled by the worker before and after each
     * load or expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds whichever loader the latest load or save created, so that cancel and onDestroy can
     * mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    // data
    private static Playlist currentPlaylist;
	
	/**
	 * Creates an intent to start this service with ACTION_LOAD
	 *
	 * @see #ACTION_LOAD
	 * @param context the context from which we are calling
	 * @param filename the filename to load
	 * @return the intent to start the service
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio149526_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the age check, so a load started with this intent never ends as
		// STALE.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public Radio149526_PlaylistManager() {
		super("Radio149526_PlaylistManager");
	}
	
    /**
     * Load tracks from specified playlist file
     * @param filename the playlist file to load
     * @param maxAge the maximum age in milliseconds, or 0 for any age
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist tracks = null;
		loader = new Playlist.PlaylistLoader();
		
		// open the playlist file and read it unless it is too old
		if (loader != null) {
			try {
				// The start time is taken before reading so that age is measured against the
				// moment the load began.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader returns null without changing the status, which stays
				// LOADING; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, a loader timestamp 1,800,000 ms before start gives an age of
					// 1,800,000 ms: it passes with the one-day default of 86,400,000 but is STALE
					// with a maxAge of 1,000,000. A timestamp later than start gives a negative
					// age, which is also STALE.
					long age = start - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					
					tracks = loader.createPlaylist(this);
					// FRESH is persisted before AudioService is notified, so anything it triggers
					// that reads the status sees the finished load.
					updateStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(tracks);
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return tracks;
	}

	/**
	 * Reads the persisted status, so any component with a context can check progress. It returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}
	
	/**
	 * Sets the {@link Playlist} that will be returned by the
	 * {@link #getCurrentPlaylist()} method.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. On success it
	 * broadcasts BROADCAST_PLAYLIST_SAVED with the filename and returns early, so the error path
	 * below runs only on bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist, so a cancel request
			// during the save reaches this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    /**
     * commit() writes synchronously, so the new status is stored before the next step runs and
     * before readStatus is called elsewhere.
     */
    private void updateStatus(PlaylistStatus status) {
    	this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager", MODE_PRIVATE);
    	if (preferences != null) {
    		final SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Sends the current status name, so callers set the failure status first. A null filename or
     * id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcaster.sendBroadcast(intent);
    }
    
    /**
     * 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Uses the persisted value, so it reports work being done by the service's worker thread.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus current = readStatus(contextWrapper);
    	return current == PlaylistStatus.LOADING ||
    			current == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus current = readStatus(contextWrapper);
    	return current == PlaylistStatus.SAVING ||
    			current == PlaylistStatus.EXPANDING; 
    }
    
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so that every onHandleIntent call has a broadcaster ready.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// make sure either a current load is stopped
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// or expansion is stopped
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}			
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is the default only when the extra is missing; createLoadIntent always
				// supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist tracks = loadPlaylist(filename, maxAge);
					// Any cancellation overrides the result. Even a playlist that loaded fine is
					// then reported as CANCELLED_LOADING instead of being broadcast.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (tracks != null) {
							// broadcast that it is done
							if (tracks != null) {
						    	Intent doneIntent = new Intent();
						    	doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    	doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	// currentPlaylist is assigned before the broadcast, so receivers
						    	// that call getCurrentPlaylist get the new tracks.
						    	currentPlaylist = tracks;
						    	doneIntent.putExtra(EXTRA_FILENAME, filename);
						    	doneIntent.putExtra(EXTRA_PLAYLIST_ID, tracks.id);
						    	broadcaster.sendBroadcast(doneIntent);
							}
						} else {
					    	Intent doneIntent = new Intent();
					    	doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    	doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
					    	doneIntent.putExtra(EXTRA_STATUS, status.name());
					    	doneIntent.putExtra(EXTRA_FILENAME, filename);
					    	broadcaster.sendBroadcast(doneIntent);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached when the filename extra is missing or empty; no load is attempted.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the static current playlist, not from anything carried in
				// the intent.
				playlist = currentPlaylist;
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist != null ? playlist.id : null;
				Playlist expandedPlaylist = null;
				// All four ids must be supplied. A missing one stays 0, which is not a valid
				// resource id, so getStringArray throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null one does not; in that case
				// savePlaylist rejects it and reports ERROR_SAVING after the expansion succeeds.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
				    	// Stored in the field so that a cancel arriving while tracks are added and
				    	// built can reach this expander.
				    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				    	if (expander != null) {
					    	final String[] files = resources.getStringArray(filesResId);
					    	final String[] titles = resources.getStringArray(titlesResId);
					    	final String[] descriptions = resources.getStringArray(descriptionsResId);
					    	final String[] trackTypes = resources.getStringArray(trackTypesResId);
				    		// Copies the source playlist's metadata so the expanded playlist keeps
				    		// its title, author, description, image and folder.
				    		expander.title = playlist.title;
				    		expander.author = playlist.author;
				    		expander.description = playlist.description;
				    		expander.imageUrl = playlist.imageUrl;
				    		expander.path = playlist.folder;
				    		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				    	}
					}
				}
			
				// Cancellation is checked after build, so a playlist that was built but cancelled
				// is thrown away.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist before currentPlaylist is
					// replaced and before the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// broadcast that it is done
					if (expandedPlaylist != null) {
				    	Intent doneIntent = new Intent();
				    	doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    	doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	currentPlaylist = expandedPlaylist;
				    	doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    	broadcaster.sendBroadcast(doneIntent);
					}
					
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and set again inside savePlaylist when the input is valid.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// the cancel action actually carried out in the onStartCommand because we want it to run immediately
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request before the intent is queued, which lets
		// a cancel take effect while the worker is busy.
		if (intent != null) {
			String action = intent.getAction();
			// cancel the current operation as soon as possible (but it is implemented
			// with various checks of the cancelled field)
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which also quits IntentService's
				// looper, so queued requests that have not started are dropped.
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent, including cancel intents, which do
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
