/*
 * Loads a playlist from a file, expands the cached playlist from string-array resources, and saves
 * it, reporting each outcome through local broadcasts. Intents reach onHandleIntent on the worker
 * thread one at a time. ACTION_CANCEL is caught earlier in onStartCommand, so it can set the
 * cancel flag and stop the loader or expander while another intent is still running. Each step
 * records a PlaylistStatus in the instance field and in private SharedPreferences, where the
 * static isLoading, isExpanding and isSaving queries read it. The static lastPlaylist cache links
 * the actions: LOAD and EXPAND fill it, and EXPAND and SAVE read it.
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

public class Radio149510_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for the action and broadcast names. With its trailing dot removed, it also
	 * names the SharedPreferences file that loadStatus and setStatus use.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev535138.app541766.Radio149510.PlaylistManager.";
	}
	public static final String ACTION_LOAD = getPrefix()
			+ "action.LOAD";

	public static final String ACTION_EXPAND = getPrefix()
			+ "action.EXPAND";
	
	public static final String ACTION_SAVE = getPrefix()
			+ "action.SAVE";
	
	public static final String ACTION_CANCEL = getPrefix()
			+ "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = getPrefix()
			+ "broadcast.ERROR";
		
	/**
	 * Extra keys use a different prefix from getPrefix(), without the Radio149510 segment, so
	 * receivers must use these constants rather than build keys from getPrefix().
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
	/**
	 * ACTION_LOAD defaults this to one day; zero or a negative value turns the age check off, as
	 * createLoadIntent does.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Holds the most recently loaded or expanded playlist. It is static, so it stays set after
	 * this service instance is destroyed.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one in setStatus; both strip the trailing dot from the
		// prefix.
		SharedPreferences sp = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS"))
				status = PlaylistStatus.valueOf(sp.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (loadStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread, hence volatile. Once cancelled is set, it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Radio149510_PlaylistManager() {
		super("Radio149510_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left alone, so only load work is cancelled
		// here; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			// Attempt to cancel loading
			if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Attempt to cancel expanding
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// Load the specified playlist from its last saved state (if any)
			setStatus(PlaylistStatus.LOADING);		
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a saved playlist older than one day counts as stale.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Playlist.MILLSECS_IN_1_DAY);
			if ((filename != null) && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Success is broadcast only if neither the cancel flag, the loader nor the
				// expander reports cancellation. Otherwise the status becomes CANCELLED_LOADING
				// and an error broadcast carries the filename.
				if (!cancelled && ((playlistLoader == null)	|| !playlistLoader.isCancelled())
						&& ((playlistExpander == null) || !playlistExpander.isCancelled())) {
					// We were not cancelled while loading / expanding, so broadcast the message
					if (playlist != null) {
						if (playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Cache the last loaded playlist
							lastPlaylist = playlist;
							
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(loadIntent);
						}
					} else {
						// Playlist was not loaded
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status here is whatever loadPlaylist recorded, for example STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why the load failed.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					// We were cancelled while loading / expanding
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				// Filename is invalid
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand the specified playlist
			
			Playlist playlist = getLastPlaylist();
			if (playlist != null) {
				String playlistId = playlist.id;
				Playlist expanded = null;
		
				// Parameters for expanding the playlist
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
				// File to save the expanded playlist to
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Should we save the playlist to a file after expanding it?
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
										
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					// Expand the playlist
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the cached playlist's id and title; the
							// remaining metadata is copied below, with folder passed on as path.
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							
							if (playlistExpander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descr = res.getStringArray(descrResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								Playlist.PlaylistExpander expander = playlistExpander;
								
								// Pass on the additional playlist settings
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.path = playlist.folder;
								
								expanded = expander.addTracks(filenames,
										titles,
										descr,
										trackTypes).build();
							}
						}
					}						
				}
						
				// Only the expander's own cancellation is checked after the work. A cancel flag
				// set during expansion is seen through the expander, because onStartCommand
				// cancels it too.
				if ((playlistExpander == null) || !playlistExpander.isCancelled()) {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded result, which the cache below also
						// takes.
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Cache the last loaded playlist
							lastPlaylist = expanded;
							
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							
							broadcastManager.sendBroadcast(expandIntent);
						}
						
						// Save the expanded playlist as requested
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						// Not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Cancelled expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// No loaded playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever is cached. If nothing has been loaded or expanded, the playlist is
			// null and savePlaylist reports ERROR_SAVING.
			Playlist playlist = lastPlaylist;
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Returns null on cancellation, failure, a missing file or stale data, recording the status
	 * for each case. After a cancellation the status stays LOADING, and the caller sets
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long start = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (!playlistLoader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
				} else {
					long lastLoaded = playlistLoader.timestamp;
					// Age is measured from when this load began. Example: a maxAge of 86,400,000
					// ms and a save made two hours earlier give 7,200,000, which is within the
					// limit, so the result is FRESH. A timestamp later than start gives a negative
					// age, which is treated as stale unless maxAgeMS is 0 or less.
					long age = start - lastLoaded;
					if ((maxAgeMS <= 0) || ((age >= 0) && (age <= maxAgeMS))) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about fresh loads only; stale or failed loads never
						// reach it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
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
	 * A null playlist or a null or empty filename fails with ERROR_SAVING and an error broadcast.
	 * Otherwise a new loader wraps the playlist and replaces playlistLoader, so a later cancel or
	 * onDestroy check acts on this saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null)
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast playlist saved message
					Intent saveIntent = new Intent();
					saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					saveIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(saveIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so the stored status is in place before
	 * the broadcast that follows and before other components call loadStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel immediately
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A maxAge of 0 accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Radio149510_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
